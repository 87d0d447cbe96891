/*
 * Holds a static log switch and small URL helpers. A level above zero enables Android info logging
 * and adds a random cache-busting value to built queries.
 */
package com.qq.e.appwall.util;

import android.util.Log;

public final class AppwallLog {

	public static int level = 1;
	public static boolean debugEnabled = false;
	public static String getBaseUrl(){
		String path = "http://cdn.example/appwall/sdk/";
		return path;
	}

	/**
	 * With level 1 and ver "2" the result is like "?_=0.42...&ver=2"; with level 0 and an empty
	 * ver it is "?_=1".
	 */
	public static String buildQuery(String ver) {
		String root = "?_=1";
		if (level > 0) {
			root = "?_=" + Math.random();
		}
		if (ver != null && ver.length() != 0) {
			root += "&ver=" + ver;
		}
		return root;
	}


  public static void log(String key, String message) {
    // String.valueOf turns a null message into "null" so Log.i still gets text.
    if (level > 0)
      Log.i(key, String.valueOf(message));
  }

  public static void logSdk(String message) {
    if (level > 0)
      Log.i("gdtmob_sdk", message);
  }

  public static void info(String message) {
    logSdk(message);
  }

}
