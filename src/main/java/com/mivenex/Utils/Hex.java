/*
 * Converts bytes to upper-case hex, two digits per byte, and back; decoding goes through chars
 * that each hold one byte.
 */
package com.mivenex.Utils;

/** Hex text and bytes; a char holds one byte (0-255). */
public class Hex {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String bytesToHexString(byte[] b) {
		if (b == null) return "";
		StringBuilder s = new StringBuilder();
		// High nibble then low, masked so that negative bytes work: -1 gives "FF".
		for (byte x : b) s.append(DIGITS[(x >> 4) & 15]).append(DIGITS[x & 15]);
		return s.toString();
	}

	public static String encodeHexStr(byte[] b) {
		return bytesToHexString(b);
	}

	public static String stringToHexString(String s) {
		// Takes the bytes in the platform's default charset.
		return bytesToHexString(s.getBytes());
	}

	public static char[] decodeHex(char[] hex) {
		// An odd final digit is ignored: "ABC" gives one char, 0xAB.
		char[] out = new char[hex.length / 2];
		for (int i = 0; i < out.length; i++)
			out[i] = (char) Integer.parseInt(new String(hex, i * 2, 2), 16);
		return out;
	}

	public static char[] hex2char(String hex) {
		return decodeHex(hex.toCharArray());
	}

	public static byte[] hex2bytes(String hex) {
		char[] c = hex2char(hex);
		byte[] b = new byte[c.length];
		for (int i = 0; i < c.length; i++) b[i] = (byte) c[i];
		return b;
	}
}
