/*
 * Logs the "info" query parameter of an action URI under the "adweblog:" tag and sends nothing
 * back to the page.
 */
package com.qq.e.ads;

import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.util.SdkLog;

public final class AdLogHandler implements UrlActionHandler {

	public AdLogHandler() {
		super();
	}

	@Override
	public final void handle(Uri uri, AdHost adHost, WebView webView) {
		String log = uri.getQueryParameter("info");
		SdkLog.log("adweblog:", log);
	}
}
