/*
 * Finishes a DownloadManager download started by AdService by mapping the broadcast's download id
 * to a DownloadRecord. On success it notifies the wall page and removes the record. It then
 * launches the installer, reports success and shows a tap-to-install notice, stopping AdService
 * once no records remain. Any other status reports failure and shows a retry notice.
 */
package com.qq.e.appwall;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.qq.e.appwall.util.AppwallIntents;
import com.qq.e.appwall.util.AppwallLog;

public class DownloadCompletedReceiver extends BroadcastReceiver {

	private static void showNotification(Context c, String message, String url,
			DownloadRecord dr) {

		Notification n = AppwallUtils.buildNotification(message, c,
				dr.getPackageName(), url);
		AppwallLog.log("in notify:", url);
		NotificationManager nm = (NotificationManager) c
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts under the record's notification id, the one AdService cancels before a retry.
		nm.notify(dr.getNotificationId(), n);
	}

	/**
	 * Marks the record failed, sends status 3 to the page and reports the failure. Tapping "下载失败"
	 * (download failed) restarts AdService with the web url, which queues the download again.
	 */
	private static void handleFailure(DownloadRecord dr, Context c) {
		GdtAppwall.notifyStatusThree(dr.getPackageName());
		String url = dr.getFailReportUrl();
		dr.setFailed(true);
		AppwallLog.log("error", "fail to download:" + url);
		new ReportThread(url).start();
		showNotification(c, "下载失败", dr.getDownloadUrl(), dr);
	}

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context c, Intent intent) {
		try

		{
			synchronized (this) {
				boolean error = true;
				// A broadcast without the extra gives id 0.
				Long did = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				AppwallLog.log("download_complete id", String.valueOf(did));
				AppwallLog.log("packagename:", intent.getPackage());
				String packageName;

				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(did);
				DownloadManager dm = (DownloadManager) c
						.getSystemService(Context.DOWNLOAD_SERVICE);
				Cursor cursor = dm.query(query);
				DownloadRecord dr = DownloadRegistry.findByDownloadId(did);
				// The handled flag lets each record's completion be processed once; AdService
				// clears it when it starts a new download.
				if (!dr.isHandled()) {
					dr.markHandled();
				}else{
					return;
				}
				if (cursor.moveToFirst()) {
					String originalUri = cursor.getString(cursor
							.getColumnIndex(DownloadManager.COLUMN_URI));
					int status = cursor.getInt(cursor
							.getColumnIndex(DownloadManager.COLUMN_STATUS));
					switch (status) {
					case DownloadManager.STATUS_SUCCESSFUL: {
						// download sucess
						String uri = cursor.getString(cursor
								.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						// for apk only
						Intent i = AppwallIntents
								.getInstallIntent(uri);
						packageName = AppwallIntents
								.getPackageFromApk(c, uri);// 可能是空
						if (packageName != null) {
							error = false;
						}
						// The record is found by the package read from the apk, or else by the
						// folder name that AppwallUtils.extractPackageName takes from the local
						// path.
						dr = DownloadRegistry.findByPackage(packageName);
						if (dr == null) {
							if (packageName == null
									|| packageName.equals("")) {
								packageName = AppwallUtils
										.extractPackageName(uri);
							}
							dr = DownloadRegistry.findByPackage(packageName);
						}
						GdtAppwall.notifyStatusOne(packageName);
						DownloadRegistry.remove(packageName);
						// Treated as a failure only when the apk could not be read and neither
						// name matched a record.
						if (error && dr == null) {// 如果报错
							handleFailure(DownloadRegistry.findByDownloadId(did), c);
						} else {
							if (dr == null) {// the APK names a package without a record: this download's own record
								dr = DownloadRegistry.findByDownloadId(did);
								DownloadRegistry.remove(dr.getPackageName());
							}

							AppwallLog.log("downloadsuccess:",
									originalUri);
							if (i != null) {
								AppwallUtils.installApk(uri,
										c);
							}
							String reportUrl = dr.getSuccessReportUrl();
							if (reportUrl != null
									&& !"".equals(reportUrl)) {
								new ReportThread(reportUrl)
										.start();
							}
							// Tapping "点击安装" (tap to install) passes the local uri to AdService,
							// which sees no http prefix and launches the installer directly.
							showNotification(c, "点击安装", uri, dr);
							// The service stops once the last pending record is removed.
							if (DownloadRegistry.isEmpty()) {
								AppwallLog.info("stop service");
								Intent ai = new Intent(c,
										AdService.class);
								c.stopService(ai);
							}
						}
						break;
					}
					default:
						dr = DownloadRegistry.findByDownloadId(did);
						handleFailure(dr, c);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
