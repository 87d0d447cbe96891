/*
 * Gathers device and app facts and caches each one in a static field after its first successful
 * lookup, so later calls reuse it for the life of the process. The API level and model are read
 * once at class load. Screen sizes are converted to density-independent units when the app
 * declares support for screen densities. The IMEI and Android ID are returned only as hashes. A
 * lookup that fails leaves its cache empty, so the next call tries again.
 */
package com.qq.e.appwall.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Locale;

public final class DeviceInfo {

	
	public static final int sdkVersion;
	public static final String model;

	static {
		// Build.VERSION.SDK is the API level as text; parseIntSafe falls back to 3 when it isn't
		// numeric.
		String sdkVersionStr = android.os.Build.VERSION.SDK;
		sdkVersion = parseIntSafe(sdkVersionStr);
		model = android.os.Build.MODEL;
	}
	
	/**
	 * For example, 720 px at density 2.0 gives 360 when the flag is set, and 720 otherwise; the
	 * int cast truncates, so 721 px at 1.5 gives 480.
	 */
	private static int scaleDimension(Context context, float density, int pixel){
		// The system is defaulting to different behavior based on compatibility mode or not.
		return ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_SUPPORTS_SCREEN_DENSITIES) != 0) ? (int) (pixel / density) : pixel;
	}
		
	private static int parseIntSafe(String intString) {
		int ret = 3;
		try {
			ret = Integer.parseInt(intString);
		} catch (NumberFormatException e) {
		}

		return ret;
	}

	/**
	 * Each cache below uses null or 0 to mean "not loaded yet".
	 */
	private static String language;
	private static String imeiHash;
	private static String androidIdHash;
	private static String packageName;
	private static int screenWidth;
	private static int screenHeight;
	private static int densityDpi;
	private static String marketVersion;

	public static String getLanguage() {
		if (language == null) {
			// Locale.US keeps lowercasing independent of the device locale; an empty language code
			// becomes "en".
			language = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
			if (language.length() == 0) {
				language = "en";
			}
		}
		return language;
	}

	/**
	 * Any exception in the lookup, including a null device ID, leaves imeiHash null, so null is
	 * returned and the lookup runs again on the next call.
	 */
	public static String getImeiHash(Context context) {
		// check if we already have an IMEI hash
		if (imeiHash == null) {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// get the IMEI
				String deviceId = telephonyManager.getDeviceId();
				if (deviceId != null && deviceId.equals("")) {
				}

				// store a lower-case hash of the IMEI
				imeiHash = AppwallIntents.hash(telephonyManager.getDeviceId().toLowerCase())
						.toLowerCase();
			} catch (Exception e) {
				// permission probably denied
				// need android.permission.READ_PHONE_STATE
			}
		}
		return imeiHash;
	}

	/**
	 * Retrieves the upper-case hash of the Android ID as a <tt>String</tt>, may return null.
	 */
	public static String getAndroidIdHash(Context context) {
		// check if we already have an android ID hash
		if (androidIdHash == null) {
			String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (androidId == null) {
				// make up an ANDROID_ID for emulators and old devices
				androidId = AppwallIntents.hash("emulator");
			} else {
				androidId = AppwallIntents.hash(androidId);
			}
			// If hashing yields null, nothing is cached and the next call tries again.
			if (androidId == null) {
				return null;
			} else {
				// Locale.US keeps the upper-casing the same on every device locale.
				androidIdHash = androidId.toUpperCase(Locale.US);
			}
		}
		return androidIdHash;
	}

	public static String getPackageName(Context context) {
		if (packageName == null) {
			try {
				packageName = context.getPackageName();
			} catch (Exception e) {
			}
		}
		return packageName;
	}

	public static int getScreenWidth(Context context) {
		// A width of 0 counts as "not measured", so a display reporting 0 would be measured again
		// on every call.
		if (screenWidth == 0) {
			DisplayMetrics displayMetrics = getDisplayMetrics(context);
			if (sdkVersion >= 4) {
				screenWidth = scaleDimension(context, displayMetrics.density, displayMetrics.widthPixels);
			} else {
				// SdkVersion will be below 4 only on devices 1.5 and below.
				screenWidth = displayMetrics.widthPixels;
			}
		}
		return screenWidth;
	}

	public static int getScreenHeight(Context context) {
		if (screenHeight == 0) {
			DisplayMetrics displayMetrics = getDisplayMetrics(context);
			if (sdkVersion >= 4) {
				screenHeight = scaleDimension(context, displayMetrics.density, displayMetrics.heightPixels);
			} else {
				// SdkVersion will be below 4 only on devices 1.5 and below.
				screenHeight = displayMetrics.heightPixels;
			}
		}
		return screenHeight;
	}

	public static int getDensityDpi(Context context) {
		if (densityDpi == 0) {
			DisplayMetrics displayMetrics = getDisplayMetrics(context);
			// The raw dots-per-inch value, for example 320, is stored without any scaling.
			densityDpi = displayMetrics.densityDpi;
		}
		return densityDpi;
	}

	private static DisplayMetrics getDisplayMetrics(Context context) {
		// The context must be an Activity; any other Context makes the cast throw, and the screen
		// getters do not catch it.
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new android.util.DisplayMetrics();
		display.getMetrics(metrics);
		return metrics;
	}

	public static String getMarketVersion(Context context) {
		if (marketVersion == null) {
			try {
				PackageManager pkManager = context.getPackageManager();

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.qq.e"));

				ResolveInfo resolveinfo = pkManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
				ActivityInfo activityInfo = resolveinfo != null ? resolveinfo.activityInfo : null;
				if (activityInfo != null) {
					PackageInfo packageInfo = pkManager.getPackageInfo(activityInfo.packageName, 0);

					if (packageInfo != null) {
						// For example, versionCode 80 in package "a.b" gives "80_a.b"; if nothing
						// resolves, the value stays null and is looked up again next time.
						marketVersion = packageInfo.versionCode + "_" + activityInfo.packageName;
					}
				}

			} catch (PackageManager.NameNotFoundException e) {
			}
		}
    return marketVersion;
	}
}
