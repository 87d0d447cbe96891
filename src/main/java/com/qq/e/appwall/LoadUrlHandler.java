/*
 * Loads the URL in the page's url parameter into the wall view and marks the view as navigated; at
 * debug level 1 the request carries no-cache headers.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.appwall.util.AppwallLog;

import java.util.HashMap;
import java.util.Map;

public final class LoadUrlHandler implements UrlHandler {

  public LoadUrlHandler() {

  }

  @Override
  public void handle(Uri url, Context context, WebView webView) {
    // navigated is set before loading, so the back key is then routed to the page.
    String loadUrl = url.getQueryParameter("url");
    ((AppwallView) webView).navigated = true;
    if (AppwallLog.level == 1) {
      Map<String,String> additionalHttpHeaders = new HashMap<String, String>();
      additionalHttpHeaders.put("Pragma", "no-cache");
      additionalHttpHeaders.put("Cache-Control", "no-cache");
      webView.loadUrl(loadUrl, additionalHttpHeaders);
    } else {
      webView.loadUrl(loadUrl);
    }
  }
}
