package com.ximalaya.subting.android.util;

public class Utilities {

	/**
	 * True for null, "" and text of blanks only.
	 */
	public static boolean isBlank(String str) {
		// trim removes only characters up to U+0020, so full-width spaces (U+3000) are not blank.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
