/*
 * Reports device facts for Android code: the CPU ABIs as a bit mask, system properties read
 * through reflection, the SIM serial, the external storage state and free space, the screen size
 * and the ROM version. Most methods catch failures, log them and return a fallback such as null,
 * -1, false, zeros or an empty string. getSupportedAbiFlags and getRomVersion both read properties
 * through getSystemProperty. The two free-space methods share one static StatFs, and each
 * re-points it at its own path before reading.
 */
package com.priravan.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class SystemUtils {

	/**
	 * Created on the first free-space call and re-pointed with restat after that, so its figures
	 * describe whichever path was stat'd last.
	 */
	private static StatFs statFs = null;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static int getSupportedAbiFlags() {
		int abiFlags = 0;
		if (VersionUtils.isLollipopOrLater()) {
			String[] abis = Build.SUPPORTED_ABIS;
			if (abis != null) {
				for (String str : abis) {
					// ORs the bits of every listed ABI; for example
					// {"arm64-v8a","armeabi-v7a","armeabi"} gives 0x10|0x02|0x01 = 0x13.
					abiFlags |= getAbiFlag(str);
				}
			}
			// The two CPU properties are read only when no listed ABI is recognised or the API
			// level is below Lollipop; a final 0 means no known ABI was found at all.
			if (abiFlags > 0) {
				return abiFlags;
			}
		}

		// 回退到系统属性中的ABI
		String abi = SystemUtils.getSystemProperty("ro.product.cpu.abi");
		String abi2 = SystemUtils.getSystemProperty("ro.product.cpu.abi2");
		abiFlags = getAbiFlag(abi) | getAbiFlag(abi2);
		return abiFlags;
	}

	/**
	 * 将ABI转为一个位标记 <br>
	 * armeabi，armeabi-v7a，arm64-v8a，x86，x86_64，mips，mips64
	 */
	private static int getAbiFlag(String abi) {
		// Each known ABI owns a distinct bit, while null, empty or unknown names give 0 and add
		// nothing when ORed.
		int abiFlag = 0;

		if (!TextUtils.isEmpty(abi)) {
			if ("armeabi".equals(abi)) {
				abiFlag = 0x01;
			} else if ("armeabi-v7a".equals(abi)) {
				abiFlag = 0x02;
			} else if ("arm64-v8a".equals(abi)) {
				abiFlag = 0x10;
			} else if ("x86".equals(abi)) {
				abiFlag = 0x04;
			} else if ("x86_64".equals(abi)) {
				abiFlag = 0x20;
			} else if ("mips".equals(abi)) {
				abiFlag = 0x08;
			} else if ("mips64".equals(abi)) {
				abiFlag = 0x40;
			}
		}

		return abiFlag;
	}

	public final static String getSystemProperty(String name) {
		String value = null;
		@SuppressWarnings("rawtypes")
		Class clz;
		try {
			clz = Class.forName("android.os.SystemProperties");
			Method method_get = clz.getMethod("get",
					new Class[] { String.class });
			// Calls SystemProperties.get(name); any failure, including a null result, is logged
			// and leaves value as null.
			value = method_get.invoke(null, new Object[] { name }).toString();
		} catch (ClassNotFoundException e) {
			LogUtils.e(e);
		} catch (SecurityException e) {
			LogUtils.e(e);
		} catch (Throwable e) {
			LogUtils.e(e);
		}
		return value;
	}

	/**
	 * 获取SIM卡序列号
	 * 
	 * @param context
	 *            context
	 * @return SIM卡序列号
	 */
	public static String getSimSerial(Context context) {
		String simSerial = null;
		if (context != null) {
			try {
				simSerial = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getSimSerialNumber();
			} catch (Exception e) {
				LogUtils.e(e);
			}
		}
		return simSerial;
	}

	public static boolean isExternalStorageMounted() {
		boolean result = false;
		try {
			result = Environment.MEDIA_MOUNTED
					.equals(Environment.getExternalStorageState());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static long getExternalAvailableBytes() {
		// -1 tells callers the size could not be read.
		long externalMemorySize = -1;
		try {
			String path = Environment.getExternalStorageDirectory().getPath();
			if (statFs == null) {
				statFs = new StatFs(path);
			} else {
				statFs.restat(path);
			}
			long availableBlocks = statFs.getAvailableBlocks();
			// availableBlocks is a long, so the product is computed in long arithmetic; for
			// example, 1000 blocks of 4096 bytes gives 4,096,000.
			externalMemorySize = availableBlocks * statFs.getBlockSize();
		} catch (Throwable ex) {
			LogUtils.e(ex);
		}
		return externalMemorySize;
	}

	/**
	 * 返回 path对应的存储设备可用空间
	 */
	public static long getAvailableSpace(String path) {
		long availableSpace = -1;
		// A null path returns -1 without touching the shared StatFs.
		if (path != null) {
			try {
				if (statFs == null) {
					statFs = new StatFs(path);
				} else {
					statFs.restat(path);
				}
				long availableBlocks = statFs.getAvailableBlocks();
				availableSpace = availableBlocks * statFs.getBlockSize();
			} catch (Exception e) {
				LogUtils.e(e);
			}
		}
		return availableSpace;
	}

	/**
	 * 获得当前屏幕的宽高
	 */
	public static int[] getScreenSize(Context cxt) {
		WindowManager wm = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);
		int[] screenSize = new int[2];

		try {
			screenSize[0] = wm.getDefaultDisplay().getWidth();
			screenSize[1] = wm.getDefaultDisplay().getHeight();
		} catch (Exception ex) {
			
		}
		// If reading the display fails, both entries stay 0.
		return screenSize;
	}

	public static abstract class RootAccessor extends SuExecProcess {
		private boolean granted = false;
	}

	class CpuFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			// 文件名为cpu加数字时返回true
			if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
				return true;
			}
			return false;
		}
	}

	public static String getRomVersion() {
		String romVersion = "";
		try {
			String version = getSystemProperty("ro.modversion");
			String displayId = getSystemProperty("ro.build.display.id");
			if (version != null && !version.equals("")) {
				romVersion = version;
			}
			// Checked second, so a non-empty display id replaces the mod version; if both are
			// empty or null, "" is returned.
			if (displayId != null && !displayId.equals("")) {
				romVersion = displayId;
			}

		} catch (Throwable e) {
			LogUtils.e(e);
		}

		return romVersion;
	}

	
}
