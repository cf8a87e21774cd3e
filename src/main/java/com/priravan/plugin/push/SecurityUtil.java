package com.priravan.plugin.push;

import com.priravan.common.util.Base64;
import com.priravan.plugin.util.LogPluginUtils;

/**
 * 加密工具,依赖common-util
 * 
 */
public abstract class SecurityUtil {
	/**
	 * Returns null on any failure, e.g. unknown charset or a subclass error; the exception is
	 * logged.
	 */
	public final String encrypt(String data, String key, String charsetStr) {

		String dataAfterEncrypt = null;
		try {

			byte[] kb = key.getBytes(charsetStr);
			byte[] resultBytes = encryptBytes(data.getBytes(charsetStr), kb);
			dataAfterEncrypt = Base64.encode(resultBytes);
		} catch (Exception e) {
			LogPluginUtils.logErrorException(e);
		}

		return dataAfterEncrypt;

	}

	/**
	 * The argument order differs from encrypt: key comes first. The key and the result use
	 * charsetStr, as in encrypt.
	 */
	public final String decrypt(String key, String data, String charsetStr) {

		String dataAfterDecrypt = null;
		try {

			byte[] tempData = Base64.decode(data);

			byte[] kb = key.getBytes(charsetStr);

			byte[] decryptResult = decryptBytes(kb, tempData);

			dataAfterDecrypt = new String(decryptResult, charsetStr);

		} catch (Exception e) {
			LogPluginUtils.logErrorException(e);
		}
		return dataAfterDecrypt;
	}

	protected abstract byte[] encryptBytes(byte[] data, byte[] key);

	protected abstract byte[] decryptBytes(byte[] key, byte[] data);
}
