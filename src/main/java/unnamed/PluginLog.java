/*
 * Writes log messages under its own fixed tag at verbose, debug, info, warning and error levels,
 * and logs throwables with their stack traces. Every method checks one static enabled flag, which
 * starts true and is switched by setEnabled. Non-empty messages are logged in 4096-character
 * pieces, so a 9000-character message becomes three entries of 4096, 4096 and 808 characters.
 */
package unnamed;

import android.util.Log;

public final class PluginLog {
	
	private static String TAG = "Anzhi_plugin_base"; //$NON-NLS-1$
	private static boolean enabled = true;
	private static long timestamp = 0;
	
	public static void info(String text) {
		if(!enabled) {
			return;
		}
		// Null or empty text bypasses the chunking loop, which would log nothing for it, and goes
		// to the log in a single call.
		if(text == null || text.length() <= 0) {
			Log.i(TAG, text);
		} else {
			int maxLogSize = 1024 * 4;
			for(int i = 0, count = text.length(); i < count; i += maxLogSize) {
				int end = Math.min(i + maxLogSize, count);
				Log.i(TAG, text.substring(i, end));
			}
		}
	}
	
	public static void verbose(String msg) {
		if (!enabled) {
			return;
		}
		if (msg == null || msg.length() <= 0) {
			Log.v(TAG, msg);
		} else {
			int maxLogSize = 1024 * 4;
			for (int i = 0, count = msg.length(); i < count; i += maxLogSize) {
				int end = Math.min(i + maxLogSize, count);
				Log.v(TAG, msg.substring(i, end));
			}
		}
	}
	
	public static void debug(String msg) {
		if (!enabled) {
			return;
		}
		
		if (msg == null || msg.length() <= 0) {
			Log.d(TAG, msg);
		} else {
			int maxLogSize = 1024 * 4;
			for (int i = 0, count = msg.length(); i < count; i += maxLogSize) {
				int end = Math.min(i + maxLogSize, count);
				Log.d(TAG, msg.substring(i, end));
			}
		}
	}
	
	
	public static void warn(String msg) {
		if (!enabled) {
			return;
		}
		if (msg == null || msg.length() <= 0) {
			Log.w(TAG, msg);
		} else {
			int maxLogSize = 1024 * 4;
			for (int i = 0, count = msg.length(); i < count; i += maxLogSize) {
				int end = Math.min(i + maxLogSize, count);
				Log.w(TAG, msg.substring(i, end));
			}
		}
	}
	
	public static void error(String msg) {
		if (!enabled) {
			return;
		}
		if (msg == null || msg.length() <= 0) {
			Log.e(TAG, msg);
		} else {
			int maxLogSize = 1024 * 4;
			for (int i = 0, count = msg.length(); i < count; i += maxLogSize) {
				int end = Math.min(i + maxLogSize, count);
				Log.e(TAG, msg.substring(i, end));
			}
		}
	}
	
	public static void exception(Throwable ex) {
		if(!enabled) {
			return;
		}
		// Logs an empty message so the entry carries only the throwable and its stack trace.
		Log.e(TAG, "", ex);
	}
	
	public static void setEnabled(boolean enable) {
		PluginLog.enabled = enable;
	}
}
