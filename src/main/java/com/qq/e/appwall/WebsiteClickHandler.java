/*
 * Opens a link from the web page in a browser. handle() builds a VIEW intent in the BROWSABLE
 * category from the "url" query parameter. If a "browser" parameter names "package:class" and that
 * exported activity can take the intent, it is started directly. Otherwise startWithResolver uses
 * the system default handler, or the first matching activity when the system would show its
 * chooser. If that path throws, a plain startActivity is tried and its own failure is dropped.
 */
package com.qq.e.appwall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.appwall.util.AppwallIntents;
import com.qq.e.appwall.util.AppwallLog;

import java.util.List;

public final class WebsiteClickHandler implements UrlHandler {

  /**
   * Returns true only when an activity listed for the intent is exported and matches both the
   * package and class name exactly; flags 0 applies no default-only filter to the listing.
   */
  private static boolean isHandledBy(Intent intent, Context context, String packageName,
      String className) {
    List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
    if (infos == null) {
      return false;
    }
    for (ResolveInfo info : infos) {
      ActivityInfo activityInfo = info.activityInfo;
      if (activityInfo != null && activityInfo.exported
          && packageName.equals(activityInfo.packageName) && className.equals(activityInfo.name)) {
        return true;
      }
    }
    return false;
  }

  private static void startWithResolver(Intent intent, Context context) {
    try {
      PackageManager pm = context.getPackageManager();
      // The intent keeps this category for both lookups below and for the eventual launch.
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      String activityName = null;

      ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
      ActivityInfo activityInfo = info != null ? info.activityInfo : null;
      if (activityInfo != null) {
        activityName = activityInfo.name;
        AppwallLog.log("resolver:", activityName);
        // The chooser activity means no single default handler is set, so the code falls through
        // and picks the first listed match instead.
        if (!(activityName == null || activityName
            .equals("com.android.internal.app.ResolverActivity"))) {
          intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
          // setFlags replaces any existing flags with NEW_TASK, which Android requires when
          // starting an activity from a non-Activity context.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
          return;
        }
      }
      // no single default activity: take the first matching one
      ResolveInfo resolveInfo =
          pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).get(0);
      if (resolveInfo != null) {
        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName,
            resolveInfo.activityInfo.name));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      }
    } catch (Exception e) {
      // Last resort: launches the intent as built so far and lets the system choose; a failure
      // here is dropped.
      try {
        context.startActivity(intent);
      } catch (Exception e1) {
      }
    }
  }



  @Override
  public final void handle(Uri url, Context cxt, WebView webView) {
    String website = url.getQueryParameter("url");
    AppwallLog.log("click website", website);
    String browserPkg = url.getQueryParameter("browser");
    // open with custom browser, if any.

    if (AppwallIntents.isNotEmpty(website)) {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(website));
      intent.addCategory(Intent.CATEGORY_BROWSABLE);

      if (AppwallIntents.isNotEmpty(browserPkg)) {

        // For example "p.q:p.q.Main" gives package "p.q" and class "p.q.Main"; a value without ":"
        // makes allInfo[1] throw and falls to the resolver path.
        String allInfo[] = browserPkg.split(":");
        try {
          String packageName = allInfo[0];
          String className = allInfo[1];
          if (isHandledBy(intent, cxt, packageName, className)) {
            intent.setComponent(new ComponentName(packageName, className));
            cxt.startActivity(intent);
          } else {
            startWithResolver(intent, cxt);
          }
        } catch (Exception e) {
          startWithResolver(intent, cxt);
        }
      } else {
        startWithResolver(intent, cxt);
      }
    }
  }
}
