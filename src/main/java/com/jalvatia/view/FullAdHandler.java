package com.jalvatia.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Brings the custom full-screen ad's HTML to the main thread: message 0 carries the HTML in obj
 * and the preload flag in arg1.
 */
class FullAdHandler extends Handler {

	private final CustomFullAdView view;

	FullAdHandler(CustomFullAdView view) {
		// The main looper puts showAdHtml on the UI thread, whatever thread builds the handler.
		super(Looper.getMainLooper());
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		// Any other message number is ignored.
		if (msg.what == 0) {
			this.view.showAdHtml((String) msg.obj, msg.arg1 == 1);
		}
	}
}
