/*
 * Writes log messages to Android logcat under one shared tag, at verbose, debug, info, warn and
 * error levels. Non-empty messages are cut into 4096-character pieces, and each piece goes out as
 * its own log call. One static switch gates every method, so after setEnabled(false) each call
 * returns without logging until the switch is set true again.
 */
package com.priravan.plugin.util;

import android.util.Log;

public class LogPluginUtils {

	/**
	 * Every level uses this one tag, so filtering logcat by it shows all output from this class.
	 */
	private static String tag = "Anzhi_plugin_base";

	/**
	 * Read by every log method on each call; it starts true, so output is on until
	 * setEnabled(false) is called.
	 */
	private static boolean enabled = true;

	private static long lastLogTime = 0;

	public static void logInfo(String msg) {
		if (enabled) {
			// 长消息按 4096 字符分段输出
			if (msg != null && msg.length() > 0) {
				int start = 0;
				int end = msg.length();
				int lineLen = 4096;
				// Example: a 9000-char message logs [0,4096), then [4096,8192), then the tail
				// [8192,9000); a message of exactly 4096 or 8192 chars ends on a full piece, never
				// an empty one.
				int temp = start + lineLen;
				while (temp < end) {
					Log.i(tag, msg.substring(start, temp));
					start = temp;
					temp = temp + lineLen;
				}
				Log.i(tag, msg.substring(start, end));
			}
			else {
				// Null and empty messages skip the split and are handed to Log.i unchanged.
				Log.i(tag, msg);
			}
		}
	}

	/**
	 * Same splitting and null handling as logInfo, at verbose level.
	 */
	public static void logVerbose(String msg) {
		if (enabled) {
			if (msg != null && msg.length() > 0) {
				int start = 0;
				int end = msg.length();
				int lineLen = 4096;
				int temp = start + lineLen;
				while (temp < end) {
					Log.v(tag, msg.substring(start, temp));
					start = temp;
					temp = temp + lineLen;
				}
				Log.v(tag, msg.substring(start, end));
			}
			else {
				Log.v(tag, msg);
			}
		}
	}

	public static void logDebug(String msg) {
		if (enabled) {
			if (msg != null && msg.length() > 0) {
				int start = 0;
				int end = msg.length();
				int lineLen = 4096;
				int temp = start + lineLen;
				while (temp < end) {
					Log.d(tag, msg.substring(start, temp));
					start = temp;
					temp = temp + lineLen;
				}
				Log.d(tag, msg.substring(start, end));
			}
			else {
				Log.d(tag, msg);
			}
		}
	}

	public static void logWarn(String msg) {
		if (enabled) {
			if (msg != null && msg.length() > 0) {
				int start = 0;
				int end = msg.length();
				int lineLen = 4096;
				int temp = start + lineLen;
				while (temp < end) {
					Log.w(tag, msg.substring(start, temp));
					start = temp;
					temp = temp + lineLen;
				}
				Log.w(tag, msg.substring(start, end));
			}
			else {
				Log.w(tag, msg);
			}
		}
	}

	public static void logWarnException(Throwable t) {
		if (enabled) {
			// Only the throwable is logged, with an empty message, and Log.w writes its stack
			// trace.
			Log.w(tag, "", t);
		}
	}

	public static void logError(String msg) {
		if (enabled) {
			if (msg != null && msg.length() > 0) {
				int start = 0;
				int end = msg.length();
				int lineLen = 4096;
				int temp = start + lineLen;
				while (temp < end) {
					Log.e(tag, msg.substring(start, temp));
					start = temp;
					temp = temp + lineLen;
				}
				Log.e(tag, msg.substring(start, end));
			}
			else {
				Log.e(tag, msg);
			}
		}
	}

	public static void logErrorException(Throwable t) {
		if (enabled) {
			Log.e(tag, "", t);
		}
	}

	public static void setEnabled(boolean enabled) {
		LogPluginUtils.enabled = enabled;
	}
}
