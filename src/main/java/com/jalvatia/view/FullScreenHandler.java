package com.jalvatia.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Brings the full-screen ad's HTML to the main thread: message 0 carries the HTML in obj and the
 * preload flag in arg1.
 */
class FullScreenHandler extends Handler {

	private final FullScreenAdView view;

	FullScreenHandler(FullScreenAdView view) {
		// The main looper puts showHtml on the UI thread, whatever thread builds the handler.
		super(Looper.getMainLooper());
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		// Any other message number is ignored.
		if (msg.what == 0) {
			this.view.showHtml((String) msg.obj, msg.arg1 == 1);
		}
	}
}
