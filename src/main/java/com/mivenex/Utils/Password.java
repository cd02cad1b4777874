package com.mivenex.Utils;

import java.security.MessageDigest;

/** One-way form of a password: the hex MD5 of its text. */
public class Password {
	public static String encode(String paswd) {
		try {
			// 32 hex characters for the 16-byte digest.
			return Hex.bytesToHexString(MessageDigest.getInstance("MD5").digest(paswd.getBytes("UTF-8")));
		} catch (Exception e) {
			// A null password also ends here, since getBytes throws inside the try.
			throw new IllegalStateException(e);
		}
	}
}
