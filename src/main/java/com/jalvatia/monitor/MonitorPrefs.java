/*
 * Wraps the "scan_config" SharedPreferences file with typed getters and setters. Each write is
 * committed synchronously. remove, setString and getString also log the key together with the
 * commit result or the value read. getInstance caches the first instance, but the constructor is
 * public and ApkInstaller creates its own.
 */
package com.jalvatia.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class MonitorPrefs {
	private static MonitorPrefs instance = null;
	
	private SharedPreferences preferences = null;
	
	public MonitorPrefs(Context context) {
		if (null == preferences) {
			preferences = context.getSharedPreferences("scan_config", Context.MODE_PRIVATE);
		}
	}
	
	public static MonitorPrefs getInstance(Context context) {
		if (instance == null) {
			instance = new MonitorPrefs(context);
		}
		return instance;
	}
	
	public void remove(String key) {
		final SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		// commit() returns whether the change was written, and that result is what gets logged.
		Log.i("remove", "[" + key + "] : " + editor.commit());		
	}
			
	public void setInt(String key, int v) {
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, v);
		editor.commit();
	}
	
	public void setString(String key, String v) {
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, v);
		Log.i("setString", "[" + key + "] : " + editor.commit());
	}
	
	public void setBoolean(String key, boolean v) {
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, v);
		editor.commit();
	}
	
	public int getInt(String key, int v) {
		return preferences.getInt(key, v);
	}
	
	public String getString(String key, String v) {
		String s = preferences.getString(key, v);
		Log.i("getString", "[" + key + "] : " + s);
		return s;
	}
}
