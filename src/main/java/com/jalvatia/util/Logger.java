package com.jalvatia.util;

import com.jalvatia.device.Logger2;

/**
 * Same output as Logger2.log.
 */
public class Logger {

	public static void log(String tag, String msg) {
		Logger2.log(tag, msg);
	}
}
