/*
 * Sends report pings the page requests. Type 1 marks an exposure: it is sent at once when the
 * configured switch is on or the view is shown, and is otherwise queued on the view until loadWall
 * sends it. Every other type is sent as a plain report thread on the url.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

/**
 * 上报处理
 */
public final class PingHandler implements UrlHandler {

  private boolean pingEnabled;

  public PingHandler(String show) {

    // Any non-empty configured value turns the switch on.
    this.pingEnabled = show == null || show.length() == 0 ? false : true;

  }

  /**
   * Only "post", in any letter case, uses HttpPostThread with the data; otherwise the data is
   * dropped.
   */
  private static void sendRequest(String method, String url, String data) {
    if (method != null && "post".equalsIgnoreCase(method)) {
      new HttpPostThread(url, data).start();
    } else {
      new ReportThread(url).start();
    }
  }

  @Override
  public void handle(Uri uri, Context context, WebView webView) {
    String target = uri.getQueryParameter("url");
    if (null == target || "".equals(target)) {
      return;
    }
    String show = uri.getQueryParameter("type");
    String method = uri.getQueryParameter("method");
    String data = uri.getQueryParameter("data");
    if (show == null) {
      show = "0";
    }
    // 曝光上报：开关未开启且页面不可见时延后发送
    if (show != null && show.equals("1")) {
      if (this.pingEnabled) {
        sendRequest(method, target, data);
      } else {
        if (webView.isShown()) {// 已显示到界面上，直接上报
          sendRequest(method, target, data);
        } else {// 滞后处理
          ((AppwallView) webView).queueRequest(target, data);
        }
      }
    } else {
      // 处理普通上报
      ReportThread thread = new ReportThread(target);
      thread.start();
    }
  }

}
