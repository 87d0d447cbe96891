/*
 * Stores per-account settings in one private preference file named "user_data" by appending the
 * current account string to every key, so one device keeps separate values for each login. Callers
 * get the single shared instance through getInstance, which also sets the suffix used by all later
 * reads and writes. Scalars are stored as native preference types, while maps and string lists are
 * written as JSON text and parsed back on read. Reads and writes lock on the same preferences
 * object.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 针对同一设备， 使用不同的登录账号登录 不能使用同一 sharedpreferences
 * 需针对每个用户存储单独的配置信息
 */
public class SharedPreferencesUserUtil {
	// 用户名称
	private static String user;
	/**
	 * Created once; later getInstance calls reuse it with the context passed first.
	 */
	private static SharedPreferencesUserUtil instance;
	private SharedPreferences settings;

	private SharedPreferencesUserUtil(Context context) {
		settings = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
	}

	/**
	 * Each call replaces the static suffix even when the instance already exists, so the account
	 * passed last decides which keys every holder of the instance reads and writes.
	 */
	public static SharedPreferencesUserUtil getInstance(Context context, String user) {
		SharedPreferencesUserUtil.user = user;
		if (context == null) {
			// A null context falls back to the application object, and only the application
			// context is kept.
			context = MyApplication.getInstance();
		}
		if (instance == null) {
			synchronized (SharedPreferencesUserUtil.class) {
				instance = new SharedPreferencesUserUtil(context.getApplicationContext());
			}
		}
		return instance;
	}

	public void saveString(String key, String value) {
		synchronized (settings) {
			// The stored key is the key followed by the account, e.g. "volume" for account "42"
			// becomes "volume42"; a null account is appended as the text "null".
			settings.edit().putString(key +user, value).commit();
		}
	}

	public String getString(String key) {
		String value;
		synchronized (settings) {
			// Returns an empty string when no value is stored.
			value = settings.getString(key +user, "");
		}
		return value;
	}

	public void saveInt(String key, int value) {
		synchronized (settings) {
			settings.edit().putInt(key + user, value).commit();
		}
	}

	public int getInt(String key, int defValue) {
		int value;
		synchronized (settings) {
			value = settings.getInt(key +user, defValue);
		}
		return value;
	}

	public Double getOptDouble(String key) {

		Double temp = null;
		synchronized (settings) {
			// Values are read as strings; a missing entry makes parseDouble throw, the exception
			// is swallowed, and null is returned for missing or non-numeric text.
			String tempStr = settings.getString(key +user, null);
			try {
				temp = Double.parseDouble(tempStr);
			} catch (Exception e) {

			}
		}
		return temp;
	}

	public Boolean getOptBoolean(String key) {
		Boolean temp = null;
		synchronized (settings) {
			String tempStr = settings.getString(key +user, null);
			try {
				// Boolean.parseBoolean never throws and gives false for null or for any text other
				// than "true" (any case), so a missing entry returns false here, not null.
				temp = Boolean.parseBoolean(tempStr);
			} catch (Exception e) {

			}
		}
		return temp;
	}

	public Double getDouble(String key) {
		Double temp = null;
		synchronized (settings) {
			String tempStr = settings.getString(key +user, null);
			// A stored non-numeric string still leaves the result null.
			if (tempStr != null) {
				try {
					temp = Double.parseDouble(tempStr);
				} catch (Exception e) {

				}
			}
		}
		return temp;
	}

	public void saveHashMap(String key, HashMap<String, String> paramsMap) {
		// The map is written as a single JSON object string.
		JSONObject jSONObject = new JSONObject(paramsMap);
		synchronized (settings) {
			settings.edit().putString(key +user, jSONObject.toString()).commit();
		}
	}

	public HashMap<String, String> getHashMapByKey(String key) {
		HashMap<String, String> map = new HashMap<String, String>();
		String jsonStr;
		synchronized (settings) {
			// The "{}" default makes a missing entry parse to an empty map.
			jsonStr = settings.getString(key +user, "{}");
		}
		JSONObject jSONObject;
		try {
			jSONObject = new JSONObject(jsonStr);
		} catch (Exception e) {
			return map;
		}
		if (jSONObject != null) {
			for (Iterator<String> keys = jSONObject.keys(); keys.hasNext();) {
				String keyStr = keys.next();
				map.put(keyStr, jSONObject.optString(keyStr));
			}
		}
		return map;
	}

	public void saveBoolean(String key, boolean value) {
		synchronized (settings) {
			settings.edit().putBoolean(key +user, value).commit();
		}
	}

	public boolean getBoolean(String key) {
		boolean value;
		synchronized (settings) {
			value = settings.getBoolean(key +user, false);
		}
		return value;
	}

	public boolean getBoolean(String key, boolean defalutValue) {
		boolean value;
		synchronized (settings) {
			value = settings.getBoolean(key +user, defalutValue);
		}
		return value;
	}

	public void saveArrayList(String key, ArrayList<String> paramsMap) {
		synchronized (settings) {
			// Written with fastjson and read back with org.json in getArrayList, both as a JSON
			// array of strings.
			settings.edit().putString(key +user, JSON.toJSONString(paramsMap)).commit();
		}
	}

	public ArrayList<String> getArrayList(String key) {
		ArrayList<String> paramsMap = new ArrayList<String>();
		String jsonStr;
		synchronized (settings) {
			// A missing entry yields "{}", which is not a JSON array, so the constructor throws
			// and the empty list is returned.
			jsonStr = settings.getString(key +user, "{}");
		}
		JSONArray jSONArray;
		try {
			jSONArray = new JSONArray(jsonStr);
		} catch (Exception e) {
			return paramsMap;
		}
		if (jSONArray != null) {
			for (int i = 0; i < jSONArray.length(); i++) {
				paramsMap.add(jSONArray.optString(i));
			}
		}
		return paramsMap;
	}
	
	public void removeByKey(String key){
		settings.edit().remove(key+user).commit();
	}
}
