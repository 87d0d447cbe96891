package com.jalvatia.view;

import android.os.Message;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.ResponseListener;

/**
 * Reply to the custom full-screen ad request: caches the HTML and hands it to the view's handler,
 * or records the failure and tells the listener on the main thread.
 */
class FullScreenAdCallback implements ResponseListener {

	private final CustomFullAdView view;
	private final boolean preload;

	FullScreenAdCallback(CustomFullAdView view, boolean preload) {
		this.view = view;
		this.preload = preload;
	}

	@Override
	public void onReturn(String result) {
		// Cached before the handler runs, so the field always holds the latest reply; an error
		// sets it to null.
		CustomFullAdView.cachedHtml = result;
		if (preload) {
			// A preload marks state 2 before its message is handled.
			view.showState = 2;
		}
		// Message 0 is the one FullAdHandler acts on; arg1 1 marks a preload.
		Message msg = Message.obtain(view.handler, 0);
		msg.obj = result;
		msg.arg1 = preload ? 1 : 0;
		view.handler.sendMessage(msg);
	}

	@Override
	public void onReturnError(final PBException exception) {
		CustomFullAdView.cachedHtml = null;
		if (preload) {
			view.showState = 4;
		} else {
			// Only a failed direct request reports frequency 0; a failed preload only sets state
			// 4.
			view.reportAdFrequency(0);
		}
		// Posted so the listener runs on the main thread, whatever thread delivered the error.
		view.handler.post(new Runnable() {
			@Override
			public void run() {
				if (view.adListener != null) {
					view.adListener.onFailedToReceiveAd(exception);
				}
			}
		});
	}
}
