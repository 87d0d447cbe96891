/*
 * Gates logging on debugLevel and builds the query suffix for SDK resource URLs. logInfo and
 * logSdk write to Android's info log only when debugLevel is above 0, and log and warn delegate to
 * them.
 */
package com.qq.e.util;

import android.util.Log;

public final class SdkLog
{
	// 0: no logging, above 0: logging; 1 also lifts the refresh limits
	public static int debugLevel = 0;

	public static boolean loggingEnabled = false;
	public static boolean traceEnabled = false;
	
	public static String getBaseUrl()
	{
		return "http://static.example/biz/mob/sdk/";
	}

	public static String buildQueryParams(String ver)
	{
		String rand = "";
		// At a debug level above 0, a random value makes each request differ; otherwise the suffix
		// is fixed. For example, ver "5" at level 0 gives "?_=1&ver=5".
		if (SdkLog.debugLevel>0)
			rand = "?_=" + Math.random();
		else
			rand = "?_=1";
		
		if (ver!=null && ver.length()!=0)
		{
			rand+="&ver="+ver;
		}
		return rand;
	}

	public static void logInfo(String category, String info)
	{
		if (SdkLog.debugLevel <= 0)
			return;
		Log.i(category, String.valueOf(info));
	}

	public static void logSdk(String info)
	{
		 if (SdkLog.debugLevel <= 0)
		 	return;
		Log.i("gdtmob_sdk", info);
	}

	public static void log(String category, String info)
	{
		logInfo(category, info);
	}

	public static void warn(String info)
	{
		logSdk(info);
	}

}
