/*
 * Download requests enter through onStartCommand or resumeDownloads and meet in start, which keeps
 * a URL in the running list until completeDownload removes it, so a URL in progress is not started
 * twice. completeDownload tries parallel ranges when a segmented download was asked for and a HEAD
 * request gave a length, and falls back to one whole GET otherwise or when a range fails. Each
 * range checkpoints its byte count in subConfig, and loadSegments reuses those rows later only
 * while they still match the file. The running list is shared across threads and only touched
 * under its own lock.
 */
package com.jalvatia.monitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.jalvatia.device.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Downloads APKs from ad links into ArchiveMonitorUtil.getDownloadDir(), in parallel segments when
 * the server serves ranges. Progress is kept in the "config" and "subConfig" tables so that
 * unfinished downloads resume (checked every minute, on the network type they last ran on). A
 * finished APK is reported (event 1) and handed to the installer; an installed package is
 * reported as event 2.
 */
public class ArchiveMonitorDownloadService extends Service {
	/**
	 * Only intents with this action start a download; they carry the URL in the "url" extra and
	 * may set the boolean "multithread" extra.
	 */
	static final String ACTION_DOWNLOAD = "org.jalvatia.download.action";
	private static final String TAG = "ArchiveMonitorDownloadService";
	private static final String CHANNEL_ID = "jalvatia_download";
	/** Number of parallel segments of a "multithread" download. */
	private static final int SEGMENTS = 3;
	/** Status values of the config and subConfig rows. */
	private static final int STATUS_WAITING = 0;
	private static final int STATUS_RUNNING = 1;
	/**
	 * resumeDownloads skips config rows with this status; a failed run resets the row to
	 * STATUS_WAITING.
	 */
	private static final int STATUS_DONE = 2;

	Context context;
	private Timer timer;
	/**
	 * URLs with a download in progress; guarded by synchronizing on the list itself because start
	 * and completeDownload run on different threads.
	 */
	private final ArrayList<String> running = new ArrayList<String>();
	private final ApkInstaller reporter = new ApkInstaller();

	/**
	 * ACTION_PACKAGE_ADDED receiver: passes the installed package name to a ServiceTaskRunnable on
	 * a new thread, since onReceive runs on the main thread.
	 */
	private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// The package name is the scheme-specific part of the package: URI; an intent without
			// data is ignored.
			if (intent.getData() != null) {
				new Thread(new ServiceTaskRunnable(ArchiveMonitorDownloadService.this, reporter,
						intent.getData().getSchemeSpecificPart())).start();
			}
		}
	};

	/** One byte range of a segmented download (a subConfig row). */
	private static final class Segment {
		int sid;
		/**
		 * start and end are inclusive byte offsets in the file; downloaded counts bytes written
		 * from start, so a resume continues at start + downloaded.
		 */
		long start;
		long end;
		long downloaded;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Downloads",
					NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a package: URI, so the filter needs this data scheme or it
		// matches none of them.
		filter.addDataScheme("package");
		registerReceiver(packageReceiver, filter);
		// Daemon timer: ServiceTimerTask first runs after 10 s, then every 60 s.
		timer = new Timer(true);
		timer.schedule(new ServiceTimerTask(this), 10 * 1000, 60 * 1000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, which is skipped
		// here.
		if (intent != null && ACTION_DOWNLOAD.equals(intent.getAction())) {
			String url = intent.getStringExtra("url");
			if (!TextUtils.isEmpty(url)) {
				// multithread asks for SEGMENTS ranges; 1 makes completeDownload skip the HEAD
				// request and download in one piece.
				start(url, intent.getBooleanExtra("multithread", false) ? SEGMENTS : 1);
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		unregisterReceiver(packageReceiver);
		super.onDestroy();
	}

	private void start(String url, int segments) {
		// Check and add under one lock, so two callers for the same URL cannot both start a
		// thread.
		synchronized (running) {
			if (running.contains(url)) {
				return;
			}
			running.add(url);
		}
		new Thread(new PriorityTaskRunnable(this, url, segments)).start();
	}

	/**
	 * Restarts the unfinished downloads of the config table that last ran on the current network
	 * type.
	 */
	void resumeDownloads() {
		ConfigRecord[] records = DatabaseHelper.getInstance(context).queryConfigs();
		if (records == null) {
			return;
		}
		int netType = currentNetType();
		for (ConfigRecord record : records) {
			if (record.getStatus() != STATUS_DONE && record.getLastNetType() == netType
					&& !TextUtils.isEmpty(record.getUrl())) {
				start(record.getUrl(), SEGMENTS);
			}
		}
	}

	/**
	 * Downloads the url (in the given number of segments when more than one), then reports and
	 * installs the APK. Runs on a worker thread; always ends with the "download_finished"
	 * broadcast.
	 */
	void completeDownload(String url, int segments) {
		// A null directory or an empty file name skips the download, but the URL is still released
		// and the finished broadcast still sent.
		String dir = ArchiveMonitorUtil.getDownloadDir();
		// Name from the URL path, percent-decoded: ".../get/my%20app.apk?x=1" gives "my app.apk";
		// the query is not part of it.
		String name = Uri.decode(Uri.parse(url).getLastPathSegment());
		boolean zh = ArchiveMonitorUtil.isChineseLocale();
		if (dir != null && !TextUtils.isEmpty(name)) {
			File file = new File(dir, name);
			String path = file.getAbsolutePath();
			// Same file, same id: later notifications replace the progress one, and the id is also
			// the PendingIntent request code.
			int notificationId = path.hashCode();
			saveConfig(url, dir, name);
			showNotification(notificationId, android.R.drawable.stat_sys_download, name, zh ? "正在下载..." : "Downloading...", null);
			// The length is only needed for ranges; -1 or 0 sends the download straight to
			// downloadWhole through the short-circuit below.
			long total = segments > 1 ? fetchLength(url) : -1;
			// downloadWhole runs only when no ranges were tried or a range failed, e.g. a server
			// that answers the Range request with 200.
			boolean done = (total > 0 && downloadSegments(url, file, total, segments)) || downloadWhole(url, file);
			ContentValues values = new ContentValues();
			// A file that downloaded fully but fails the archive check takes the else branch like
			// a failed download.
			if (done && ArchiveMonitorUtil.isValidArchive(context, path)) {
				values.put("status", STATUS_DONE);
				values.put("totalsize", file.length());
				DatabaseHelper.getInstance(context).update(DatabaseHelper.TABLE_CONFIG, values, "url=?", new String[] { url });
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				showNotification(notificationId, android.R.drawable.stat_sys_download_done, name,
						zh ? "下载完成，点击安装" : "Download complete, tap to install", install);
				reporter.reportApkScan(context, file, notificationId);
				ArchiveMonitorUtil.installArchive(context, path, true);
			} else {
				if (done) {
					// A complete file that is no APK: start over next time.
					file.delete();
					DatabaseHelper.getInstance(context).delete(DatabaseHelper.TABLE_SUB_CONFIG, "url=?", new String[] { url });
				}
				// Back to waiting, so a later resumeDownloads on the same network type retries it.
				values.put("status", STATUS_WAITING);
				DatabaseHelper.getInstance(context).update(DatabaseHelper.TABLE_CONFIG, values, "url=?", new String[] { url });
				showNotification(notificationId, android.R.drawable.stat_notify_error, name, zh ? "下载失败" : "Download failed", null);
			}
		}
		// Released only after the row is updated, so a new start for this URL cannot overlap this
		// run.
		synchronized (running) {
			running.remove(url);
		}
		Intent finished = new Intent("download_finished");
		finished.setPackage(getPackageName());
		finished.putExtra("url", url);
		sendBroadcast(finished);
	}

	/**
	 * Inserts or updates the config row of the url as running on the current network type.
	 */
	private void saveConfig(String url, String dir, String name) {
		// The first run of a URL inserts a row with its file name and directory; later runs only
		// update status and network type.
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		ContentValues values = new ContentValues();
		values.put("status", STATUS_RUNNING);
		values.put("lastnettype", currentNetType());
		Cursor cursor = db.query(DatabaseHelper.TABLE_CONFIG, new String[] { "_id" }, "url=?", new String[] { url },
				null, null, null);
		int count = cursor != null ? cursor.getCount() : 0;
		if (cursor != null) {
			cursor.close();
		}
		if (count == 0) {
			values.put("filename", name);
			values.put("filepath", dir);
			values.put("url", url);
			db.insert(DatabaseHelper.TABLE_CONFIG, null, values);
		} else {
			db.update(DatabaseHelper.TABLE_CONFIG, values, "url=?", new String[] { url });
		}
	}

	/**
	 * ConnectivityManager type of the connected network (TYPE_MOBILE 0, TYPE_WIFI 1), or -1 with
	 * no connection.
	 */
	private int currentNetType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected() ? info.getType() : -1;
	}

	@SuppressWarnings("deprecation")
	private void showNotification(int id, int icon, String title, String text, Intent target) {
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(icon).setContentTitle(title)
				.setContentText(text).setAutoCancel(true);
		if (Build.VERSION.SDK_INT >= 26) {
			builder.setChannelId(CHANNEL_ID);
		}
		if (target != null) {
			// An activity started from a PendingIntent outside an activity needs
			// FLAG_ACTIVITY_NEW_TASK.
			target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_UPDATE_CURRENT replaces the intent of an earlier PendingIntent with the same
			// request code; FLAG_IMMUTABLE is available from API 23.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
			builder.setContentIntent(PendingIntent.getActivity(context, id, target, flags));
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, builder.build());
	}

	private HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		return conn;
	}

	/**
	 * Content length from a HEAD request, -1 when unknown.
	 */
	private long fetchLength(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url, "HEAD");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// A missing Content-Length makes parseLong throw, which the catch turns into -1.
				return Long.parseLong(conn.getHeaderField("Content-Length"));
			}
		} catch (Exception e) {
			Logger.log(TAG, "length of " + url + " unknown: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return -1;
	}

	/**
	 * Downloads the whole file in one request, replacing what is there.
	 */
	private boolean downloadWhole(String url, File file) {
		HttpURLConnection conn = null;
		try {
			conn = open(url, "GET");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// -1 when the server sends no length or it exceeds the int range.
			long length = conn.getContentLength();
			long written = 0;
			InputStream in = conn.getInputStream();
			// Truncates any earlier content, including bytes left by a failed segmented attempt.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					written += n;
				}
			} finally {
				out.close();
				in.close();
			}
			// An unknown length accepts whatever was read; with Content-Length 1000 and 600 bytes
			// read, the result is false.
			return length < 0 || written == length;
		} catch (IOException e) {
			Logger.log(TAG, "download of " + url + " failed: " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Downloads the file in parallel byte ranges, continuing the ranges saved in subConfig. False
	 * when a range failed or the server does not serve ranges; the saved progress is kept.
	 */
	private boolean downloadSegments(final String url, final File file, long total, int count) {
		final Segment[] segments = loadSegments(url, file, total, count);
		try {
			// Pre-sizing the file lets each thread seek to its own range, and gives the length
			// that loadSegments checks on a later run.
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				raf.setLength(total);
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			Logger.log(TAG, "cannot create " + file + ": " + e);
			return false;
		}
		// Each thread writes only its own slot; join makes the value visible to this thread.
		final boolean[] ok = new boolean[segments.length];
		Thread[] threads = new Thread[segments.length];
		for (int i = 0; i < segments.length; i++) {
			final int index = i;
			threads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					ok[index] = downloadSegment(url, file, segments[index]);
				}
			});
			threads[i].start();
		}
		boolean all = true;
		for (int i = 0; i < threads.length; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns without waiting for the remaining
				// threads.
				Thread.currentThread().interrupt();
				return false;
			}
			all &= ok[i];
		}
		// On failure the subConfig rows stay, so the next segmented run continues from them.
		if (all) {
			DatabaseHelper.getInstance(context).delete(DatabaseHelper.TABLE_SUB_CONFIG, "url=?", new String[] { url });
		}
		return all;
	}

	/**
	 * The saved ranges of the url when they fit the file, otherwise new ranges (saved).
	 */
	private Segment[] loadSegments(String url, File file, long total, int count) {
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		ArrayList<Segment> saved = new ArrayList<Segment>();
		Cursor cursor = db.query(DatabaseHelper.TABLE_SUB_CONFIG, new String[] { "sid", "start", "end", "downloaded" },
				"url=?", new String[] { url }, null, null, "sid ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Segment segment = new Segment();
				segment.sid = cursor.getInt(0);
				segment.start = cursor.getLong(1);
				segment.end = cursor.getLong(2);
				segment.downloaded = cursor.getLong(3);
				saved.add(segment);
			}
			cursor.close();
		}
		// Reuse needs saved rows, a file still of full size and a last range ending at total - 1,
		// e.g. 2999999 for total 3000000.
		if (!saved.isEmpty() && file.length() == total && saved.get(saved.size() - 1).end == total - 1) {
			return saved.toArray(new Segment[saved.size()]);
		}
		db.delete(DatabaseHelper.TABLE_SUB_CONFIG, "url=?", new String[] { url });
		Segment[] segments = new Segment[count];
		// Equal slices with the remainder in the last: total 10, count 3 gives size 3 and ranges
		// 0-2, 3-5, 6-9.
		long size = total / count;
		for (int i = 0; i < count; i++) {
			Segment segment = new Segment();
			segment.sid = i;
			segment.start = i * size;
			segment.end = i == count - 1 ? total - 1 : (i + 1) * size - 1;
			segments[i] = segment;
			ContentValues values = new ContentValues();
			values.put("filename", file.getName());
			values.put("filepath", file.getParent());
			values.put("url", url);
			values.put("target", file.getAbsolutePath());
			values.put("sid", segment.sid);
			values.put("start", segment.start);
			values.put("end", segment.end);
			values.put("downloaded", 0);
			values.put("status", STATUS_WAITING);
			values.put("lastnettype", currentNetType());
			db.insert(DatabaseHelper.TABLE_SUB_CONFIG, null, values);
		}
		return segments;
	}

	private boolean downloadSegment(String url, File file, Segment segment) {
		// Resume point: start 3 with 2 bytes downloaded continues at 5; past end means the range
		// was already finished.
		long position = segment.start + segment.downloaded;
		if (position > segment.end) {
			return true;
		}
		HttpURLConnection conn = null;
		try {
			conn = open(url, "GET");
			conn.setRequestProperty("Range", "bytes=" + position + "-" + segment.end);
			// Only 206 counts; a 200 would mean the server ignored the Range header and sends the
			// whole file.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				return false;
			}
			InputStream in = conn.getInputStream();
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			long saved = position;
			try {
				raf.seek(position);
				byte[] buffer = new byte[8192];
				int n;
				// Each read is capped at the bytes left in the range, e.g. 100 when position is
				// end - 99, so no write reaches the next segment.
				while (position <= segment.end
						&& (n = in.read(buffer, 0, (int) Math.min(buffer.length, segment.end - position + 1))) != -1) {
					raf.write(buffer, 0, n);
					position += n;
					// Checkpoint every 64 KiB; downloaded is stored relative to start, matching
					// how position is rebuilt on resume.
					if (position - saved >= 64 * 1024) {
						saveSegment(url, segment.sid, position - segment.start, STATUS_RUNNING);
						saved = position;
					}
				}
			} finally {
				raf.close();
				in.close();
			}
			// A stream that ends before end leaves the range marked running, to be resumed later.
			boolean complete = position > segment.end;
			saveSegment(url, segment.sid, position - segment.start, complete ? STATUS_DONE : STATUS_RUNNING);
			return complete;
		} catch (IOException e) {
			Logger.log(TAG, "segment " + segment.sid + " of " + url + " failed: " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void saveSegment(String url, int sid, long downloaded, int status) {
		ContentValues values = new ContentValues();
		values.put("downloaded", downloaded);
		values.put("status", status);
		DatabaseHelper.getInstance(context).update(DatabaseHelper.TABLE_SUB_CONFIG, values, "url=? AND sid=?",
				new String[] { url, String.valueOf(sid) });
	}
}
