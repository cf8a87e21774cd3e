/*
 * Holds a log tag and a nested checked exception; the private constructor blocks outside
 * instantiation.
 */
package com.priravan.common.util;

public class CTelephoneInfo {

	private static final String TAG = CTelephoneInfo.class.getSimpleName();

	private CTelephoneInfo() {

	}

	static class GeminiMethodNotFoundException extends Exception {
	}
}
