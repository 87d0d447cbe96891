/*
 * Web view that shows the app wall page and carries state the URL handlers share through it:
 * whether a page has requested app info, whether it has navigated to a loaded URL, and one
 * exposure report held back until the wall is on screen. The page HTML is built once from its
 * controller and cached.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.qq.e.appwall.util.AppwallLog;

public final class AppwallView extends WebView {
  protected AppwallWebViewClient webViewClient;
  private String pendingUrl;
  private String pendingData;
  private boolean pendingRequest;
  protected boolean appsInfoRequested;
  protected String pageHtml;
  // true once the wall has gone to a page of its own (/loadurl); the back key then goes to the page
  protected boolean navigated;
  private AppwallManager controller;

  protected AppwallView(Context context, AppwallManager controller) {
    super(context);

    if (webViewClient == null) {
      webViewClient = new AppwallWebViewClient(controller);
    }
    this.controller=controller;
    setWebViewClient(webViewClient);

    WebSettings settings = getSettings();
    settings.setSupportMultipleWindows(false);
    settings.setSaveFormData(false);
    settings.setSavePassword(false);
    // Script is needed for the wall page and for the javascript: callbacks the handlers load.
    settings.setJavaScriptEnabled(true);

    int matchParent = ViewGroup.LayoutParams.MATCH_PARENT;

    AbsoluteLayout.LayoutParams params =
        new AbsoluteLayout.LayoutParams(matchParent, matchParent, 0, 0);

    setLayoutParams(params);

    setVerticalScrollBarEnabled(false);
    setHorizontalScrollBarEnabled(false);
    // At debug level 1 caching is switched off so each load fetches fresh content.
    if (AppwallLog.level == 1) {
      settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
      settings.setAppCacheEnabled(false);
    }
      
    controller.fillDefaultParams();

  }

  protected void sendPendingRequest() {
    if (pendingRequest) {
      synchronized (this) {
        pendingRequest = false;
      }
      new HttpPostThread(pendingUrl, pendingData).start();
    }
  }

  /**
   * Holds only one request; a second call before sending replaces the first.
   */
  protected void queueRequest(String url, String data) {
    synchronized (this) {
      pendingRequest = true;
    }
    pendingUrl = url;
    pendingData = data;
  }

  protected void loadHtml() {
    // A non-null pageHtml means the page was loaded before, so this runs at most once per view.
    if (pageHtml == null) {
      pageHtml = controller.buildPageHtml();
      loadDataWithBaseURL("", pageHtml, "text/html", "utf-8", null);
      navigated = false;
    }
  }

  // the wall comes on screen: load it and send the exposure ping held back while it was hidden
  protected void loadWall() {
    loadHtml();
    sendPendingRequest();
  }

}
