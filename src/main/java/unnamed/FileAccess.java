/*
 * Checks whether a path names an existing file or directory that the process can read or write. A
 * null or empty path gives false, and so does any exception, which is logged.
 */
package unnamed;

import android.text.TextUtils;

import java.io.File;

public final class FileAccess {
	public static boolean isReadable(String filePath) {
		boolean ret = false;
		try {
			if(TextUtils.isEmpty(filePath) == false) {
				File file = new File(filePath);
				if(file.exists() && file.canRead()) {
					ret = true;
				}
			}
		} catch(Exception e) {
			AnzhiLog.exception(e);
		}
		return ret;
	}
	
	public static boolean isWritable(String filePath) {
		boolean ret = false;
		try {
			if(TextUtils.isEmpty(filePath) == false) {
				File file = new File(filePath);
				if(file.exists() && file.canWrite()) {
					ret = true;
				}
			}
		} catch(Exception e) {
			AnzhiLog.exception(e);
		}
		return ret;
	}
	
}
