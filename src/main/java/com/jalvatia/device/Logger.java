/*
 * Static wrappers over android.util.Log; each passes the message through String.valueOf, so null
 * logs as "null", and log writes at verbose level.
 */
package com.jalvatia.device;

import android.util.Log;

/**
 * Log output of the SDK.
 */
public class Logger {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}
}
