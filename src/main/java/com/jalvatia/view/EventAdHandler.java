/*
 * Runs on the Looper of the thread that builds it. A message with what 0 must carry an AdConfig in
 * obj, which is then shown as a web ad, and any other message is ignored.
 */
package com.jalvatia.view;

import android.os.Handler;
import android.os.Message;
import com.jalvatia.config2.AdConfig;

class EventAdHandler extends Handler {

	private final EventAdView view;

	EventAdHandler(EventAdView view) {
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			this.view.showWebAd((AdConfig) msg.obj);
		}
	}
}
