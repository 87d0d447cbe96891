/*
 * Answers a page's query about app packages. For each comma-separated name in the apps parameter
 * it checks the package manager and AppwallUtils' download checks, builds a JavaScript array
 * literal of per-package objects, and runs it through the page's callback by loading a javascript:
 * URL. The infotype digits pick which fields appear. The callback name must match an identifier
 * pattern and package names are escaped before they go into script. The view is flagged as having
 * requested app info.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.appwall.util.AppwallLog;

import java.util.regex.Pattern;

/**
 * 判断网页请求的app信息
 */
public final class AppsInfoHandler implements UrlHandler {

  /**
   * Accepts only dotted identifiers such as GDTMOB.onApps, so the callback name cannot carry other
   * script.
   */
  private static final Pattern CALLBACK_NAME =
      Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

  private PackageManager packageManager;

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

  /**
   * Returns null when getPackageInfo throws, which is how an uninstalled package shows up; it
   * reads the packageManager field, so handle must set that first.
   */
  private PackageInfo findPackageInfo(String pkgName) {
    PackageInfo result = null;
    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(pkgName,
          PackageManager.GET_ACTIVITIES);

      if (packageInfo != null)
        result = packageInfo;
    } catch (Exception e) {

    }

    return result;
  }

  @Override
  public void handle(Uri url, Context context, WebView webView) {
    String appString = url.getQueryParameter("apps");
    String type = url.getQueryParameter("infotype");
    if (appString == null) {
      return;
    }
    ((AppwallView) webView).appsInfoRequested = true;
    String[] appsArray = appString.split(",");
    String callback = url.getQueryParameter("callback");

    // Only a value made of commas alone, e.g. ",", splits to an empty array; an empty apps string
    // still yields one empty name.
    if (appsArray.length == 0) {
      return;
    }
    if (callback != null && !CALLBACK_NAME.matcher(callback).matches()) {
      return;
    }

    // 请求的信息类型，未指定时只返回安装信息
    boolean checkInstalled = true;
    boolean checkDownloaded = false;
    boolean checkVersion = false;

    // Each digit found anywhere in infotype turns on one field, e.g. "13" gives installed and
    // version but not download; a type without 1 drops installed.
    if (type != null) {
      checkInstalled = type.indexOf("1") != -1;
      checkDownloaded = type.indexOf("2") != -1;
      checkVersion = type.indexOf("3") != -1;
    }
    StringBuffer outParam = new StringBuffer("([");

    packageManager = context.getPackageManager();

    for (String pkgName : appsArray) {

      outParam.append("{'pkgname':'" + escapeJsString(pkgName) + "'");

      // 下面判断app是否已安装
      PackageInfo packageInfo = findPackageInfo(pkgName);

      // 请求是否已安装的信息
      if (checkInstalled) {
        if (packageInfo != null) {
          outParam.append(",'installed':true");
        } else {
          outParam.append(",'installed':false");
        }
      }

      // 请求下载的信息
      if (checkDownloaded) {

        // 判断是否已经下载，并且下载包有效
        if (AppwallUtils.isApkValid(pkgName, packageManager)) {
          outParam.append(",'download':true");
        } else {
          outParam.append(",'download':false");
        }
        outParam.append(",'downloadfilever':"
            + AppwallUtils.getApkVersionCode(pkgName, packageManager));
      }

      // Version appears only for installed packages, as a quoted versionCode.
      if (checkVersion && packageInfo != null) {
        outParam.append(",'version':'" + packageInfo.versionCode + "'");
      }

      outParam.append("},");
    }

    // Drops the trailing comma after the last object, e.g.
    // ([{'pkgname':'com.a','installed':true}]).
    String pkgParam = outParam.substring(0, outParam.length() - 1) + "])";

    AppwallLog.log("appsinfoobj", pkgParam);
    // 调用网页中的回调
    webView.loadUrl("javascript:" + callback + pkgParam);
  }
}
