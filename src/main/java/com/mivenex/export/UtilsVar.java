/*
 * Reads and writes string preferences through SpUtil, committing each write synchronously; a
 * missing key reads as the empty string. MACs are stored per terminal id under btmac. plus the id,
 * for example btmac.T1.
 */
package com.mivenex.export;

import com.mivenex.Utils.SpUtil;

/** Values kept across starts in the app's preferences. */
public class UtilsVar {
	public static String getString(String key) {
		return SpUtil.getInstance().prefs().getString(key, "");
	}

	public static void setString(String key, String val) {
		SpUtil.getInstance().prefs().edit().putString(key, val).commit();
	}

	public static String cfgVer() {
		return getString("cfgver");
	}

	public static String getBTMac(String tid) {
		return getString("btmac." + tid);
	}

	public static void setBTMac(String tid, String mac) {
		setString("btmac." + tid, mac);
	}
}
