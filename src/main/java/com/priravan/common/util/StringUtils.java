package com.priravan.common.util;

import android.text.Html;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Whitespace alone counts as blank but not empty; e.g. "  " is blank, not empty.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static CharSequence getHighLightTextByHtml(CharSequence text) {
		return getHighLightTextByHtml(text, null);
	}

	/**
	 * The text rendered from its HTML markup, e.g. a &lt;font color&gt; that highlights a word.
	 */
	@SuppressWarnings("deprecation")
	public static CharSequence getHighLightTextByHtml(CharSequence text, Html.ImageGetter imageGetter) {
		// Null passes through as null instead of failing in toString().
		if (text == null) {
			return null;
		}
		return Html.fromHtml(text.toString(), imageGetter, null);
	}
}
