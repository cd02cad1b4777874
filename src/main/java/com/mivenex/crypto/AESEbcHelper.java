package com.mivenex.crypto;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.SpUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES/ECB without padding on hex blocks, keyed by SpUtil's BLE key (hex, 16 bytes). */
public class AESEbcHelper {
	static String run(int mode, String hex) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(bytes(SpUtil.getInstance().getBtKey()), "AES"));
			return Hex.bytesToHexString(c.doFinal(bytes(hex)));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	static byte[] bytes(String hex) {
		char[] c = Hex.hex2char(hex);
		byte[] b = new byte[c.length];
		for (int i = 0; i < c.length; i++) b[i] = (byte) c[i];
		return b;
	}

	public static String encrypt(String hex) {
		return run(Cipher.ENCRYPT_MODE, hex);
	}

	public static String decrypt(String hex) {
		return run(Cipher.DECRYPT_MODE, hex);
	}
}
