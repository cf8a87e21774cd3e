/*
 * Writes log messages to the Android log under one fixed tag, gated by a static enabled flag that
 * starts false, so every method returns at once until that flag is changed. Long text is split
 * into consecutive 4068-character pieces, each logged as its own entry, so one call can produce
 * several log lines.
 */
package unnamed;

import android.util.Log;

public final class AnzhiLog
{
	private static String TAG = "Anzhi"; //$NON-NLS-1$
	private static boolean enabled = false; 
	private static long timestamp = 0;
	private static Object lock = new Object();
	
	public static void info(String text) {
		if(!enabled) {
			return;
		}
		if(text == null || text.length() <= 0) {
			Log.i(TAG, text);
		}
		else {			
			// Example: 10000 characters are logged as pieces 0–4068, 4068–8136 and 8136–10000.
			int maxLogSize = 1017 * 4;
			for(int i = 0, count = text.length(); i < count; i += maxLogSize) {
				int end = Math.min(i + maxLogSize, count);
				Log.i(TAG, text.substring(i, end));
			}
		}
	}
	
	
	public static void warning(String text) {
		if(!enabled) {
			return;
		}
		if(text == null || text.length() <= 0) {
			Log.w(TAG, text);
		}
		else {			
			int maxLogSize = 1017 * 4;
			for(int i = 0, count = text.length(); i < count; i += maxLogSize) {
				int end = Math.min(i + maxLogSize, count);
				Log.w(TAG, text.substring(i, end));
			}
		}
	}
	
	public static void error(String text) {
		if(!enabled) {
			return;
		}
		if(text == null || text.length() <= 0) {
			Log.e(TAG, text);
		}
		else {			
			int maxLogSize = 1017 * 4;
			for(int i = 0, count = text.length(); i < count; i += maxLogSize) {
				int end = Math.min(i + maxLogSize, count);
				Log.e(TAG, text.substring(i, end));
			}
		}
		
	}
	
	public static void exception(Throwable ex) {
		if(!enabled) {
			return;
		}
		
		Log.e(TAG, "!!!error!!!", ex); //$NON-NLS-1$
	}
	
	
}
