/*
 * Handles the page's download request for a package. Unless detection is switched off, it first
 * looks for an already downloaded archive: a valid one goes straight to install with a
 * notification, and an unreadable one is deleted. Otherwise it keeps one DownloadRecord per
 * package in a static map shared by all instances and the static lookups. It then starts the
 * download through AdService, or, on API levels below 9, through an activity resolved for the
 * click URL.
 */
package com.qq.e.appwall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.appwall.util.AppwallIntents;
import com.qq.e.appwall.util.AppwallLog;
import com.qq.e.appwall.util.DeviceInfo;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 注册到网页并且负责下载工作
 */
public final class DownloadRegistry implements UrlHandler {

  // List of download records
  private static Map<String, DownloadRecord> downloadTasks =
      Collections.synchronizedMap(new HashMap<String, DownloadRecord>());

  // 为 true 时跳过本地已下载安装包的检测
  private boolean noDetectDownload;

  /**
   * Set on each handle call so downloadWithSystemService can start the service.
   */
  private Context context;

  public DownloadRegistry(String noDetect) {
    // Only the exact string "1" turns detection off; null or any other value keeps it on.
    if (null != noDetect && "1".equals(noDetect))
      this.noDetectDownload = true;
  }

  /**
   * Linear scan over the records comparing numeric ids; returns null when none matches.
   */
  public static DownloadRecord findByDownloadId(Long id) {
    for (DownloadRecord record : downloadTasks.values())
      if (record.getId().longValue() == id.longValue())
        return record;
    return null;
  }

  public static DownloadRecord findByPackage(String key) {
    return downloadTasks.get(key);
  }

  public static void remove(String key) {
    downloadTasks.remove(key);
  }

  public static boolean isEmpty() {
    return downloadTasks.isEmpty();
  }

  /**
   * Also true when the map is empty.
   */
  public static boolean allTasksFinished() {

    for (DownloadRecord record : downloadTasks.values()) {
      if (!record.isDone()) {
        return false;
      }
    }
    return true;
  }

  public static void startTask(String key) {

    DownloadRecord record = downloadTasks.get(key);
    record.begin(true);
  }

  private void downloadWithSystemService(String pkg) {
    try {
      AppwallLog.logSdk("download with sys");
      Intent serviceIntent = new Intent();
      serviceIntent.putExtra("pkgname", pkg);
      serviceIntent.setClass(this.context, AdService.class);
      this.context.startService(serviceIntent);
    } catch (Exception e) {
    }
  }

  @Override
  public void handle(Uri url, Context context, WebView webView) {
    String clickUrl = url.getQueryParameter("url");
    String pkgname = url.getQueryParameter("pkgname");

    if (pkgname == null || pkgname.equals("")) {
      return;
    }

    this.context = context;

    // Spaces are stripped so the map key and file path agree, e.g. "com.a b" becomes "com.ab".
    String pkg = pkgname.replace(" ", "");

    if (!noDetectDownload) {
      // 判断用户是否曾经下载过该软件包
      PackageManager pm = context.getPackageManager();

      // A complete archive already on disk is installed directly, and the handler returns without
      // touching the task map; any failure on that path also just returns.
      if (AppwallUtils.isApkValid(pkg, pm)) {
        // 已有软件的下载成功的回调
        GdtAppwall.notifyStatusOne(pkg);
        try {
          AppwallUtils.registerPackageReceiver(context);
          AppwallUtils.buildNotification("", context, pkg,
              AppwallUtils.getDownloadPath(pkg));
          // 启动安装
          Intent intent = AppwallIntents.buildInstallIntent(AppwallUtils
              .getDownloadPath(pkg));
          context.startActivity(intent);
          return;
        } catch (Exception e) {
          return;
        }
      } else {
        try {
          String downloadPath = AppwallUtils.getDownloadPath(pkg);

          // 首先在单机缓存寻找
          File file = new File(downloadPath);
          if (file.exists()) {
            PackageInfo pInfo =
                context.getPackageManager().getPackageArchiveInfo(downloadPath,
                    PackageManager.GET_ACTIVITIES);
            // An existing file the package manager cannot parse is reported and deleted, so the
            // download below starts over.
            if (pInfo == null) {
              // 文件是脏文件
              GdtAppwall.notifyStatusFour(pkg);
              file.delete();
            }

          }
        } catch (Exception e) {

        }
      }

    }

    AppwallLog.log("click appdownload", clickUrl);

    // 下载前检测该软件包的下载状态
    DownloadRecord task = downloadTasks.get(pkg);

    // A finished record counts as no record, so the package can be downloaded again.
    boolean noRecords = null == task || task.isDone();

    // A running task is handed to the service again only when its record reports it installable;
    // otherwise the click does nothing.
    if (!noRecords) {
      // 任务未完成时，按状态交给系统服务下载
      if (downloadTasks.get(pkg).isInstallable()) {
        downloadWithSystemService(pkg);
      }

    } else {
      // 没有找到，就新建的初始化记录
      AppwallLog.logSdk("download pkgname:" + pkg);

      // A finished record stays in the map and is reused rather than replaced.
      if (!downloadTasks.containsKey(pkg)) {
        downloadTasks.put(pkg, new DownloadRecord(this, url));
      }

      if (DeviceInfo.sdkVersion >= 9) {
        this.downloadWithSystemService(pkg);
      } else {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(clickUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ResolveInfo resolveinfo =
            context.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // The dlping report is sent only when some activity can open the click URL.
        if (resolveinfo != null && resolveinfo.activityInfo != null) {
          ActivityInfo activityInfo = resolveinfo.activityInfo;

          ReportThread thread = new ReportThread(url.getQueryParameter("dlping"));
          thread.start();

          String activityName = activityInfo.name;
          AppwallLog.log("resolver:", activityName);
          // ResolverActivity is the system chooser shown when several apps match; in that case
          // nothing is launched, otherwise the matched activity is started explicitly.
          if (activityName != null && !activityName.equals("com.android.internal.app.ResolverActivity")) {
            intent.setComponent(new ComponentName(activityInfo.packageName,
                activityInfo.name));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
          }

        }
      }
    }
  }
}
