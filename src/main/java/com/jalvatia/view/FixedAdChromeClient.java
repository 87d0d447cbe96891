/*
 * Sends a banner WebView's loading progress to the activity's progress bar; if the banner's
 * context is not an activity, it does nothing.
 */
package com.jalvatia.view;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Passes a banner's loading progress to its activity.
 */
class FixedAdChromeClient extends WebChromeClient {

	final FixedAdView fixedAdView;

	FixedAdChromeClient(FixedAdView fixedAdView) {
		this.fixedAdView = fixedAdView;
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		// Progress is scaled by 1000 to fit the activity range of 0 to 10000, so 100 fills the
		// bar.
		if (fixedAdView.context instanceof Activity) {
			((Activity) fixedAdView.context).setProgress(progress * 1000);
		}
	}
}
