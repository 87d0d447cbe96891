package com.jalvatia.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;

import com.jalvatia.monitor.AdMonitor;

import java.util.List;

/**
 * Device checks and request tokens.
 */
public class DeviceUtils {

	/**
	 * The "at" token of a request: MD5 of app id, ODIN and request time.
	 */
	public static String buildAuthToken(String app, String odin, String time) {
		// Joined with no separator, so "ab"+"c" and "a"+"bc" give the same token.
		return CryptoUtils.digest("MD5", app + odin + time);
	}

	/**
	 * The "at" token of a statistics report; the same token as buildAuthToken.
	 */
	public static String buildVerificationCode(String app, String ckid, String time) {
		return buildAuthToken(app, ckid, time);
	}

	/**
	 * True while the activity is alive and, as far as the system tells, the top activity of its
	 * task is the given component.
	 */
	@SuppressWarnings("deprecation")
	public static boolean canShowAd(Activity activity, ComponentName component) {
		// A null or finishing activity never shows an ad.
		if (activity == null || activity.isFinishing() || component == null) {
			return false;
		}
		try {
			ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			// When the system returns no task or throws, the method falls through to true and the
			// ad is shown.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
				return component.equals(tasks.get(0).topActivity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Whether the ad network's market app is installed (event ad parameter "oo").
	 */
	public static boolean isInstalled(Context context) {
		return AdMonitor.getInstance(context.getApplicationContext()).isMarketInstalled(context);
	}

	/**
	 * Large and extra-large screens count as tablets.
	 */
	public static boolean isTablet(Context context) {
		// The size bits are masked out of screenLayout. LARGE and XLARGE pass; SMALL, NORMAL and
		// UNDEFINED do not.
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
