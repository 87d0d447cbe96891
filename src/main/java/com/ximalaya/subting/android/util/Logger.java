package com.ximalaya.subting.android.util;

import android.util.Log;

/**
 * Log output of the app, through android.util.Log.
 */
public class Logger {
	private static final String TAG = "subting";

	public static void log(String msg) {
		// String.valueOf lets a null message print as "null" instead of reaching Log as null.
		Log.d(TAG, String.valueOf(msg));
	}

	public static void log(Throwable e) {
		Log.w(TAG, String.valueOf(e), e);
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	/**
	 * The flag marks messages of the download and proxy code; they go to the same log.
	 */
	public static void log(String tag, String msg, boolean flag) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable e) {
		Log.w(tag, String.valueOf(msg), e);
	}

	/**
	 * Where the caller stands, e.g. " (DownLoadTools.java:234)".
	 */
	public static String getLineInfo() {
		StackTraceElement[] trace = new Throwable().getStackTrace();
		// Some runtimes may leave out stack frames; with fewer than two there is no caller to
		// report.
		if (trace.length < 2) {
			return "";
		}
		// Frame 0 is getLineInfo itself, so frame 1 is the method that called it.
		StackTraceElement caller = trace[1];
		return " (" + caller.getFileName() + ":" + caller.getLineNumber() + ")";
	}

	public static void throwRuntimeException(String msg) {
		throw new RuntimeException(msg);
	}
}
