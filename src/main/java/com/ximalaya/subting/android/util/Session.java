package com.ximalaya.subting.android.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flags shared between screens for the life of the process.
 */
public class Session {
	/**
	 * Usable from any thread; null keys or values throw, so clear a flag with remove.
	 */
	private static final Map<String, Object> session = new ConcurrentHashMap<String, Object>();

	public static Map<String, Object> getSession() {
		return session;
	}
}
