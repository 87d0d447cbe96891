/*
 * Hides the ad through its AdView when the page asks.
 */
package com.qq.e.ads;

import android.net.Uri;
import android.webkit.WebView;

public final class HideHandler implements UrlActionHandler {

	@Override
	public final void handle(final Uri pUri, final AdController pController,
			final WebView pWebView) {
		pController.getAdView().hide();
	}
}
