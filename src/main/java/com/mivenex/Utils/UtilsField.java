package com.mivenex.Utils;

import android.view.Gravity;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsVar;

/**
 * The user's data: devices (by tid), the current device, settings and Bluetooth authorizations,
 * kept as JSON in the preferences; plus the app settings read from application.* of the config.
 */
public class UtilsField {
	static TreeNode _config = new TreeNode();
	static TreeNode _auths = new TreeNode();
	/**
	 * null means no session key; an empty string still counts as one and hides the device's btkey.
	 */
	static String _btkey;

	private static TreeNode app() {
		return UtilsApp.gsAppCfg().node("application");
	}

	/** Loads the saved devices, settings and authorizations. */
	public static void checkAppStatus() {
		// Each tree is cleared before parsing so no stale entries stay; a failed parse leaves it
		// empty or partly filled.
		UtilsApp.gsDevices.clear();
		TreeJson.parse(UtilsApp.gsDevices, UtilsVar.getString("devices"));
		_config.clear();
		TreeJson.parse(_config, UtilsVar.getString("config"));
		_auths.clear();
		TreeJson.parse(_auths, UtilsVar.getString("auths"));
	}

	public static void onSaveInstanceState() {
		saveDevs();
		saveConfig();
	}

	public static void onRestoreInstanceState() {
		checkAppStatus();
	}

	public static String tid() {
		return _config.get("tid");
	}

	public static TreeNode curdev() {
		String tid = tid();
		// has is checked first because node would create an empty device entry for an unknown tid.
		return !tid.isEmpty() && UtilsApp.gsDevices.has("[" + tid + "]") ? UtilsApp.gsDevices.node("[" + tid + "]") : null;
	}

	public static TreeNode devices() {
		return UtilsApp.gsDevices;
	}

	public static void saveDevs() {
		UtilsVar.setString("devices", UtilsApp.gsDevices.toJson());
	}

	/** Saves the given devices in place of the current ones; null saves the current ones. */
	public static void saveDevs(TreeNode devs) {
		// Skipped for the same tree: clearing it first would empty the source before the copy.
		if (devs != null && devs != UtilsApp.gsDevices) {
			UtilsApp.gsDevices.clear();
			UtilsApp.gsDevices.copy(devs);
		}
		saveDevs();
	}

	public static TreeNode config() {
		return _config;
	}

	public static void saveConfig() {
		UtilsVar.setString("config", _config.toJson());
	}

	public static TreeNode auths() {
		return _auths;
	}

	public static void saveAuths(TreeNode auths) {
		UtilsVar.setString("auths", auths.toJson());
	}

	public static String ssk() {
		return _config.get("ssk");
	}

	public static String uid() {
		return _config.get("uid");
	}

	/**
	 * 1 exactly when a session key is stored.
	 */
	public static int login() {
		return ssk().isEmpty() ? 0 : 1;
	}

	public static String iid() {
		return _config.get("iid");
	}

	public static String getMapType() {
		return _config.get("maptype");
	}

	public static boolean btpke() {
		// Only "1" turns it on; a missing value is off.
		return _config.get("btpke").equals("1");
	}

	public static boolean isBlePke() {
		return btpke() && curdev() != null;
	}

	public static boolean isShake() {
		return _config.get("shake").equals("1");
	}

	public static boolean bleEnable() {
		// Only "0" turns it off; a missing value means enabled.
		return !_config.get("bleenable").equals("0");
	}

	public static boolean background() {
		return MyApplication.isBackground();
	}

	/** BLE mode: the app drives the key over Bluetooth only, without the server. */
	public static boolean bleMode() {
		return app().get("blemode").equals("1");
	}

	public static boolean supportBtBle() {
		// Only "0" turns it off.
		return !app().get("btble.enable").equals("0");
	}

	public static boolean bleForeground() {
		return app().get("btble.foreground").equals("1");
	}

	public static String ibeaconLayout() {
		return app().get("btble.ibeacon");
	}

	public static String btkey() {
		if (_btkey != null) return _btkey;
		TreeNode dev = curdev();
		return dev == null ? "" : dev.get("btkey");
	}

	/** Holds a key for this session; null goes back to the current device's key. */
	public static void btkey(String key) {
		_btkey = key;
	}

	public static String btname() {
		TreeNode dev = curdev();
		return dev == null ? "" : dev.get("btname");
	}

	public static int getCmdMode(TreeNode cfg) {
		return cfg.getInt("disp");
	}

	public static void setRetCode(TreeNode rsp, String code) {
		rsp.set("sys_head.ret_code", code);
	}

	public static void sendUpdate(int vid, TreeNode data) {
		ControllerHelper.sendUpdate(vid, data);
	}

	public static void setBtOnline(String tid, boolean online) {
		if (tid.isEmpty()) return;
		// Unlike curdev, this creates the device entry for a new tid.
		devices().node("[" + tid + "]").set("btol", online ? "1" : "0");
		// View id 0 refreshes every view except list cells.
		sendUpdate(0, null);
	}

	/** The current device's Bluetooth link state: 0 none, 1 connecting, 2 connected. */
	public static void updateBtSt() {
		TreeNode dev = curdev();
		if (dev != null) dev.set("btst", "" + BluetoothControl.connState());
		sendUpdate(0, null);
	}

	/**
	 * Splits the status word lloc.vst (8 hex bytes) into fields. Byte 0: bit 0 acc, bit 1 engine,
	 * bit 2 locked, bit 3 trunk open. Byte 1: bits 0-3 doors lf, lb, rf, rb open; dorst is 1 when
	 * any door is open.
	 */
	public static void parseVstStatus(TreeNode lloc) {
		String vst = lloc.get("vst");
		// Fewer than 4 characters leave the fields untouched; non-hex text throws
		// NumberFormatException.
		if (vst.length() < 4) return;
		int b0 = Integer.parseInt(vst.substring(0, 2), 16);
		int b1 = Integer.parseInt(vst.substring(2, 4), 16);
		lloc.set("acc", "" + (b0 & 1));
		lloc.set("eng", "" + (b0 >> 1 & 1));
		// Example: vst "0D05" gives b0 0x0D (acc 1, eng 0, lockst 1, trunk 1) and b1 0x05 (dor_lf
		// and dor_rf open, dorst 1).
		lloc.set("lockst", "" + (b0 >> 2 & 1));
		lloc.set("trunk", "" + (b0 >> 3 & 1));
		String[] doors = {"dor_lf", "dor_lb", "dor_rf", "dor_rb"};
		for (int i = 0; i < 4; i++) lloc.set(doors[i], "" + (b1 >> i & 1));
		lloc.set("dorst", (b1 & 15) > 0 ? "1" : "0");
	}

	public static String getStVoltStr(TreeNode st) {
		// volt is in tenths of a volt: 124 gives "12.4V", with the default locale's decimal sign.
		return String.format("%.1fV", st.getInt("volt") / 10f);
	}

	public static String getStTempStr(TreeNode st) {
		return st.get("temp") + "\u2103";
	}

	/** The name shown for the vehicle at its location: lloc.tname, else the current tid. */
	public static String getTName(TreeNode lloc) {
		String n = lloc.get("tname");
		return n.isEmpty() ? tid() : n;
	}

	public static int getTextAlignment(TreeNode style) {
		String a = style.get("align");
		if (a.equals("left")) return Gravity.LEFT | Gravity.CENTER_VERTICAL;
		if (a.equals("right")) return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		// Any other align, missing included, centres the text.
		return Gravity.CENTER;
	}
}
