/*
 * Handles a status action URI by reading its "status" and "callback" parameters; no state changes
 * and nothing is sent back.
 */
package com.qq.e.ads;

import android.net.Uri;
import android.webkit.WebView;

public final class CallbackStatusHandler implements UrlActionHandler {

	public CallbackStatusHandler() {
		super();
	}

	@Override
	public final void handle(Uri uri, AdHost adHost, WebView webView) {
		uri.getQueryParameter("status");
		uri.getQueryParameter("callback");
	}
}
