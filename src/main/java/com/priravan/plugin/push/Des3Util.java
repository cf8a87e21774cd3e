/*
 * Encrypts and decrypts text with Triple DES. The static helpers build an instance and hand
 * strings to SecurityUtil's encrypt or decrypt, which call back into encryptBytes and decryptBytes
 * here for the raw cipher step.
 */
package com.priravan.plugin.push;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (DESede, ECB, PKCS5 padding) with a 24-byte key, Base64 text through SecurityUtil.
 */
public class Des3Util extends SecurityUtil {

	public static String encrypt(String data, String key) {
		return new Des3Util().encrypt(data, key, "UTF-8");
	}

	public static String decrypt(String data, String key) {
		// The instance decrypt takes the key before the data, the reverse of encrypt, so the two
		// arguments appear in swapped order here.
		return new Des3Util().decrypt(key, data, "UTF-8");
	}

	@Override
	protected byte[] encryptBytes(byte[] data, byte[] key) {
		return doFinal(Cipher.ENCRYPT_MODE, key, data);
	}

	@Override
	protected byte[] decryptBytes(byte[] key, byte[] data) {
		return doFinal(Cipher.DECRYPT_MODE, key, data);
	}

	/**
	 * A fresh Cipher per call keeps calls independent. Any provider or key failure, such as a key
	 * of the wrong length, surfaces as an unchecked IllegalStateException.
	 */
	private static byte[] doFinal(int mode, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "DESede"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
