package com.ximalaya.subting.android.util;

import android.content.Context;
import android.widget.Toast;

public class CustomToast {

	/**
	 * Shows a plain toast; a duration over 2 s gives the long one.
	 */
	public static void showToast(Context context, String text, int duration) {
		// Toast.LENGTH_LONG passed as duration is 1, so it still gives the short toast; only
		// milliseconds over 2000 count.
		Toast.makeText(context, text, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId, int duration) {
		showToast(context, context.getString(resId), duration);
	}
}
