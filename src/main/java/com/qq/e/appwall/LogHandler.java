/*
 * Writes the page's info parameter to the SDK log; the client registers this route only at debug
 * level 1.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.appwall.util.AppwallLog;

public final class LogHandler implements UrlHandler {

  public LogHandler() {
  }

  @Override
  public void handle(Uri url, Context context, WebView webView) {
    String logString = url.getQueryParameter("info");
    AppwallLog.log("", logString);

  }

}
