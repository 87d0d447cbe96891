/*
 * Makes the Back key step back through the ad WebView's history while it has any.
 */
package com.jalvatia.view;

import android.view.KeyEvent;
import android.view.View;

class EventAdKeyListener implements View.OnKeyListener {

	private final EventAdView view;

	EventAdKeyListener(EventAdView view) {
		this.view = view;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && this.view.webView.canGoBack()) {
			this.view.webView.goBack();
			flag = true;
		}

		// Returning false leaves the key unhandled, so other keys, and Back with no history, reach
		// the next handler.
		return flag;
	}

}
