package com.mivenex.Utils;

/** This phone's identity towards the key: 7 bytes in hex, from its device id. */
public class UtilsUUID {
	public static String getClientBtMac() {
		// 14 hex characters, the first 7 bytes of the SHA-1; the same device id always gives the
		// same value.
		return UtilsBt.getPaswd(Utils.getUniquePsuedoID()).substring(0, 14);
	}
}
