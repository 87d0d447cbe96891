/*
 * Installs an already downloaded archive for the package the page names. It looks under a
 * per-package folder in the public Downloads directory, or in a version subfolder when the page
 * gives a version and that subfolder exists. With forceInstall the archive is installed without
 * checks; otherwise a version mismatch is reported to the page instead.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import com.qq.e.appwall.util.AppwallLog;

import java.io.File;

public final class InstallHandler implements UrlHandler {

  private boolean forceInstall;

  protected InstallHandler(boolean force){
    this.forceInstall=force;
  }
  
  @Override
  public void handle(Uri url, Context context, WebView webView) {
    try {
      String pkg = url.getQueryParameter("pkgname");
      String ver = url.getQueryParameter("version");
      AppwallLog.log("pkg:", pkg);
      if(pkg==null||"".equals(pkg)){
        return;
      }
      String basePath =
          Environment
              .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
              .getAbsolutePath() + "" + pkg + "/";
      File baseDir = new File(basePath);
      if (baseDir.exists()) {
        if (ver != null && !"".equals(ver)) {
          basePath += (ver + "/");
        }
        // Falls back to the package folder, e.g. version 3 with no 3/ subfolder uses the package
        // folder itself.
        File verDir = new File(basePath);
        if (!verDir.exists()) {
          verDir = baseDir;
        }
        String fileName = AppwallUtils.getApkFileName(pkg);

        File f = new File(verDir.getAbsolutePath() + "/" + fileName);
        if (f.exists()) {
          basePath = f.getAbsolutePath();
          PackageInfo apkInfo =
              context.getPackageManager().getPackageArchiveInfo(basePath,
                  PackageManager.GET_ACTIVITIES);
          if(this.forceInstall){
            AppwallUtils.installApk(basePath, context);
          }
          else if (apkInfo.packageName.equals(pkg)) {
            // Compares versionCode as text, so a versionCode of 12 matches only the string "12".
            if (ver != null && !ver.equals("") && !((apkInfo.versionCode + "").equals(ver))) {
              webView.loadUrl("javascript:GDTMOB.installstatus(false);");
            } else {
              AppwallUtils.installApk(basePath, context);
            }
          } else if (apkInfo != null) {
            AppwallUtils.installApk(basePath, context);
          }
        }
      }
    } catch (Exception e) {
      // Any exception, including one from an archive that cannot be parsed, is reported to the
      // page as installstatus(false).
      webView.loadUrl("javascript:GDTMOB.installstatus(false);");
    }
  }
}
