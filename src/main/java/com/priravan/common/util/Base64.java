package com.priravan.common.util;

import java.nio.charset.Charset;

/**
 * Base64 of the push tables' cipher text, and of cache keys turned into file names.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/**
	 * Reads text written by encode(), which is always one unwrapped line.
	 */
	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}

	/**
	 * The URL-safe alphabet without padding or line breaks, so the result is one flat file name.
	 */
	public static String encodeToString(String key) {
		// UTF-8 is fixed so the name does not depend on the device charset; e.g. "a" gives "YQ"
		// instead of "YQ==".
		return android.util.Base64.encodeToString(key.getBytes(Charset.forName("UTF-8")),
				android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP
						| android.util.Base64.NO_PADDING);
	}
}
