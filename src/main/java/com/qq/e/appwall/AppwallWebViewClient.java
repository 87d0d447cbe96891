/*
 * Intercepts every navigation in the wall view. URLs whose scheme and authority match fixed values
 * are treated as calls from the page: the raw URL is echoed to the page's GDTMOB.receiveMessage
 * and its path selects a handler from the routes table, which the constructor builds from the
 * manager's settings. Any other URL goes to the system as a VIEW intent, and returning true keeps
 * the view from loading it itself.
 */
package com.qq.e.appwall;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qq.e.appwall.util.AppwallLog;

import java.util.HashMap;
import java.util.Map;

public final class AppwallWebViewClient extends WebViewClient {
  /**
   * Keyed by URI path, e.g. /appsinfo; a path with no entry is ignored.
   */
  protected Map<String,UrlHandler> routes;
  private AppwallManager controller;

  /**
   * Same escaping as in AppsInfoHandler, so the echoed URL stays inside the single-quoted
   * argument.
   */
  private static String escapeJsString(String value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == '.' || c == '_' || c == '-') {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  protected AppwallWebViewClient(AppwallManager controller) {
    this.controller=controller;
    routes = new HashMap<String,UrlHandler>();
    routes.put("/ping", new PingHandler(controller.getSettings().getShowToUser()));
    routes.put("/download", new DownloadRegistry(controller.getSettings().getNoDetectDownload()));
    routes.put("/installapp", new InstallHandler(controller.getSettings().isEnabled()));
    routes.put("/appsinfo", new AppsInfoHandler());
    routes.put("/startapp", new LaunchAppHandler());
    routes.put("/reloadpage", new ReloadPageHandler());
    routes.put("/loadurl", new LoadUrlHandler());
    routes.put("/website", new WebsiteClickHandler());

    // The /log route exists only at debug level 1.
    if (AppwallLog.level==1)
      routes.put("/log", new LogHandler());
  }
  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    AppwallLog.log("finishiedurl:",url);
  }
  @Override
  public void onReceivedError(WebView view, int errorCode, String description,
      String failingUrl) {
    // Replaces a failed page with a blank one and clears the app-info flag on the shared view.
    view.loadDataWithBaseURL("", "", "text/html", "utf-8", null);
    AppwallManager.getWallView().appsInfoRequested=false;
    super.onReceivedError(view, errorCode, description, failingUrl);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    Uri parsedUri = Uri.parse(url);
    boolean isAppwallJob = false;

    AppwallLog.logSdk(url);

    if (parsedUri != null && parsedUri.isHierarchical()) {

      // 判断url的schema
      String scheme = parsedUri.getScheme();
      Log.i("", "the schema is:" + scheme);

      if (scheme.equals("")) {
        isAppwallJob = true;

      } else {
        isAppwallJob = false;
      }
    } else {
      isAppwallJob = false;
    }

    // 判断是否是以uri方式处理的任务还是跳转到浏览器的任务
    if (!isAppwallJob) {
      Log.i("", "");
    } else {

      // 将url的host信息抽取出来
      String host = parsedUri.getAuthority();
      Log.i("", "the host:" + host);

      if (host.equals("")) {
        isAppwallJob = true;
      } else {
        isAppwallJob = false;
      }
    }


    // 分两种情况
    if (isAppwallJob) {
      // The echo happens before dispatch, so the page sees the message even when no handler
      // matches the path.
      view.loadUrl("javascript:GDTMOB.receiveMessage('" + escapeJsString(url) + "')");
      // 1.处理接口任务
      String path = parsedUri.getPath();
      UrlHandler handler = routes.get(path);
      if (handler != null) {
        handler.handle(parsedUri, view.getContext(), view);
      }
    } else {
      // 2.处理非接口任务
      Intent intent = new Intent();
      // NEW_TASK lets the start work from a non-activity context; a URL no app can open is dropped
      // silently.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setAction("android.intent.action.VIEW");
      intent.setData(parsedUri);
      try {
        this.controller.getContext().startActivity(intent);
      } catch (ActivityNotFoundException e) {
      }
    }

    // Always true: the view never follows a link itself, and page changes come only from handlers
    // such as LoadUrlHandler.
    return true;
  }

}
