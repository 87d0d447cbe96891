/*
 * Holds one ad position's settings and builds the HTML shell of the app wall from them. Device and
 * position parameters go into an inline script object, followed by a script tag that loads the
 * wall's JavaScript. A single static AppwallView is created by the first manager and shared by
 * every later one, so its client and default parameters belong to that first manager. showWall
 * loads the page into that view and then starts AppwallActivity to display it.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.content.Intent;

import com.qq.e.appwall.util.AppwallLog;
import com.qq.e.appwall.util.DeviceInfo;
import com.qq.e.appwall.util.LocalStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class AppwallManager {
  private Context context;
  private String posId;// 广告位id
  private boolean testMode;
  /**
   * Created once per process on the application context; later constructors leave it alone.
   */
  private static AppwallView sharedWebView;
  private LocalStore localStore;
  private AppwallConfig settings;
  private HashMap extraParams;

  protected AppwallManager(Context context, String posId) {
    this.context = context;
    this.posId = posId;
    localStore = new LocalStore(context);
    settings = new AppwallConfig(context);
    if (sharedWebView == null) {
      sharedWebView = new AppwallView(context.getApplicationContext(), this);
    }
  }

  protected static AppwallView getWallView() {
    return sharedWebView;
  }

  // 构造html页面中的数据
  private String buildParamScript() {
    // Writes each extra parameter as 'key':'value', in HashMap order, then the fixed posid, adtype
    // and testad entries, and closes the object and the script block, e.g.
    // 'posid':'123','adtype':'maw','testad':false};</script>.
    StringBuilder sb = new StringBuilder("");

    if (this.extraParams != null) {
      Set entries = this.extraParams.entrySet();
      Iterator iterator = entries.iterator();

      while (iterator.hasNext()) {
        Map.Entry e = (Map.Entry) iterator.next();
        sb.append("'" + e.getKey() + "':'" + e.getValue()
            + "',");
      }
    }

    sb.append("'posid':'" + posId + "',").append("'adtype':'maw',")
        .append("'testad':" + testMode);

    sb.append("};").append("</script>");
    return sb.toString();
  }

  protected Context getContext() {
    return context;
  }

  protected AppwallConfig getSettings() {
    return this.settings;
  }

  // 打开Appwall
  protected void showWall() {
    Intent actIntent = new Intent();
    // Builds and loads the page only the first time; later calls keep whatever page the view
    // already shows.
    sharedWebView.loadHtml();
    actIntent.setClass(context, AppwallActivity.class);
    context.startActivity(actIntent);
  }

  // 填充公广告位参数
  protected void fillDefaultParams() {
    // Called from the AppwallView constructor; put replaces any earlier value stored under the
    // same key.
    if (this.extraParams == null) {
      this.extraParams = new HashMap();
    }

    this.extraParams.put("uid",
        DeviceInfo.getAndroidIdHash(context));
    this.extraParams.put("", DeviceInfo.getMarketVersion(context));
    this.extraParams.put("", DeviceInfo.getLanguage());
    this.extraParams.put("", DeviceInfo.getScreenWidth(context) + "");
    this.extraParams.put("", DeviceInfo.getScreenHeight(context) + "");
    this.extraParams.put("", DeviceInfo.getPackageName(context));
    this.extraParams.put("dd", DeviceInfo.getDensityDpi(context) + "");
    this.extraParams.put("did",
        DeviceInfo.getImeiHash(context));
    this.extraParams.put("apil", DeviceInfo.sdkVersion + "");
    this.extraParams.put("", DeviceInfo.model);
    this.extraParams.put("", "1.2");
  }

  protected String buildPageHtml() {
    String head =
        "<!doctype html><html>"
            + "<head>"
            + "<meta http-equiv='X-UA-Compatible' content='edge' />"
            + "<meta charset='utf-8' />"
            + "<meta name='viewport' content='width=device-width,height=device-height,user-scalable=0'/>"
            + this.buildParamScript() + "";
    // The sdk.js tag sits under AppwallLog's base URL, with a query built from the configured
    // script version.
    String tail =
        "<script src="
            + AppwallLog.getBaseUrl()
            + "1.2/sdk.js"
            + AppwallLog.buildQuery(settings.getJsVersion())
            + "></script></body></html>";
    String result = head + tail;
    AppwallLog.log("outhtmldebug", result);
    return result;

  }
}
