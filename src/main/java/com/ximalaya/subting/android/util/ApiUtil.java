package com.ximalaya.subting.android.util;

import com.ximalaya.subting.android.AppConstants;

/**
 * Holds no state of its own; the host lives in AppConstants.
 */
public class ApiUtil {

	/**
	 * The API base URL, ending in "/". It is read on every call, so a switch of
	 * AppConstants.SERVER_NET_ADDRESS takes effect at once.
	 */
	public static String getApiHost() {
		return AppConstants.SERVER_NET_ADDRESS;
	}
}
