/*
 * Encrypts or decrypts hex strings with AES in ECB mode without padding, keyed by the hex BLE key
 * from SpUtil; both directions share run. Input must be whole 16-byte blocks, that is, 32 hex
 * characters per block.
 */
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
			c.init(mode, new SecretKeySpec(Hex.hex2bytes(SpUtil.getInstance().getBtKey()), "AES"));
			return Hex.bytesToHexString(c.doFinal(Hex.hex2bytes(hex)));
		} catch (Exception e) {
			// Any failure, such as a key that is not 16, 24 or 32 bytes or input that is not a
			// block multiple, becomes an unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	public static String encrypt(String hex) {
		return run(Cipher.ENCRYPT_MODE, hex);
	}

	public static String decrypt(String hex) {
		return run(Cipher.DECRYPT_MODE, hex);
	}
}
