/*
 * Collects device, screen, network and app facts for the ad SDK into static fields. Screen size,
 * dpi, language, Android id, package name, device id hash and app version are computed once and
 * cached, with zero or null meaning not yet known. Orientation, network operator, network type and
 * connection type are re-read on every call. Location comes from requestLocation, which fills
 * latitude and longitude at once from the last known fix, or later through LocationUpdater. Screen
 * metrics need an Activity context.
 */
package com.qq.e.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Locale;

public final class SdkConfig
{
	public final static int SDK_VERSION = SdkConfig.parseSdkVersion(Build.VERSION.SDK);

	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static int screenDpi = 0;
	private static String orientation;
	public static final String MODEL = Build.MODEL;

	/**
	 * These are package-private so LocationUpdater can write them, and they stay null until a fix
	 * arrives.
	 */
	static String latitude;
	static String longitude;

	private static String language;
	private static String deviceIdMd5;
	private static String androidId;
	private static String networkOperator;
	private static String networkType;
	private static String connectionType;
	private static String appVersion;
    private static String packageName;

	/**
	 * Scales the pixel size down by density when the app supports screen densities
	 */
	private static int compatScale(Context activity, float density, int source)
	{
		// Only apps that declare support for screen densities get pixel sizes divided by density;
		// for example, 1080 px at density 3.0 becomes 360. Other apps keep raw pixels.
		if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_SUPPORTS_SCREEN_DENSITIES) != 0)
			return (int) (source / density);
		return source;
	}

	public static String getLatitude()
	{
		return latitude;
	}

	public static void requestLocation(Context context)
	{
		LocationManager locationManager = (LocationManager)context.getSystemService(android.content.Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);

		// Get the name of the best provider
		String provider = null;
		Location location = null;
		try
		{
			// getBestProvider with enabledOnly set returns an enabled provider that matches the
			// coarse, low-power criteria, or null if there is none. A failure here leaves both
			// provider and location null.
			provider = locationManager.getBestProvider(criteria, true);
			// Get Current Location
			location = locationManager.getLastKnownLocation(provider);
		}
		catch (Exception ex)
		{
		}

		if (location != null)
		{
			latitude = "" + location.getLatitude();
			longitude = "" + location.getLongitude();
		}
		else
		{
			LocationUpdater updater = new LocationUpdater(locationManager);
			try
			{
				// Updates are requested at a minimum interval of 2000 ms and a minimum distance of
				// 7000 m. With a null provider this throws, only a stack trace is printed, and the
				// coordinates stay unset.
				locationManager.requestLocationUpdates(provider, 2000, 7000, updater);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public static String getLongitude()
	{
		return longitude;
	}

	public static String getDeviceIdMd5(Context context)
	{
		if (null == deviceIdMd5)
		{
			try
			{
				TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

				String deviceId = telephonyManager.getDeviceId();
				if (deviceId != null && deviceId.equals(""))
				{
				}
				// Any failure, such as a missing telephony service or a null device id, is
				// swallowed and leaves the field null, so the next call tries again.
				deviceIdMd5 = StringUtils.md5(telephonyManager.getDeviceId().toLowerCase()).toLowerCase();
			}
			catch (Exception e)
			{
			}
		}

		return deviceIdMd5;
	}

	private static int parseSdkVersion(String sdk)
	{
		int version;
		try
		{
			version = Integer.parseInt(sdk);
		}
		catch (NumberFormatException e)
		{
			// Build.VERSION.SDK is a string; a value that is not a number is treated as API level
			// 3.
			version = 3;
		}
		return version;
	}

	/**
	 * @return the default locale's language in lower case, "en" if it is empty
	 */
	public static String getLanguage()
	{
		if (language == null)
		{
			language = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
			if (language.length() == 0)
				language = "en";
		}
		return language;
	}

	public static String getAndroidId(Context context)
	{
		if (androidId == null)
		{
			String string = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			// A null Android id hashes the word "emulator" instead. The MD5 hex is stored in upper
			// case, and a null hash is returned without being cached.
			if (string == null)
				string = "emulator";
			string = StringUtils.md5(string);
			if (string == null)
				return null;
			androidId = string.toUpperCase(Locale.US);
		}
		return androidId;
	}
    
    public static String getPackageName(Context context)
	{
		if (packageName==null)
		{
			try
			{
				packageName = context.getPackageName();
			}
			catch(Exception ex)
			{}
		}
		
		return packageName;
	}

	private static DisplayMetrics getDisplayMetrics(Context context)
	{
		DisplayMetrics outMetrics = new DisplayMetrics();
		// The cast requires an Activity; any other Context throws ClassCastException.
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		display.getMetrics(outMetrics);

		return outMetrics;
	}

	public static int getScreenWidth(Context context)
	{
		if (screenWidth != 0)
			return screenWidth;
		DisplayMetrics metrics = getDisplayMetrics(context);
		// Density scaling is used only from API level 4. A screenWidth of 0 means not computed, so
		// a zero result is recomputed on the next call.
		if (SDK_VERSION >= 4)
			screenWidth = compatScale(context, metrics.density, metrics.widthPixels);
		else
			screenWidth = metrics.widthPixels;
		return screenWidth;
	}

	public static int getScreenHeight(Context context)
	{
		if (screenHeight == 0)
		{
			DisplayMetrics metrics = getDisplayMetrics(context);
			if (SDK_VERSION >= 4)
				screenHeight = compatScale(context, metrics.density, metrics.heightPixels);
			else
				screenHeight = metrics.heightPixels;
		}
		return screenHeight;
	}

	public static int getScreenDpi(Context context)
	{
		if (screenDpi != 0)
			return screenDpi;
		screenDpi = getDisplayMetrics(context).densityDpi;
		return screenDpi;
	}

	public static String getOrientation(Context context)
	{
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			orientation = "l";
		else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			orientation = "p";
		// For an orientation that is neither landscape nor portrait, the value from the previous
		// call, or null, is returned.
		return orientation;
	}

	public static String getNetworkOperator(Context context)
	{
		try
		{
			TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// The operator is re-read on every call; after an exception, the previous value is
			// returned.
			networkOperator = tel.getNetworkOperator();
		}
		catch (Exception ex)
		{

		}
		return networkOperator;

	}

	public static String getNetworkType(Context context)
	{
		try
		{
			TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			networkType = "" + tel.getNetworkType();
		}
		catch (Exception ex)
		{

		}
		return networkType;
	}

	public static String getConnectionType(Context context)
	{
		ConnectivityManager connectivityManager;
		NetworkInfo connectivityInfo;
		try
		{
			connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			connectivityInfo = connectivityManager.getActiveNetworkInfo();
		}
		catch (Exception ex)
		{
			return null;
		}
		if (connectivityInfo == null)
			return null;
		else
		{
			// Mobile maps to "ed", Wi-Fi to "wi" and every other type to "unknow". No active
			// network, or a failed lookup, returns null.
			switch (connectivityInfo.getType())
			{
			case ConnectivityManager.TYPE_MOBILE:
				connectionType = "ed";
				break;
			case ConnectivityManager.TYPE_WIFI:
				connectionType = "wi";
				break;
			default:
				connectionType = "unknow";
			}
		}

		return connectionType;
	}

	public static String getAppVersion(Context context)
	{
		String ver = null;

		// Only a successful lookup is cached; a null result is looked up again on the next call.
		if (appVersion != null)
			return appVersion;
		try
		{
			PackageManager pm = context.getPackageManager();
			Intent checkIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=com.qq.e"));
			// The handler of a market details intent decides which package's version is read. The
			// result looks like versionCode_package, for example "80_com.example.store".
			ResolveInfo resolveInfo = pm.resolveActivity(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (resolveInfo == null)
				return ver;
			ActivityInfo activity = resolveInfo.activityInfo;
			if (activity == null)
				return ver;
			PackageInfo packageInfo = pm.getPackageInfo(activity.packageName, 0);
			if (packageInfo != null)
			{
				appVersion = packageInfo.versionCode + "_" + activity.packageName;
				ver = appVersion;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		return ver;
	}
}
