/*
 * Path-string file helpers that treat a null or empty path as a failed check, and several of them
 * log caught exceptions through LogUtils. The readable and writeable checks return false for a
 * missing file. getSize returns -1 for empty paths and directories, and writeFile copies a stream
 * into a file.
 */
package com.priravan.common.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	public static boolean exists(String filePath) {
		boolean ret = false;
		try {
			if (!TextUtils.isEmpty(filePath)) {
				File file = new File(filePath);
				ret = file.exists();
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
		return ret;
	}

	public static boolean isReadable(String filePath) {
		boolean ret = false;
		try {
			if (!TextUtils.isEmpty(filePath)) {
				File file = new File(filePath);
				if (file.exists()) {
					ret = file.canRead();
				}
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
		return ret;
	}

	public static boolean isWriteable(String filePath) {
		boolean ret = false;
		try {
			if (!TextUtils.isEmpty(filePath)) {
				File file = new File(filePath);
				if (file.exists()) {
					ret = file.canWrite();
				}
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}
		return ret;
	}

	public static boolean createDirs(String folderPath) {
		boolean ret = false;
		if (TextUtils.isEmpty(folderPath)) {
			ret = false;
		} else {
			File dir = new File(folderPath);
			// An existing directory counts as success; a regular file at the path falls through to
			// mkdirs, which returns false because the path already exists.
			if (dir.exists() && dir.isDirectory()) {
				ret = true;
			} else {
				ret = dir.mkdirs();
			}
		}

		return ret;
	}

	public static long getSize(String filePath) {
		long ret = -1;
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			// For a missing file, File.length returns 0, so the result is 0 rather than -1.
			if (!file.isDirectory()) {
				ret = file.length();
			}
		}

		return ret;
	}

	public static boolean writeFile(InputStream inputStream, String filePath, boolean bReCreate) {
		boolean ret = false;
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			FileOutputStream output = null;
			try {
				// With bReCreate false, an existing file is left untouched and the method returns
				// false, because the copy runs only when the file is absent.
				if (bReCreate && file.exists()) {
					file.delete();
				}

				if (!file.exists() && inputStream != null) {
					// Copies in 1024-byte chunks, writing only the count actually read on each
					// pass.
					byte[] buffer = new byte[1024];
					output = new FileOutputStream(file);
					int count = -1;
					while ((count = inputStream.read(buffer)) != -1) {
						output.write(buffer, 0, count);
					}
					ret = true;
				}
			} catch (FileNotFoundException e) {
				LogUtils.e(e);
			} catch (IOException e) {
				LogUtils.e(e);
			} catch (Exception e) {
				LogUtils.e(e);
			} catch (Throwable e) {
				LogUtils.e(e);
			} finally {
				// The caller's inputStream is closed here after the copy attempt, so callers
				// should not reuse it; with an empty path this block is never reached.
				try {
					if (output != null) {
						output.close();
						output = null;
					}
					if (inputStream != null) {
						inputStream.close();
						inputStream = null;
					}
				} catch (IOException e) {
					LogUtils.e(e);
				}

			}
		}
		return ret;
	}

}
