package com.mivenex.Utils;

import com.mivenex.export.UtilsVar;

import java.security.MessageDigest;

/** The Bluetooth key's MAC, name and passwords for the current device. */
public class UtilsBt {
	/** The stored form of a key password: the first 14 bytes of its SHA-1, in upper hex. */
	public static String getPaswd(String paswd) {
		try {
			// SHA-1 gives 20 bytes, 40 hex characters; 28 characters keep 14 bytes.
			return Hex.bytesToHexString(MessageDigest.getInstance("SHA-1").digest(paswd.getBytes("UTF-8"))).substring(0, 28);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getBlePaswd() {
		TreeNode dev = UtilsField.curdev();
		// "" when there is no current device.
		return dev == null ? "" : dev.get("paswd");
	}

	public static void setPaswd(String paswd) {
		TreeNode dev = UtilsField.curdev();
		// Without a current device nothing is changed or saved.
		if (dev == null) return;
		dev.set("paswd", paswd);
		UtilsField.saveDevs();
	}

	public static String getBTMac() {
		return UtilsVar.getBTMac(UtilsField.tid());
	}

	public static void setBTMac(String mac) {
		UtilsVar.setBTMac(UtilsField.tid(), mac);
	}

	public static void setBTName(String name) {
		TreeNode dev = UtilsField.curdev();
		// Not saved here; it is written with the next saveDevs.
		if (dev != null) dev.set("btname", name);
	}
}
