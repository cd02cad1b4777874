package com.mivenex;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.mivenex.core.CoreApplication;

import static org.robolectric.Shadows.shadowOf;

/** The app on a phone with Bluetooth LE switched on, as a car key's phone has (Robolectric's has none). */
public class BleHost extends CoreApplication {
	@Override
	public void onCreate() {
		shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		super.onCreate();
	}
}
