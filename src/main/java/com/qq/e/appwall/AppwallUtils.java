/*
 * Helpers for the app wall download flow: notification ids, the notification that restarts
 * AdService, the apk path on disk, apk inspection and installation, and package-name extraction
 * from a download path.
 */
package com.qq.e.appwall;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.qq.e.appwall.util.AppwallIntents;
import com.qq.e.appwall.util.AppwallLog;

public final class AppwallUtils {
	private static int lastId = 0;

	/**
	 * Synchronized counter starting at 1; its values serve both as notification ids and as
	 * PendingIntent request codes.
	 */
	protected static synchronized int nextId() {
		AppwallUtils.lastId++;
		return AppwallUtils.lastId;
	}

	@SuppressWarnings("deprecation")
	protected static Notification buildNotification(String title, Context c,
			String pkgName, String url) {
		String message = title;
		Notification n;
		n = new Notification(
				android.R.drawable.stat_sys_download_done, message,
				System.currentTimeMillis());
		n.flags = Notification.FLAG_HIGH_PRIORITY;
		n.defaults |= Notification.DEFAULT_SOUND;
		n.defaults |= Notification.DEFAULT_VIBRATE;
		AppwallLog.log("in notify:", url);
		final Intent ai = new Intent();
		ai.putExtra("durl", url);
		ai.putExtra("pkgname", pkgName);
		ai.setClass(c, AdService.class);
		// A fresh request code keeps each notification's PendingIntent distinct, so
		// FLAG_UPDATE_CURRENT does not overwrite the extras of another notification's intent.
		// Tapping starts AdService with durl and pkgname, and AdService then re-downloads or
		// installs.
		PendingIntent contentIntent = PendingIntent.getService(c, nextId(), ai,
				PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(c, title, message, contentIntent);
		return n;
	}

	// 父目录：sdcard/download
	protected static String getDownloadPath(String pkgname) {
		// Same location AdService gives the DownloadManager; e.g. com.foo gives
		// .../gdtmdownload/com.foo/com.foo.apk.
		return Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				.getAbsolutePath()
				+ "/gdtmdownload/"
				+ pkgname
				+ "/"
				+ getApkFileName(pkgname);
	}

	protected static String getApkVersionCode(String pkgname, PackageManager pm) {
		String path = AppwallUtils.getDownloadPath(pkgname);
		PackageInfo pi = pm.getPackageArchiveInfo(path,
				PackageManager.GET_ACTIVITIES);
		// Null when no parseable archive exists at that path.
		return pi != null ? ("" + pi.versionCode) : null;
	}

	protected static void registerPackageReceiver(Context c) {
		PackageAddedReceiver receiver = new PackageAddedReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		c.registerReceiver(receiver, filter);
	}

	protected static void installApk(String uri, Context c) {
		// The receiver is registered before the installer starts, so the package-added broadcast
		// sent after installation can reach it.
		AppwallUtils.registerPackageReceiver(c);
		Intent i = AppwallIntents.getInstallIntent(uri);
		if (i != null) {
			c.startActivity(i);
		}
	}

	protected static String getApkFileName(String pkgname) {
		// Any dot counts: com.foo gives com.foo.apk, while a dotless name gives download.apk.
		if (pkgname.lastIndexOf(".") != -1) {
			String apkName = pkgname + ".apk";
			return apkName;
		}
		return "download.apk";
	}

	protected static boolean isApkValid(String pkgname, PackageManager pm) {
		String path = AppwallUtils.getDownloadPath(pkgname);
		try {
			PackageInfo pi = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
			return pi != null;
		} catch (Exception e2) {
			return false;
		}
	}

	protected static String extractPackageName(String uri) {
		String packageName;
		String urls[] = uri.split("/");
		// Takes the second-to-last path segment, which is the per-package folder. For example,
		// .../gdtmdownload/com.foo/com.foo.apk gives com.foo, and a single segment gives null.
		if (urls != null && urls.length >= 2) {
			packageName = urls[urls.length - 2];
		} else {
			packageName = null;
		}
		return packageName;
	}

}
