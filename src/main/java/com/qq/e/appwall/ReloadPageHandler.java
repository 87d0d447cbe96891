/*
 * Handles a reload request by clearing the view's cached pageHtml and calling loadHtml() again.
 * The WebView passed in must be an AppwallView, or the casts throw.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.appwall.util.AppwallLog;

/**
 * 重新加载页面hander
 */
public  final class ReloadPageHandler implements UrlHandler {

  @Override
  public final void handle(Uri uri, Context cxt, WebView webView) {
    AppwallLog.logSdk("reloadpage:start");
    ((AppwallView)webView).pageHtml = null;
    ((AppwallView)webView).loadHtml();
    AppwallLog.logSdk("reloadpage:end");
  }

}
