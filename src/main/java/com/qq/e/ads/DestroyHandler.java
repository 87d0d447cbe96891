/*
 * Sends an optional ping for the url query value, then hides the ad view and clears its web view,
 * in that order.
 */
package com.qq.e.ads;

import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.util.StringUtils;

public final class DestroyHandler implements UrlActionHandler {

	@Override
	public final void handle(final Uri pUri, final AdController pController,
			final WebView pWebView) {
		String url = pUri.getQueryParameter("url");
		if (StringUtils.isNotEmpty(url)) {
			Thread t = new PingThread(url, (byte) 0);
			t.start();
		}
		pController.getAdView().hide();
		pController.getAdView().clearAdWebView();
	}
}
