package com.jalvatia.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TreeSet;

/**
 * Device values sent with every request. Null until init has run. Identifiers come from
 * ANDROID_ID; no IMEI is read.
 */
@SuppressWarnings("deprecation")
public class DeviceInfo {

	/**
	 * Set by init and replaced on every call to it.
	 */
	private static DeviceInfo instance = null;

	private final Context context;
	private final boolean padFlag;
	private final String androidId;

	private DeviceInfo(Context context, boolean padFlag) {
		this.context = context;
		this.padFlag = padFlag;
		String id = null;
		try {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Never null, so the getters and digests below never see null.
		this.androidId = id != null ? id : "";
	}

	public static DeviceInfo getInstance() {
		return instance;
	}

	/**
	 * Creates the instance; padFlag marks a tablet ("Android_Pad").
	 */
	public static void init(Context context, boolean padFlag) {
		Context app = context.getApplicationContext();
		// The application context is kept so the static instance holds no activity.
		instance = new DeviceInfo(app != null ? app : context, padFlag);
	}

	/** dvid: the ANDROID_ID. */
	public String getDeviceId() {
		return androidId;
	}

	/** uid: MD5 of the ANDROID_ID. */
	public String getDeviceUid() {
		// Recomputed on every call.
		return CryptoUtils.digest("MD5", androidId);
	}

	/** ckid: ODIN-1, the SHA-1 of the ANDROID_ID. */
	public String getOdinValue() {
		return CryptoUtils.digest("SHA-1", androidId);
	}

	/** True for a tablet. */
	public boolean isTablet() {
		return padFlag;
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	/** sr: screen size in pixels, "WIDTHxHEIGHT". */
	public String getScreenSizeValue() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// DisplayMetrics follow the current orientation, so width and height swap on rotation.
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	/** ori: the current Configuration orientation. */
	public int getOrientationValue() {
		return context.getResources().getConfiguration().orientation;
	}

	/** net: type name of the active network ("wifi", "mobile"), empty when offline. */
	public String getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		if (info == null || info.getTypeName() == null) {
			return "";
		}
		// Locale.US keeps the lower-casing independent of the device language.
		return info.getTypeName().toLowerCase(Locale.US);
	}

	public String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** wmac: the Wi-Fi MAC address as the system reports it, empty when unknown. */
	public String getMacAddress() {
		// Any failure, such as a missing permission, gives "".
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
			if (info != null && info.getMacAddress() != null) {
				return info.getMacAddress();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/** isp: MCC+MNC of the mobile network, empty when unknown. */
	public String getNetworkOperator() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null && tm.getNetworkOperator() != null) {
				return tm.getNetworkOperator();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/** dsty: the display density factor. */
	public float getDensityValue() {
		return context.getResources().getDisplayMetrics().density;
	}

	/** cell: "cid,lac" of the GSM cell, empty when unknown or not allowed. */
	public String getCellInfo() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation location = tm != null ? tm.getCellLocation() : null;
			// Only GSM locations give a value. Every other location type gives "".
			if (location instanceof GsmCellLocation) {
				GsmCellLocation gsm = (GsmCellLocation) location;
				return gsm.getCid() + "," + gsm.getLac();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getUserAgent() {
		return System.getProperty("http.agent", "");
	}

	/**
	 * bt: a signature over the parameters given so far, the MD5 of "key=value" pairs in key order
	 * (any earlier "bt" left out).
	 */
	public String callRemote(Bundle params) {
		StringBuilder sb = new StringBuilder();
		// The TreeSet sorts the keys so the digest does not depend on Bundle order. For example,
		// {b=2, a=1} hashes "a=1&b=2&", with the trailing '&'. A null value adds "key=&". Skipping
		// "bt" means a bundle that already has one signs the same.
		for (String key : new TreeSet<String>(params.keySet())) {
			if ("bt".equals(key)) {
				continue;
			}
			Object value = params.get(key);
			sb.append(key).append('=').append(value != null ? value : "").append('&');
		}
		return CryptoUtils.digest("MD5", sb.toString());
	}
}
