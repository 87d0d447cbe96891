/*
 * Starts or restarts an app download when started with pkgname and durl extras. Local paths go
 * straight to the installer. Web urls are queued in the system DownloadManager, and the download
 * id is stored on the package's DownloadRecord. A DownloadCompletedReceiver, registered at most
 * once per service instance, then picks up the result.
 */
package com.qq.e.appwall;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;

import com.qq.e.appwall.util.AppwallIntents;
import com.qq.e.appwall.util.AppwallLog;

public class AdService extends Service {
	private DownloadCompletedReceiver receiver;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service works through start requests such as the
		// notification intents built by AppwallUtils.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Shares its lock with the registration in onStart; clearing the field lets a later start
		// register a fresh receiver.
		synchronized (this) {
			if (this.receiver != null) {
				this.getApplicationContext().unregisterReceiver(this.receiver);
			}
			this.receiver = null;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onStart(Intent intent, int startId) {
		try {
			AppwallLog.log("start service", "a new service:" + startId);
			String pkgname = intent.getStringExtra("pkgname");
			String durl = intent.getStringExtra("durl");
			if (durl != null && !durl.startsWith("http://")
					&& !durl.startsWith("https://")) {
				//直接下载了
				Intent i = AppwallIntents.getInstallIntent(durl);
				this.getApplicationContext().startActivity(i);
			} else {
				DownloadRecord dr = DownloadRegistry.findByPackage(pkgname);
				// Without a record for the package nothing is downloaded.
				if (dr == null) {
					//downloadrecord is null
				} else {
					// A null durl falls back to the url saved on the record.
					if (durl == null) {
						durl = dr.getDownloadUrl();
					}
					// Clearing handled lets DownloadCompletedReceiver process this record's next
					// completion, since it skips records already marked handled.
					dr.setHandled(false);
					dr.setFailed(false);
					AppwallLog.log("durl:", durl);
					String title = AppwallUtils.getApkFileName(pkgname);
					AppwallLog.log("title", title);
					DownloadManager dm = (DownloadManager) this
							.getApplicationContext().getSystemService(
									Context.DOWNLOAD_SERVICE);
					String dp = Environment
							.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_DOWNLOADS)
							.getAbsolutePath();
					AppwallLog.log("dp:", dp);
					String gdtPath = dp + "/gdtmdownload";
					File gdtDir = new File(gdtPath);
					// The gdtmdownload folder must exist before the per-package folder, because
					// mkdir creates one level only. The resulting path matches
					// AppwallUtils.getDownloadPath.
					if (!gdtDir.exists()) {
						gdtDir.mkdir();
					}
					File pkgDir = new File(gdtPath + "/" + pkgname);
					if (!pkgDir.exists()) {
						pkgDir.mkdir();
					}

					DownloadManager.Request request = new DownloadManager.Request(
							Uri.parse(durl))
							.setAllowedNetworkTypes(
									DownloadManager.Request.NETWORK_MOBILE
									| DownloadManager.Request.NETWORK_WIFI)
							.setAllowedOverRoaming(true)
							.setDestinationInExternalPublicDir(
									Environment.DIRECTORY_DOWNLOADS,
									"/gdtmdownload/" + pkgname + "/"
									+ title).setTitle(pkgname);
					// The id links the completion broadcast back to this record through
					// DownloadRegistry.findByDownloadId.
					Long downloadId = dm.enqueue(request);
					dr.setDownloadId(downloadId);
					synchronized (AdService.this) {
						if (this.receiver == null) {
							this.receiver = new DownloadCompletedReceiver();
							this.getApplicationContext().registerReceiver(
									receiver,
									new IntentFilter(
											DownloadManager.ACTION_DOWNLOAD_COMPLETE));
						}
					}
					NotificationManager nm = (NotificationManager) this
							.getApplicationContext().getSystemService(
									NOTIFICATION_SERVICE);
					// The record's previous notification, such as a failure notice, is cancelled,
					// and the record gets a fresh id from AppwallUtils.nextId for its next notice.
					int id = dr.getNotificationId();
					String url = dr.getStartReportUrl();
					new ReportThread(url).start();
					nm.cancel(id);
					dr.setNotificationId(AppwallUtils.nextId());
				}
			}

		} catch (Exception e) {
		}

	}

}
