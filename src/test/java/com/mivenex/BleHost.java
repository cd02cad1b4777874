package com.mivenex;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.mivenex.Utils.MyApplication;
import com.mivenex.core.CoreApplication;

import org.altbeacon.beacon.BeaconManager;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app on a phone with Bluetooth LE switched on, as a car key's phone has (Robolectric's has
 * none). When a test ends its beacon binding and check loop are stopped, so that they do not run
 * into the next test.
 */
public class BleHost extends CoreApplication {
	@Override
	public void onCreate() {
		// Set before super.onCreate, so the app's start sees BLE present and enabled.
		shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		BeaconManager.getInstanceForApplication(this).unbind(this);
		try {
			// Both fields are private to MyApplication, so they are reached by reflection;
			// renaming either makes onTerminate throw IllegalStateException.
			Field seq = MyApplication.class.getDeclaredField("_sseq");
			seq.setAccessible(true);
			seq.setLong(this, seq.getLong(this) + 1);
			Field loop = MyApplication.class.getDeclaredField("mCheckThread");
			loop.setAccessible(true);
			Thread t = (Thread) loop.get(this);
			if (t != null) {
				t.interrupt();
				// Waits at most 3000 ms for the loop to end before the next test starts.
				t.join(3000);
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
