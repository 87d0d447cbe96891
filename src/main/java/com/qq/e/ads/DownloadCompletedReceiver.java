/*
 * Reacts to a finished system download by looking it up in DownloadManager. On success it finds
 * the DownloadHandler record by the package name taken from the file's folder and starts the
 * install. It then sends the completion ping, marks the record finished, stops AdService once
 * every record is finished and posts a notification. On failure it finds the record by download
 * id, flags it for retry and posts an error notification. Any exception ends the handling
 * silently.
 */
package com.qq.e.ads;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.qq.e.util.SdkLog;
import com.qq.e.util.StringUtils;

public class DownloadCompletedReceiver extends BroadcastReceiver {

	/**
	 * Tapping the notification starts AdService with the file path and package name as extras. The
	 * record's notification id serves as both the PendingIntent request code and the notification
	 * id, so a later notice for the same download replaces the earlier one, and
	 * FLAG_UPDATE_CURRENT refreshes the extras.
	 */
	private static void showNotification(Context pContext, String pMessage,
			String pUrl, DownloadInfo pDownloadInfo) {
		Notification notification = new Notification(
				android.R.drawable.stat_sys_download_done, pMessage,
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_HIGH_PRIORITY;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		SdkLog.logInfo("in notify:", pUrl);

		Intent intent = new Intent();
		intent.putExtra("durl", pUrl);
		intent.putExtra("pkgname", pDownloadInfo.getPkgName());
		intent.setClass(pContext, AdService.class);
		PendingIntent contentIntent = PendingIntent.getService(pContext,
				pDownloadInfo.getNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(pContext, pMessage, pMessage,
				contentIntent);
		final NotificationManager mgrNotification = (NotificationManager) pContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mgrNotification.notify(pDownloadInfo.getNotificationId(), notification);
	}

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		try {
			// The lock is the receiver object, so it serialises only calls made on the same
			// instance.
			synchronized (this) {
				long id = pIntent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				SdkLog.logInfo("download_complete id", String.valueOf(id));
				SdkLog.logInfo("packagename:", pIntent.getPackage());

				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(id);
				Cursor c = ((DownloadManager) pContext
						.getSystemService(Context.DOWNLOAD_SERVICE))
						.query(query);
				// Only the first row is read; an empty result ends the handling.
				if (c.moveToFirst()) {
					String uri = c
							.getString(c
									.getColumnIndex(DownloadManager.COLUMN_URI));

					int status = c.getInt(c
							.getColumnIndex(DownloadManager.COLUMN_STATUS));
					if (status == DownloadManager.STATUS_SUCCESSFUL) {

						final String localPaths = c.getString(c
								.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						Intent installIntent = StringUtils
								.buildInstallIntent(localPaths);
						SdkLog.logInfo("local paths:", localPaths);

						// the download's parent folder carries the package name
						String pkgName = "";
						// For example, a local path ending /files/com.example.app/app.apk splits
						// so that the second-last part is com.example.app; a path with fewer than
						// two parts leaves the name empty.
						String[] paths = localPaths.split("/");
						if (paths != null && paths.length >= 2) {
							pkgName = paths[paths.length - 2];
						}
						DownloadInfo downloadInfo = DownloadHandler
								.findByPackage(pkgName);
						// A download without a matching record is ignored, so no install, ping or
						// notification happens.
						if (downloadInfo != null) {
							SdkLog.logInfo("downloadfailursl:", uri);
							if (installIntent != null) {
								pContext.startActivity(installIntent);
							}

							String endpingUrl = downloadInfo.getCompletePing();
							if (endpingUrl != null && !"".equals(endpingUrl)) {
								Thread t = new PingThread(endpingUrl);
								t.start();
							}
							DownloadHandler.markFinished(pkgName);
							// The service is stopped only after this record is marked, so the
							// check counts it as finished.
							if (DownloadHandler.allFinished()) {
								SdkLog.logSdk("stop service");
								pContext.stopService(new Intent(pContext,
										AdService.class));
							}

							showNotification(pContext, "点击安装", localPaths,
									downloadInfo);
						}
					} else {
						DownloadInfo info = DownloadHandler
								.findByDownloadId(id);
						final String dlErrPing = info.getErrorPing();
						// A pending retry lets the next download click for this package restart
						// AdService instead of being ignored.
						info.setRetryPending(true);
						SdkLog.logInfo("error", "fail to download:" + dlErrPing);
						new PingThread(dlErrPing).start(); // fail to download
						showNotification(pContext, "下载失败", info.getUrl(), info);
					}
				}
			}
		} catch (Exception pEx) {
		}
	}
}
