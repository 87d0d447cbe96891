/*
 * Loads the url query value into the ad web view.
 */
package com.qq.e.ads;

import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.util.SdkParams;

public final class LoadUrlHandler implements UrlActionHandler {

	@Override
	public final void handle(final Uri pUri, final AdController pController,
			final WebView pWebView) {
		String url = pUri.getQueryParameter("url");
		// The time is recorded before loading starts.
		SdkParams.loadFinishTime = System.currentTimeMillis();
		pWebView.loadUrl(url);
	}
}
