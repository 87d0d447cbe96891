/*
 * Sorts the active network into none, mobile or Wi-Fi; isNetworkAvaliable goes through ToolUtil,
 * which counts any getNetType result other than -1 as connected.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	/**
	 * -1 no connection, 0 mobile (any connection other than Wi-Fi), 1 Wi-Fi.
	 */
	public static int getNetType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// A network that is present but not connected counts as none.
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
	}

	public static boolean isNetworkAvaliable(Context context) {
		return ToolUtil.isConnectToNetwork(context);
	}
}
