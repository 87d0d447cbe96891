/*
 * Answers the page's data request by calling the named JS callback with device entries and the
 * measured ad size.
 */
package com.qq.e.ads;

import android.net.Uri;
import android.webkit.WebView;

public final class FillParamsHandler implements UrlActionHandler {

	@Override
	public final void handle(final Uri pUri, final AdController pController,
			final WebView pWebView) {
		String jsCallback = pUri.getQueryParameter("callback");
		String url = "javascript:" + jsCallback + "({"
				+ pController.getDeviceParamString() + ",'rw':"
				+ AdController.adWidth + "," + "'rh':"
				+ AdController.adHeight + "});";

		// A loaded ad whose view is not shown is replayed instead; otherwise loadAdData defers the
		// call while the ad is disabled.
		if ((pController.isLoaded()) && (!pWebView.isShown())) {
			pWebView.loadUrl("javascript:GBanner.playRepeat();");
		} else {
			pController.loadAdData(url);
		}
	}
}
