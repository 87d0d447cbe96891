package com.ximalaya.subting.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ximalaya.subting.android.MyApplication;

/**
 * The app's settings, shared by all accounts. It works like SharedPreferencesUserUtil without the
 * per-user key suffix; that class keeps its user in a static field, so it is not used here.
 */
public class SharedPreferencesUtil {
	private static SharedPreferencesUtil instance;
	private final Context appContext;
	private final SharedPreferences settings;

	private SharedPreferencesUtil(Context appContext) {
		this.appContext = appContext;
		// One private file, "app_data", shared by every account on the device.
		settings = appContext.getSharedPreferences("app_data", Context.MODE_PRIVATE);
	}

	/**
	 * A null context falls back to the application object. The instance keeps the application
	 * context, never an Activity.
	 */
	public static synchronized SharedPreferencesUtil getInstance(Context context) {
		if (context == null) {
			context = MyApplication.getInstance();
		}
		Context appContext = context.getApplicationContext();
		// The application context can be null while the application is still being created; the
		// given context is kept then.
		if (appContext == null) {
			appContext = context;
		}
		// Only a different application context builds a new instance; the same one reuses it.
		if (instance == null || instance.appContext != appContext) {
			instance = new SharedPreferencesUtil(appContext);
		}
		return instance;
	}

	public void saveString(String key, String value) {
		// commit writes before returning, so a read right after sees the value; it blocks the
		// calling thread.
		settings.edit().putString(key, value).commit();
	}

	/**
	 * A missing entry gives "".
	 */
	public String getString(String key) {
		// A stored "" and a missing key look the same here; contains tells them apart.
		return settings.getString(key, "");
	}

	public void saveInt(String key, int value) {
		settings.edit().putInt(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return settings.getInt(key, defValue);
	}

	public void saveBoolean(String key, boolean value) {
		settings.edit().putBoolean(key, value).commit();
	}

	public boolean getBoolean(String key) {
		return settings.getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return settings.getBoolean(key, defValue);
	}

	public boolean contains(String key) {
		return settings.contains(key);
	}

	public void removeByKey(String key) {
		settings.edit().remove(key).commit();
	}
}
