package com.ximalaya.subting.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.constants.ApnConstants;
import com.ximalaya.subting.android.model.check_version.MsgCarry;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;
import com.ximalaya.subting.android.util.Utilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads an APK (extras "apk_name" and "download_url") into UPDATE_DIR/<apk_name>.apk, one at a
 * time. Unless isDownloadBg is set it shows the progress and opens the installer at the end. The
 * main app's APK ("ting_new") sets the preference hasDownTingNew when it is complete.
 */
public class UpdateService extends Service {
	/** A download is running. */
	public static volatile boolean isDowning = false;
	/** The running download is silent: no progress shown and no installer at the end. */
	public static volatile boolean isDownloadBg = false;
	/** apk_name of the running download. */
	public static volatile String apk_name;

	/**
	 * Only a finished download with this apk_name records hasDownTingNew.
	 */
	private static final String MAIN_APP_APK = "ting_new";
	/**
	 * One fixed id, so each progress update replaces the same notification and the cancel in
	 * download removes it.
	 */
	private static final int NOTIFY_ID = 6;

	private NotificationManager notificationManager;
	private Handler progressHandler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Bound to the main looper, so progress sent from the download thread and the failure
		// toast posted here both run on the main thread.
		progressHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == ApnConstants.UPGRADE_PERCENT && !isDownloadBg) {
					showProgress(((MsgCarry) msg.obj).getPercent());
				}
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without an intent there is nothing to download.
		if (intent == null) {
			return START_NOT_STICKY;
		}
		final String name = intent.getStringExtra("apk_name");
		final String url = intent.getStringExtra("download_url");
		// onStartCommand runs on the main thread, so this check and the set below are never
		// interleaved with another start.
		if (isDowning) {
			// One download at a time; this request is dropped.
			Toast.makeText(this, "正在下载，请稍候", Toast.LENGTH_SHORT).show();
			return START_NOT_STICKY;
		}
		if (Utilities.isBlank(name) || Utilities.isBlank(url)) {
			// Stops only if no later start has arrived meanwhile.
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// Set before the thread starts, so a request arriving while it starts up is refused.
		isDowning = true;
		apk_name = name;
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(name, url);
			}
		}, "UpdateService").start();
		// Not restarted if the process is killed; the download is simply lost.
		return START_NOT_STICKY;
	}

	private void download(String name, String url) {
		File file = null;
		boolean done = false;
		try {
			file = UpgradeFileUtil.createFile(name);
			downloadFile(progressHandler, url, file.getPath());
			done = true;
		} catch (Exception e) {
			Logger.log(e);
			// A partial file is deleted so an incomplete APK is never offered for install.
			if (file != null) {
				file.delete();
			}
		}
		// Removed before the installer opens or the failure toast shows.
		notificationManager.cancel(NOTIFY_ID);
		if (done && MAIN_APP_APK.equals(name)) {
			SharedPreferencesUtil.getInstance(this).saveBoolean("hasDownTingNew", true);
		}
		if (!isDownloadBg) {
			if (done) {
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(install);
			} else {
				progressHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		// isDownloadBg is cleared before isDowning, so a download accepted after this point starts
		// with the flag cleared.
		isDownloadBg = false;
		isDowning = false;
		// Stops the service whatever starts came in, since starts during the download were
		// refused.
		stopSelf();
	}

	private void showProgress(int percent) {
		// Rebuilt for each percentage; ongoing so the user cannot swipe it away while the download
		// runs.
		Notification.Builder builder = ToolUtil.newNotificationBuilder(this, notificationManager);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(apk_name)
				.setContentText("正在下载 " + percent + "%")
				.setProgress(100, percent, false)
				.setOngoing(true);
		notificationManager.notify(NOTIFY_ID, builder.build());
	}

	/**
	 * Downloads url into filePath on the calling thread. While it reads, handler gets
	 * UPGRADE_PERCENT with a MsgCarry of the percentage each time it grows; 100 comes once the file
	 * is complete and closed. Throws on any failure, including an answer other than 200 or a short
	 * body.
	 */
	public static void downloadFile(Handler handler, String url, String filePath) throws Exception {
		HttpGet get = new HttpGet(url);
		HttpResponse response = MyApplication.getInstance().getHttpClient().execute(get);
		HttpEntity entity = response.getEntity();
		int code = response.getStatusLine().getStatusCode();
		// The entity is consumed before throwing so the shared client's connection is released.
		if (code != HttpStatus.SC_OK || entity == null) {
			EntityUtils.consume(entity);
			throw new IOException("GET " + url + ": " + code);
		}
		// -1 when the server gives no length; then no percentages come until the final 100, and
		// the short-body check is skipped.
		long total = entity.getContentLength();
		long read = 0;
		int lastPercent = -1;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = entity.getContent();
			out = new FileOutputStream(filePath);
			byte[] buf = new byte[8 * 1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				read += n;
				if (total > 0) {
					// Example: 3,000,000 of 12,000,000 bytes read gives 25; the long product
					// cannot overflow for real file sizes.
					int percent = (int) (read * 100 / total);
					// Sent only when it changes and stays below 100, so at most 100 messages, and
					// 100 comes only after the checks below.
					if (percent != lastPercent && percent < 100) {
						lastPercent = percent;
						sendPercent(handler, url, percent);
					}
				}
			}
		} catch (Exception e) {
			// Aborting drops the connection instead of draining the rest of the body.
			get.abort();
			throw e;
		} finally {
			if (out != null) {
				// A failure closing the output is not swallowed, since the file may then be
				// incomplete on disk.
				out.close();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// Catches a body that ended before the announced length.
		if (total > 0 && read != total) {
			throw new IOException("GET " + url + ": " + read + " of " + total + " bytes");
		}
		sendPercent(handler, url, 100);
	}

	private static void sendPercent(Handler handler, String url, int percent) {
		// A null handler just gets no progress.
		if (handler != null) {
			handler.obtainMessage(ApnConstants.UPGRADE_PERCENT, new MsgCarry(null, url, percent)).sendToTarget();
		}
	}
}
