/*
 * Sends WebView page-load progress to the hosting Activity's progress indicator, and gives console
 * messages the default handling.
 */
package com.jalvatia.view;

import android.app.Activity;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class EventAdChromeClient extends WebChromeClient {

	private final EventAdView view;

	EventAdChromeClient(EventAdView view) {
		this.view = view;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		return super.onConsoleMessage(consoleMessage);
	}

	/**
	 * WebView progress runs from 0 to 100, while Activity.setProgress takes 0 to 10000, hence the
	 * factor of 1000. A Context that is not an Activity gets nothing.
	 */
	@Override
	public void onProgressChanged(WebView view, int progress) {
		// 将progress传递给Activity.setProgress()
		if (this.view.context instanceof Activity) {
			((Activity) this.view.context).setProgress(progress * 1000);
		}
	}
}
