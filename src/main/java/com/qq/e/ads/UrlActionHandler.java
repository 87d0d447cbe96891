package com.qq.e.ads;

import android.net.Uri;
import android.webkit.WebView;

public interface UrlActionHandler {

	void handle(Uri uri, AdHost adHost, WebView webView);
}
