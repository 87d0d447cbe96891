/*
 * Sends the full-screen ad WebView's loading progress to the progress bar of its host, but only
 * when the ad's context is an activity.
 */
package com.jalvatia.view;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Passes the full-screen ad's loading progress to its activity.
 */
class AdWebChromeClient extends WebChromeClient {

	private final FullScreenAdView view;

	AdWebChromeClient(FullScreenAdView view) {
		this.view = view;
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		// WebView reports 0 to 100 and Activity.setProgress takes 0 to 10000, so 50 becomes 5000.
		if (this.view.context instanceof Activity) {
			((Activity) this.view.context).setProgress(progress * 1000);
		}
	}
}
