/*
 * Connects BluetoothControl to a KeyModule attached to the app's GATT object and speaking the NT1
 * or CF1 protocol with a mask and password, then checks validation, commands sent by taps or
 * Command.sendTcp, replies pushed by the module, dialogs and toasts. setUp turns BLE mode on,
 * makes T1 an OFNT1 device with a hashed password and a saved mac, and grants the connect and scan
 * permissions. tearDown disconnects and closes after each test, and some tests call it mid-test to
 * drop the link before reconnecting. The module records the frames it receives in frames and
 * plain, and holds its current password.
 */
package com.mivenex.ble;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.EditText;

import com.mivenex.Cmd.Command;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Fixture;
import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;
import com.mivenex.stub.KeyModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Bluetooth key against the module stand-in (jobs 20, 21, 22, 24 and the BLE half of 7). */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
	/**
	 * MAC is saved for T1 in setUp and given to the module on connect; MASK is passed to each
	 * KeyModule.
	 */
	static final String MAC = "AA:BB:CC:DD:EE:01", MASK = "3A7F29C4E1B8056D92A4F03C7E1B5D88";
	TreeNode dev;
	KeyModule key;

	@Before
	public void setUp() {
		Fixture.reset();
		UtilsApp.gsAppCfg().set("application.blemode", "1");
		dev = Fixture.device("T1");
		dev.set("dtype", "OFNT1");
		dev.set("paswd", UtilsBt.getPaswd("123456"));
		UtilsVar.setBTMac("T1", MAC);
		shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
	}

	@After
	public void tearDown() {
		BluetoothControl.disconnect();
		Fixture.idle();
		BluetoothControl.close();
	}

	static BluetoothGatt gatt() {
		// Each use comes after BluetoothControl.connect, and the module attaches to the GATT
		// object returned here.
		return UtilsApp.gsBtCtrl().mBluetoothLeService._gatt;
	}

	/** Connects the app to a module of this protocol, as a scan that finds the key does. */
	void connect(String proto, String paswd) {
		Fixture.start();
		BluetoothControl.connect();
		key = new KeyModule(gatt(), proto, MASK, paswd);
		key.connect(MAC);
		// Idled twice so work posted while the first pass runs also runs before the test goes on.
		Fixture.idle();
		Fixture.idle();
	}

	void tap(String image) {
		Fixture.image(ConfigActivity.topActivity().findViewById(android.R.id.content), image).performClick();
		Fixture.idle();
	}

	/**
	 * Counts rows of the bletrs table; the first test expects three more after a tapped command
	 * and a pushed status.
	 */
	int rows() {
		return DbUtil.getDatabase().query("bletrs", null, null, null, null, null, null, null).getCount();
	}

	@Test
	public void nt1ConnectsValidatesAndRunsATappedCommand() {
		connect("NT1", UtilsBt.getPaswd("123456"));
		assertTrue(BluetoothControl.isConnected());
		assertEquals("1", dev.get("btol"));
		// The recorded frames are the failure message, so a failed validation shows what was
		// exchanged.
		assertTrue(key.frames.toString(), BLESend.cmd().isValid());
		// Adds a start step that sets the device's cmd_ok to 1, so the await below sees the tapped
		// action finish.
		UtilsApp.gsAppCfg().set("actions.main.start.s2.type", "touch");
		UtilsApp.gsAppCfg().set("actions.main.start.s2.bind", "dev");
		UtilsApp.gsAppCfg().set("actions.main.start.s2.field", "cmd_ok");
		UtilsApp.gsAppCfg().set("actions.main.start.s2.value", "1");
		int before = rows();
		tap("images/unlock.png");
		assertTrue(Fixture.await(() -> dev.get("cmd_ok").equals("1")));
		assertTrue(key.frames.get(key.frames.size() - 1).startsWith("FF1212"));
		// A status frame pushed by the module is parsed into lockst, dorst and volt on the device.
		key.push("0C0501000000787800000100000000");
		Fixture.idle();
		assertEquals("1", dev.get("lloc.lockst"));
		assertEquals("1", dev.get("lloc.dorst"));
		assertEquals("120", dev.get("lloc.volt"));
		assertEquals(before + 3, rows());
	}

	@Test
	public void nt1PasswordChangeRightAndWrong() {
		connect("NT1", UtilsBt.getPaswd("123456"));
		TreeNode keys = new TreeNode();
		keys.set("paswd", "123456");
		keys.set("new_pwd", "654321");
		keys.set("new_pwd_ori", "654321");
		// Both the module and the device end with the hash of the new password.
		Command.sendTcp("303330", new TreeNode(), keys, 0, 0);
		Fixture.idle();
		assertEquals(UtilsBt.getPaswd("654321"), key.paswd);
		assertEquals(UtilsBt.getPaswd("654321"), dev.get("paswd"));
		keys.set("paswd", "111111");
		Command.sendTcp("303330", new TreeNode(), keys, 0, 0);
		Fixture.idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// Fixture.image throws when no view shows the image, so this line checks that the
		// wrong-password dialog shows it.
		Fixture.image(d.getWindow().getDecorView(), "images/opwd.png");
	}

	@Test
	public void nt1RenameAndNfcStatusFromTheNfcWindow() {
		connect("NT1", UtilsBt.getPaswd("123456"));
		TreeNode keys = new TreeNode();
		keys.set("name", "MyCar");
		Command.sendTcp("303335", new TreeNode(), keys, 0, 0);
		Fixture.idle();
		// The rename is stored under the key made of the mac in brackets.
		assertEquals("MyCar", UtilsField.devices().get("[" + MAC + "].dev_name"));
		keys.set("idx", "7");
		Command.sendTcp("303332", new TreeNode(), keys, 0, 0);
		Fixture.idle();
		assertTrue(key.plain.get(key.plain.size() - 1).startsWith("380207"));
		// With five entries, tapping the NFC button fills nfcs.0 to nfcs.4 with status and name.
		key.nfcs = 5;
		tap("images/btn_nfc.png");
		Fixture.idle();
		assertEquals("1", dev.get("nfcs.0.status"));
		assertEquals("0", dev.get("nfcs.1.status"));
		assertEquals("1", dev.get("nfcs.2.status"));
		assertEquals("Android 05", dev.get("nfcs.4.nfc_name"));
	}

	@Test
	public void nt1UnansweredCommandTimesOut() throws Exception {
		connect("NT1", UtilsBt.getPaswd("123456"));
		// The module stops answering; the auths entry for T1.05 is still there after the
		// unanswered command.
		key.answer = false;
		UtilsField.auths().set("T1.05", "x");
		TreeNode keys = new TreeNode();
		keys.set("idx", "05");
		Command.sendTcp("303811", new TreeNode(), keys, 0, 0);
		Fixture.idle();
		assertTrue(UtilsField.auths().has("T1.05"));
		tap("images/unlock.png");
		// Four seconds of real time pass, then await polls for the timeout toast.
		Thread.sleep(4000);
		assertTrue(Fixture.await(() -> "The command timed out".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void nt1AsksForTheDefaultPasswordToBeChangedAndForAMissingPassword() {
		dev.set("paswd", "3030303030303030303030303030");
		// Stored and module passwords both hold this value, so a tap asks the user to change the
		// default password first.
		connect("NT1", "3030303030303030303030303030");
		tap("images/unlock.png");
		Fixture.idle();
		assertEquals("Please change the key's default password first", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		tearDown();
		// An empty stored password with ssk set makes the next connection ask for one.
		dev.set("paswd", "");
		UtilsField.config().set("ssk", "s1");
		BluetoothControl.connect();
		key = new KeyModule(gatt(), "NT1", MASK, UtilsBt.getPaswd("000000"));
		key.connect(MAC);
		Fixture.idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		Fixture.find(ask.getWindow().getDecorView(), EditText.class).get(0).setText("12");
		// The first entry, "12", does not validate; after four checkThread passes the prompt is
		// shown again and "000000" is accepted.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixture.idle();
		for (int i = 0; i < 4; i++) BLESend.checkThread();
		Fixture.idle();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		EditText in = Fixture.find(ask.getWindow().getDecorView(), EditText.class).get(0);
		in.setText("000000");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixture.idle();
		assertTrue(BLESend.cmd().isValid());
	}

	@Test
	public void nt1PasswordRefusedThreeTimesIsClearedSoTheNextConnectionAsks() {
		// The module's password differs from the stored hash of 123456, so validation fails on
		// each of the three connections.
		connect("NT1", UtilsBt.getPaswd("654321"));
		for (int i = 0; i < 3; i++) {
			assertFalse(BLESend.cmd().isValid());
			tearDown();
			// ssk is set before the third reconnect so the cleared password leads to a prompt.
			if (i == 2) UtilsField.config().set("ssk", "s1");
			BluetoothControl.connect();
			key = new KeyModule(gatt(), "NT1", MASK, UtilsBt.getPaswd("654321"));
			key.connect(MAC);
			Fixture.idle();
		}
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		// The prompt has a single input for the password.
		assertEquals(1, Fixture.find(ask.getWindow().getDecorView(), EditText.class).size());
		for (String f : key.frames) assertFalse(f, f.substring(4, 6).equals("33"));
	}

	@Test
	public void cf1ValidatesAndAcksCommandsAndSettings() {
		dev.set("dtype", "OFCF1");
		// The CF1 module is given the ori_paswd digits as hex.
		dev.set("ori_paswd", "123456");
		connect("CF1", "313233343536");
		assertTrue(BLESend.cmd().isValid());
		TreeNode keys = new TreeNode();
		Command.sendTcp("303401", new TreeNode(), keys, 0, 0);
		Fixture.idle();
		// Command 303401 fills fields 303410 and 303461 with "01".
		assertEquals("01", dev.get("303410"));
		assertEquals("01", dev.get("303461"));
		keys.set("paswd", "123456");
		keys.set("new_pwd", "654321");
		Command.sendTcp("303330", new TreeNode(), keys, 0, 0);
		Fixture.idle();
		// After the CF1 password change the module holds the new value.
		assertEquals("363534333231", key.paswd);
	}

	@Test
	public void shakeReachesTheModuleAndDisconnectClearsTheLink() {
		// shake "1" and a registered accelerometer let a strong reading reach the command object.
		UtilsField.config().set("shake", "1");
		SensorManager sm = (SensorManager) MyApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager ssm = Shadow.extract(sm);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ssm.addSensor(acc);
		connect("NT1", UtilsBt.getPaswd("123456"));
		final int[] shakes = {0};
		// The command object is swapped for one that counts bleShake calls; _cfg is set again to
		// go with it.
		BLESend._cmd = new BleOFNT1() {
			@Override
			public int bleShake() {
				return ++shakes[0];
			}
		};
		BLESend._cfg = BluetoothControl.bleCfg();
		// A reading of 30 on x counts as one shake.
		ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{30, 0, 0}).build());
		Fixture.idle();
		assertEquals(1, shakes[0]);
		// The disconnect button closes the link and sets btol to "0".
		tap("images/btn_disc.png");
		Fixture.idle();
		assertFalse(BluetoothControl.isConnected());
		assertEquals("0", dev.get("btol"));
	}
}
