package com.qq.e.ads;

import android.net.Uri;
import android.webkit.WebView;

/**
 * Each handler gets the request URI, its host, and a WebView that may be null, as
 * DialogClickListener passes null.
 */
public interface UrlActionHandler {

	// Handlers override one of these two forms; each form hands the call to the other.
	default void handle(Uri uri, AdHost adHost, WebView webView) {
		handle(uri, (AdController) adHost, webView);
	}

	default void handle(Uri uri, AdController controller, WebView webView) {
		handle(uri, (AdHost) controller, webView);
	}
}
