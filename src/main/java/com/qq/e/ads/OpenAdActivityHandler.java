/*
 * Opens the page's "url" parameter in AdActivity, started from the ad view's context with the
 * target passed as the "url" extra.
 */
package com.qq.e.ads;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

public final class OpenAdActivityHandler implements UrlActionHandler {

	public OpenAdActivityHandler() {
		super();
	}

	@Override
	public final void handle(Uri uri, AdHost adHost, WebView webview) {
		String target = uri.getQueryParameter("url");
		Intent intent = new Intent(adHost.getAdView().getContext(), AdActivity.class);
		intent.putExtra("url", target);
		adHost.getAdView().getContext().startActivity(intent);
	}
}
