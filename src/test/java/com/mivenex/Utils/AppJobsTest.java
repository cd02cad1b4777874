/*
 * Runs app-level flows under Robolectric through MyApplication, BluetoothControl, UtilsApp and
 * Utils: LE scan sightings leading to a connection, auto-connect gated by login fields, beacon
 * scan restarts, the foreground notification, UI config updates checked against app and hardware
 * versions and a stored UI version, relabelling on a language change, instance-state save and
 * restore, and permission requests. setUp resets shared state, sets the current device's btname
 * and closes any BLE link an earlier test left, so each test starts with connState 0.
 */
package com.mivenex.Utils;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Fixture;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsVar;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App-level jobs: scan and auto-connect, UI config update, language, save and restore, permissions. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	TreeNode dev;
	MyApplication app;

	@Before
	public void setUp() {
		Fixture.reset();
		dev = Fixture.device("T1");
		dev.set("btname", "OFKEY");
		app = MyApplication.getInstance();
		BluetoothControl.close();
	}

	/**
	 * Builds a remote device from the default adapter and gives it a scan name through its
	 * Robolectric shadow.
	 */
	static BluetoothDevice key(String mac, String name) {
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(d).setName(name);
		return d;
	}

	@Test
	public void scanConnectsOnTheSecondSightingAndFeedsASetCallback() {
		shadowOf((Application) app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		Fixture.start();
		BluetoothDevice d = key("AA:BB:CC:DD:EE:02", "OFKEY-1");
		// The first sighting of the key leaves the link closed; a second sighting connects and
		// saves its mac for T1.
		app.onNonBeaconLeScan(d, -50, new byte[]{2, 1, 6});
		assertEquals(0, BluetoothControl.connState());
		app.onNonBeaconLeScan(d, -50, new byte[]{2, 1, 6});
		assertEquals(1, BluetoothControl.connState());
		assertEquals("AA:BB:CC:DD:EE:02", UtilsVar.getBTMac("T1"));
		final List<String> seen = new ArrayList<>();
		// Once a callback is set, a device that is not the key is reported to it as name/mac.
		app.setBleCallback((name, mac) -> seen.add(name + "/" + mac));
		app.onNonBeaconLeScan(key("AA:BB:CC:DD:EE:03", "OTHER"), -60, new byte[0]);
		assertEquals("[OTHER/AA:BB:CC:DD:EE:03]", seen.toString());
	}

	@Test
	public void autoConnectUsesTheSavedKeyOnceLoggedIn() {
		shadowOf((Application) app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		Fixture.start();
		// A saved mac alone does not connect; the same call connects only once both ssk and uid
		// are set in config.
		UtilsVar.setBTMac("T1", "AA:BB:CC:DD:EE:04");
		BluetoothControl.checkAutoConnect();
		// The connect is posted, so the looper is run 200 ms forward before the state is read.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(0, BluetoothControl.connState());
		UtilsField.config().set("ssk", "s1");
		UtilsField.config().set("uid", "u1");
		BluetoothControl.checkAutoConnect();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(1, BluetoothControl.connState());
	}

	@Test
	public void restartWithinTwoSecondsIsDropped() {
		Fixture.start();
		BeaconManager bm = BeaconManager.getInstanceForApplication(app);
		// The scan restart is delayed: no region right away, one after 300 ms, and a second
		// restart inside two seconds adds nothing.
		app.restartBleScan();
		assertEquals(0, bm.getMonitoredRegions().size());
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(1, bm.getMonitoredRegions().size());
		app.restartBleScan();
		assertEquals(1, bm.getMonitoredRegions().size());
	}

	@Test
	public void foregroundNotificationWhenTheConfigAsksForIt() {
		// btpke "1" asks for a foreground notification; the beacon service is bound by hand so
		// BeaconManager can reach it.
		UtilsField.config().set("btpke", "1");
		Intent intent = new Intent(app, BeaconService.class);
		BeaconService svc = Robolectric.buildService(BeaconService.class, intent).create().get();
		shadowOf((Application) app).setComponentNameAndServiceForBindService(intent.getComponent(), svc.onBind(intent));
		Fixture.start();
		assertNotNull(BeaconManager.getInstanceForApplication(app).getForegroundServiceNotification());
	}

	/**
	 * Builds an update with the given app version, hardware version and UI version, holding the
	 * current main window with the ver view's type blanked so an applied update shows as a missing
	 * version label.
	 */
	TreeNode update(String appver, String hver, String sver) {
		TreeNode cfg = new TreeNode();
		cfg.set("node2", appver);
		cfg.set("hver", hver);
		cfg.set("sver", sver);
		TreeNode main = cfg.node("context.main");
		main.copy(UtilsApp.gsAppCfg().node("windows.main"));
		main.set("views.ver.type", "");
		return cfg;
	}

	@Test
	public void uiConfigUpdateChangesTheMainWindowOnTheNextLoad() {
		Fixture.start();
		// Wrong appver and wrong hver are each refused with a toast naming the value.
		UtilsApp.updappcfg(update("9.9", "core", "0A"));
		Fixture.idle();
		assertEquals("invalid appver:9.9", ShadowToast.getTextOfLatestToast());
		UtilsApp.updappcfg(update("1.0.0", "other", "0A"));
		Fixture.idle();
		assertEquals("invalid hver:other", ShadowToast.getTextOfLatestToast());
		UtilsApp.updappcfg(update("1.0.0", "core", "0A"));
		// The accepted update is stored off the UI thread, so await polls until sys.appuiver holds
		// "0A".
		assertTrue(Fixture.await(() -> DbUtil.getDatabase().getValue("sys.appuiver").equals("0A")));
		// changLang reloads the app config from the stored update, which is why the ver type now
		// reads empty.
		UtilsApp.changLang();
		assertEquals("", UtilsApp.gsAppCfg().get("windows.main.views.ver.type"));
		MainActivity act = Fixture.start();
		assertTrue(Fixture.find(act.findViewById(android.R.id.content), android.widget.TextView.class).stream()
				.noneMatch(t -> t.getText().toString().startsWith("V1")));
		// An update with an older sver "09" is not applied; the stored version stays "0A".
		UtilsApp.updappcfg(update("1.0.0", "core", "09"));
		assertEquals("0A", DbUtil.getDatabase().getValue("sys.appuiver"));
		// Clears the stored table so the saved update does not carry into later tests.
		DbUtil.getDatabase().getWritableDatabase().delete(MyDatabaseHelper.TABLE, null, null);
	}

	@Test
	public void languageChangeRelabelsTheRadioPicker() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		RuntimeEnvironment.setQualifiers("zh");
		c.configurationChange();
		Fixture.idle();
		List<RadioButton> btns = Fixture.find(c.get().findViewById(android.R.id.content), RadioButton.class);
		// After the zh change the existing buttons are relabelled in place; the same list read
		// after the en change shows the English text.
		assertEquals("自动", btns.get(0).getText().toString());
		RuntimeEnvironment.setQualifiers("en");
		c.configurationChange();
		assertEquals("Auto", btns.get(0).getText().toString());
	}

	@Test
	public void saveMarksTheStateAndRestoreReloadsTheConfig() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		dev.set("lloc.lockst", "1");
		Bundle b = new Bundle();
		// Saving sets appStatus to -1 and stores the devices tree, including lockst, as the var
		// "devices".
		c.saveInstanceState(b);
		assertEquals(-1, UtilsApp.appStatus);
		assertTrue(UtilsVar.getString("devices").contains("lockst"));
		UtilsApp.gsAppCfg().set("application.server.ip", "changed");
		// Restoring sets appStatus to 1 and reloads the config, undoing the in-memory change to
		// the server ip.
		c.restoreInstanceState(b);
		assertEquals(1, UtilsApp.appStatus);
		assertEquals("127.0.0.1", UtilsApp.gsAppCfg().get("application.server.ip"));
		app.onLowMemory();
		assertTrue(app.getAppRestart());
	}

	@Test
	public void permissionsAreAskedOnceUnlessForced() {
		MainActivity act = Fixture.start();
		ShadowActivity sa = shadowOf(act);
		ShadowActivity.PermissionsRequest start = sa.getLastRequestedPermission();
		assertNotNull(start);
		// Start already asked for permissions; canBle(false) returns false without asking again,
		// while canBle(true) asks, with BLUETOOTH_SCAN at index 4.
		assertTrue(Utils.canBle(false) == false);
		assertSame(start, sa.getLastRequestedPermission());
		Utils.canBle(true);
		assertNotSame(start, sa.getLastRequestedPermission());
		assertEquals(Manifest.permission.BLUETOOTH_SCAN, sa.getLastRequestedPermission().requestedPermissions[4]);
		ShadowActivity.PermissionsRequest ble = sa.getLastRequestedPermission();
		// canLocal(false) asks on its first call and not on a second.
		Utils.canLocal(false);
		assertNotSame(ble, sa.getLastRequestedPermission());
		ble = sa.getLastRequestedPermission();
		Utils.canLocal(false);
		assertSame(ble, sa.getLastRequestedPermission());
	}
}
