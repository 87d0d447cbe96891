/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics), a closed SDK that cannot be had here.
 * Only the members the app calls; it sends nothing anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}
}
