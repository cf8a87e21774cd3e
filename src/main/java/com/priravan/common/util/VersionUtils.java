/*
 * Compares Build.VERSION.SDK_INT with fixed version codes; each method is true on the named
 * release and every later one.
 */
package com.priravan.common.util;

import android.os.Build;

/**
 * Checks of the running platform's API level.
 */
public class VersionUtils {

	public static boolean hasIceCremaSandwich() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
