package com.jalvatia.util;

/**
 * Same output as com.jalvatia.device.Logger.log.
 */
public class Logger {

	public static void log(String tag, String msg) {
		// Tag and message pass through unchanged.
		com.jalvatia.device.Logger.log(tag, msg);
	}
}
