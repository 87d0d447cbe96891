/*
 * Handles start requests that either install an APK or download one for an ad. A "durl" extra that
 * is set and is not http or https is opened as an install target. Otherwise the DownloadInfo found
 * for "pkgname" drives a DownloadManager download into the public Downloads folder, stores the
 * download id, fires a click ping and gets a new notification id. One completion receiver is
 * registered on the first download and shared by later starts until onDestroy unregisters it, and
 * both sides lock on the service.
 */
package com.qq.e.ads;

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

import com.qq.e.util.SdkLog;
import com.qq.e.util.StringUtils;

public class AdService extends Service {

	private DownloadCompletedReceiver downloadReceiver;
	/**
	 * Static, so ids keep growing across service instances; the first id handed out is 1.
	 */
	private static int serviceIdCounter = 0;

	private synchronized int nextId() {
		return ++serviceIdCounter;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This uses the same lock as the registration in onStart, so a start cannot register while
		// destroy unregisters; nulling the field lets a later start register again.
		synchronized (this) {
			if (this.downloadReceiver != null) {
				getApplicationContext().unregisterReceiver(this.downloadReceiver);
			}
			this.downloadReceiver = null;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Any exception, including one from a null intent, ends the start silently.
		try {
			SdkLog.logInfo("start service", "a new service:" + startId);
			String packageName = intent.getStringExtra("pkgname");
			String url = intent.getStringExtra("durl");
			if ((url != null) && (!(url.startsWith("http://"))) && (!(url.startsWith("https://")))) {
				Intent oInt = StringUtils.buildInstallIntent(url);
				getApplicationContext().startActivity(oInt);
			} else {
				DownloadInfo info = DownloadHandler.findByPackage(packageName);
				// Without a tracked DownloadInfo for the package, nothing is downloaded.
				if (info == null)
					return;
				String location = url;
				if (location == null) {
					location = info.getUrl();
				}

				info.setFinished(false);
				info.setRetryPending(false);
				SdkLog.logInfo("durl:", location);
				String filename = "download.apk";
				if (packageName != null) {
					filename = packageName;
				}

				SdkLog.logInfo("title", filename);

				String dp = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

				SdkLog.logInfo("dp:", dp);
				String gdtPath = dp + "/gdtmdownload";
				File gdtDir = new File(gdtPath);
				// mkdir makes one level only, so the parent folder must exist before the package
				// folder below it is created.
				if (!(gdtDir.exists())) {
					gdtDir.mkdir();
				}

				File pkgDir = new File(gdtPath + "/" + packageName);
				if (!(pkgDir.exists())) {
					pkgDir.mkdir();
				}

				DownloadManager oDM = (DownloadManager) getApplicationContext().getSystemService(
						Context.DOWNLOAD_SERVICE);
				long downloadId = oDM.enqueue(new DownloadManager.Request(Uri
						.parse(location)).setAllowedNetworkTypes(
								DownloadManager.Request.NETWORK_MOBILE
								| DownloadManager.Request.NETWORK_WIFI)
						.setAllowedOverRoaming(true)
						.setDestinationInExternalPublicDir(
								Environment.DIRECTORY_DOWNLOADS,
								"/gdtmdownload/" + packageName + "/" + filename)
						.setTitle(filename));
				info.setDownloadId(Long.valueOf(downloadId));
				synchronized (this) {
					if (this.downloadReceiver == null) {
						this.downloadReceiver = new DownloadCompletedReceiver();
						getApplicationContext().registerReceiver(
								this.downloadReceiver,
								new IntentFilter(
										DownloadManager.ACTION_DOWNLOAD_COMPLETE));
					}
				}

				NotificationManager nm = (NotificationManager) getApplicationContext()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// The old id is read before nextId replaces it, so the previous notification for
				// this download can be cancelled.
				int notiId = info.getNotificationId();
				String clickPing = info.getClickPing();
				new PingThread(clickPing).start();
				nm.cancel(notiId);
				info.setNotificationId(nextId());
			}
		} catch (Exception e) {
		}
	}
}
