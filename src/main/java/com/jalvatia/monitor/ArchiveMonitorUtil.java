package com.jalvatia.monitor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Storage, archive and network helpers of the download monitor.
 */
public class ArchiveMonitorUtil {

	/**
	 * The folder for downloaded APKs on external storage, created when missing; null when there
	 * is no writable storage.
	 */
	public static String getDownloadDir() {
		// Only a mounted volume can be written, so read-only or removed storage gives null rather
		// than a folder that cannot hold files.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "jalvatia" + File.separator + "download");
		// An existing folder is kept as it is. When mkdirs fails with no folder there, for example
		// because a file of that name is in the way, the answer is null.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		return dir.getAbsolutePath();
	}

	/**
	 * True when the file exists and the package manager can read it as an APK.
	 */
	public static boolean isValidArchive(Context context, String path) {
		if (path == null || !new File(path).isFile()) {
			return false;
		}
		// Flags 0 because only a successful parse matters here; a damaged or partial download
		// gives null.
		return context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
	}

	/**
	 * Opens the system installer for the APK; newTask is needed when context is not an activity.
	 */
	public static void installArchive(Context context, String path, boolean newTask) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Only the language is compared, so any region of Chinese counts.
	 */
	public static boolean isChineseLocale() {
		return "zh".equals(Locale.getDefault().getLanguage());
	}

	/**
	 * True when at least the given number of bytes is free in the folder.
	 */
	public static boolean hasEnoughSpace(String dir, long bytes) {
		// A bytes value of 0 or less is always true.
		return new File(dir).getUsableSpace() >= bytes;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service, or no active network, gives false.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
