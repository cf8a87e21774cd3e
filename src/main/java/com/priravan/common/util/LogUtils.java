/*
 * Wraps android.util.Log under one fixed tag and does nothing unless the static enabled flag is
 * set; isDebugable reports that flag. Each string method splits a long message into pieces of at
 * most 2048 characters, logged in order. The Throwable overloads hand the exception to Log.w or
 * Log.e so its stack trace is printed.
 */
package com.priravan.common.util;

import android.util.Log;

public class LogUtils {
	private static String TAG = "Anzhi";

	/**
	 * Gates every logging method and starts false.
	 */
	private static boolean  enabled = false;
	
	private static long lastLogTime = 0L;
	private static Object LOCK=new Object();

	public static void i(String string) {
		if (enabled) {
			if (string != null && string.length() > 0) {
				final int MAX_STRING_LENGTH = 2048;
				int i = 0;
				final int length = string.length();
				// The loop logs full 2048-character chunks while more remain, and the final 1 to
				// 2048 characters follow after it. A length of 5000 logs 0–2048, 2048–4096, then
				// 4096–5000; a length of 4096 logs exactly two chunks.
				while (i + MAX_STRING_LENGTH < length) {
					Log.i(TAG, string.substring(i, i + MAX_STRING_LENGTH));
					i += MAX_STRING_LENGTH;
				}
				Log.i(TAG, string.substring(i, length));
			} else {
				// Null or empty strings skip chunking and go straight to Log.i.
				Log.i(TAG, string);
			}
		}
	}

	public static void v(String string) {
		if (enabled) {
			if (string != null && string.length() > 0) {
				final int MAX_STRING_LENGTH = 2048;
				int i = 0;
				final int length = string.length();
				while (i + MAX_STRING_LENGTH < length) {
					Log.v(TAG, string.substring(i, i + MAX_STRING_LENGTH));
					i += MAX_STRING_LENGTH;
				}
				Log.v(TAG, string.substring(i, length));
			} else {
				Log.v(TAG, string);
			}
		}
	}

	public static void logDebug(String string) {
		if (enabled) {
			if (string != null && string.length() > 0) {
				final int MAX_STRING_LENGTH = 2048;
				int i = 0;
				final int length = string.length();
				while (i + MAX_STRING_LENGTH < length) {
					Log.d(TAG, string.substring(i, i + MAX_STRING_LENGTH));
					i += MAX_STRING_LENGTH;
				}
				Log.d(TAG, string.substring(i, length));
			} else {
				Log.d(TAG, string);
			}
		}
	}

	public static void w(String string) {
		if (enabled) {
			if (string != null && string.length() > 0) {
				final int MAX_STRING_LENGTH = 2048;
				int i = 0;
				final int length = string.length();
				while (i + MAX_STRING_LENGTH < length) {
					Log.w(TAG, string.substring(i, i + MAX_STRING_LENGTH));
					i += MAX_STRING_LENGTH;
				}
				Log.w(TAG, string.substring(i, length));
			} else {
				Log.w(TAG, string);
			}
		}
	}

	public static void w(Throwable throwable) {
		if (enabled) {
			// Logs an empty message with the throwable attached.
			Log.w(TAG, "", throwable);
		}
	}

	public static void e(String string) {
		if (enabled) {
			if (string != null && string.length() > 0) {
				final int MAX_STRING_LENGTH = 2048;
				int i = 0;
				final int length = string.length();
				while (i + MAX_STRING_LENGTH < length) {
					Log.e(TAG, string.substring(i, i + MAX_STRING_LENGTH));
					i += MAX_STRING_LENGTH;
				}
				Log.e(TAG, string.substring(i, length));
			} else {
				Log.e(TAG, string);
			}
		}
	}
	public static void e(Throwable throwable) {
		if (enabled) {
			// The fixed marker message is followed by the throwable's stack trace.
			Log.e(TAG, "!!!error!!!", throwable);
		}
	}

	public static boolean	isDebugable()
	{
		return enabled;
	}
}
