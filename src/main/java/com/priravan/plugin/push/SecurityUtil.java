package com.priravan.plugin.push;

import com.priravan.common.util.Base64;
import com.priravan.plugin.util.LogPluginUtils;

/**
 * 加密工具,依赖common-util
 * 
 */
public abstract class SecurityUtil {
	/**
	 * Returns null on any failure, e.g. unknown charset or a subclass error; no exception is
	 * logged.
	 */
	public final String encrypt(String data, String key, String charsetStr) {

		String dataAfterEncrypt = null;
		try {

			byte[] kb = key.getBytes(charsetStr);
			// Data is turned into bytes with the platform default charset, while the key uses
			// charsetStr.
			byte[] resultBytes = encryptBytes(data.getBytes(), kb);
			String tempData = Base64.encode(resultBytes);
			dataAfterEncrypt = tempData;
		} catch (Exception e) {
		}

		return dataAfterEncrypt;

	}

	/**
	 * The argument order differs from encrypt: key comes first. The key uses the default charset;
	 * charsetStr applies only to the result.
	 */
	public final String decrypt(String key, String data, String charsetStr) {

		String dataAfterDecrypt = null;
		try {

			byte[] tempData = Base64.decode(data);

			byte[] kb = key.getBytes();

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
