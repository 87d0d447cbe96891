/*
 * Receives one routed page request: its parsed URI, context and view.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

public interface UrlHandler {
  public void handle(Uri url, Context context, WebView webView);
}
