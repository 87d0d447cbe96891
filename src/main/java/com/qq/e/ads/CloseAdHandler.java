/*
 * Closes the ad at the page's request, dismissing the ad view before closing the host.
 */
package com.qq.e.ads;

import android.net.Uri;
import android.webkit.WebView;

public final class CloseAdHandler implements UrlActionHandler {

	public CloseAdHandler() {
		super();
	}

	@Override
	public final void handle(Uri uri, AdHost adHost, WebView webView) {
		adHost.getAdView().dismiss();
		adHost.close();
	}
}
