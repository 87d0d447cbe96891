/*
 * Public entry point for the app wall. init stores one AppwallManager in a static field, and
 * showAppwall shows its wall. The notify methods push download status codes to the wall page as
 * GAppWall.appStatusNotify calls.
 */
package com.qq.e.appwall;

import android.content.Context;

import com.qq.e.appwall.util.AppwallLog;

public class GdtAppwall {
	private static AppwallManager sdk;
	private static Context appContext;

	/**
	 * Replaces every character other than letters, digits, dot and underscore with a backslash
	 * escape of four hex digits, so a package name cannot end the quoted JS key. For example, the
	 * quote in a'b becomes code 0027, and null becomes the text null.
	 */
	private static String jsLiteral(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char ch = v.charAt(i);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
					|| (ch >= '0' && ch <= '9') || ch == '.' || ch == '_') {
				sb.append(ch);
			} else {
				sb.append(String.format("\\u%04x", (int) ch));
			}
		}
		return sb.toString();
	}

	protected static void notifyStatusOne(String pkgName) {
		String js = "GAppWall.appStatusNotify({'" + jsLiteral(pkgName) + "':1});";
		AppwallLog.log("downloadFail:", js);
		runJs(js);
	}

	protected static void notifyStatusThree(String pkgName) {
		String js = "GAppWall.appStatusNotify({'" + jsLiteral(pkgName) + "':3});";
		AppwallLog.log("downloadFail:", js);
		runJs(js);
	}

	protected static void notifyStatusFour(String pkgName) {
		String js = "GAppWall.appStatusNotify({'" + jsLiteral(pkgName) + "':4});";
		AppwallLog.log("downloadFail:", js);
		runJs(js);
	}

	protected static void notifyStatusFive(String pkgName) {
		String js = "GAppWall.appStatusNotify({'" + jsLiteral(pkgName) + "':5});";
		AppwallLog.log("downloadFail:", js);
		runJs(js);
	}

	private static void runJs(String js) {
		// Dropped silently until init has run, or while the manager has no wall view.
		if (sdk != null) {
			AppwallView v = sdk.getWallView();
			if (v != null) {
				v.loadUrl("javascript:" + js);
			}
		}
	}

	public static void init(Context context, String posId) {
		// init appwallmanager
		init(context, posId, false);

	}

	public static void init(Context context, String posId, boolean torefresh) {
		// Each call replaces the previous manager.
		sdk = new AppwallManager(context, posId);
		appContext = context;
	}

	public static void showAppwall() {
		if (sdk != null) {
			sdk.showWall();
		}
	}

}
