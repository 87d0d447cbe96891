/*
 * Stand-in for the TalkingData analytics SDK (com.tendcloud.tenddata), a closed SDK that cannot be had here.
 * Only the members the app calls; it sends nothing anywhere.
 */
package com.tendcloud.tenddata;

import android.app.Activity;

public class TCAgent {

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}
}
