/*
 * Reports download and install events for archives to a statistics endpoint and keeps the
 * statistic table in step. reportApkScan runs before an install: it sends event 1 with the ad type
 * and store ids from the config table, then inserts a statistic row whose status is 1 if the
 * server answered and 0 if not. reportPackageAdded runs when a package appears: it finds the
 * statistic row by package name, cancels its notification, sets status 2, sends event 2, and
 * deletes the row only after a non-empty response. markFinished does the lookup, cancel and status
 * change without sending anything, and reportEvent sends the non-WiFi confirm or cancel choice.
 */
package com.jalvatia.monitor;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.jalvatia.config.DebugConfig;
import com.jalvatia.device.DeviceInfo;
import com.jalvatia.device.DeviceUtils;
import com.jalvatia.device.Logger;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkInstaller {
	private static final String tag = ApkInstaller.class.getSimpleName();
	
	/**
	 * 查询coreid/type/storeid记录
	 */
	private StoreRecord queryStoreRecord(Context ctx, String table, String pname) {
		StoreRecord record = null;
		
		DatabaseHelper db = DatabaseHelper.getInstance(ctx);
		Cursor cursor = db.query(table, 
									new String[]{"*"},  
									(table == "config" ? "filename" : "packagename") 
									+ "=?", 
									new String[]{pname}, null, null, null);
		if (null != cursor) {
			if (cursor.getCount() == 0) {
				cursor.close();
				record = null;
			}
			else {
				cursor.moveToNext();
				
				record = new StoreRecord();
				
				record.coreId = cursor.getString(cursor.getColumnIndex("coreid"));
				record.type = cursor.getString(cursor.getColumnIndex("type"));
				record.storeId = cursor.getString(cursor.getColumnIndex("storeid"));
				
				cursor.close();
			}
		}
		
		return record;
	}
	
	/**
	 * 构建请求url
	 */
	private String buildStatUrl(Context ctx) {
		// Initialises DeviceInfo on demand if nothing has initialised it yet.
		DeviceInfo info = DeviceInfo.getInstance();
		if (null == info) {
			DeviceInfo.init(ctx, false);
			info = DeviceInfo.getInstance();
		}
		
		// A HashMap is used, so the order of parameters in the query string follows hash order,
		// not the order of the put calls.
		Map<String, String> values = new HashMap<String, String>();
		
		values.put("v", "3");
		values.put("dvid", info.getDeviceId());
		
		values.put("uid", info.getDeviceUid());
		values.put("ckid", info.getOdinValue());
		values.put("dt", info.isTablet() ? "Android_Pad" : "Android");
		values.put("osv", info.getOsVersion());
		values.put("os", info.getDeviceModel());
		values.put("jb", "0"); // 0 表示未越狱
		values.put("sr", info.getScreenSizeValue());
		values.put("ori", String.valueOf(info.getOrientationValue()));
		values.put("gps", "0,0");
		values.put("net", info.getNetworkType());
		MonitorPrefs prefs = new MonitorPrefs(ctx);
		values.put("app", prefs.getString("app", ""));
		values.put("appv", prefs.getString("appv", ""));
		values.put("cc", info.getCountry());
		values.put("lang", info.getLanguage());
		values.put("sdk", "3.2.2");
		values.put("dev", "");
		values.put("puid", "");
		values.put("wmac", info.getMacAddress());
		values.put("isp", info.getNetworkOperator());
		values.put("fshv", "10");
		
		final long time  = System.currentTimeMillis();
		values.put("rnd", String.valueOf(time));
		
		// The verification code is built from the app value, the ckid value and the same timestamp
		// sent as "rnd".
		String at = DeviceUtils.buildVerificationCode(values.get("app"), values.get("ckid"), String.valueOf(time));
		
		values.put("at", at);
		values.put("test", DebugConfig.debug ? "1" : "0");
		
		StringBuilder builder = new StringBuilder();
		Set<String> keys = values.keySet();
		for (String key : keys) {
			// Each pair is prefixed with "&", so the query text starts with "&". Values are
			// encoded with the one-argument URLEncoder.encode.
			builder.append("&").append(key).append("=").append(URLEncoder.encode(values.get(key)));
		}
		
		// The base address and the query text are joined with File.separator.
		String rtValue = "http://stats.example/?socket/track" + File.separator + builder;
		return rtValue;
	}
	
	/**
	 * Insert one record
	 */
	private void insertStatistic(Context ctx, File file, String packageName, int status, int notificationId, StoreRecord record) {
		// Inserts only if no row with the same status already matches this file name or package
		// name, so repeated scans at one status add a single row.
		DatabaseHelper db = DatabaseHelper.getInstance(ctx);
		Cursor cursor = db.query(DatabaseHelper.TABLE_STATISTIC, 
									new String[]{"*"},  
									"(filename=? OR packagename=?) AND status=" + status, 
									new String[]{file.getName(), packageName}, null, null, null);
		
		if (null != cursor) {
			if (cursor.getCount() == 0) {
				ContentValues values = new ContentValues();
				values.put("filename", file.getName());
				values.put("packagename", packageName);
				values.put("status", status);
				// A notificationId of 0 is replaced by the hash code of the file's absolute path
				// string.
				values.put("notificationId", 
															(notificationId == 0 ? file.getAbsolutePath().hashCode() : notificationId));
				if (null != record) {
					values.put("coreid", record.coreId);
					values.put("type", record.type);
					values.put("storeid", record.storeId);
				}
				db.insert(DatabaseHelper.TABLE_STATISTIC, null, values);
			}
			cursor.close();
		}
	}
	
	/**
	 * Update one record
	 */
	private void updateStatus(Context ctx, String fileName, String packageName, int status) {
		DatabaseHelper db = DatabaseHelper.getInstance(ctx);
		
		ContentValues values = new ContentValues();
		values.put("status", status);
		
		// Changes the status of every row matching the file name or the package name, whatever
		// status those rows had.
		db.update(DatabaseHelper.TABLE_STATISTIC, 
					values, 
					"(filename=? OR packagename=?)", 
					new String[]{fileName, packageName});
	}
	
	/**
	 * Delete one record
	 */
	private void deleteStatistic(Context ctx, String fileName, String packageName, int status) {
		DatabaseHelper db = DatabaseHelper.getInstance(ctx);
		
		// Deletes only matching rows that currently have the given status.
		db.delete(DatabaseHelper.TABLE_STATISTIC, 
					"(filename=? OR packagename=?) AND status=" + status, 
				new String[]{fileName, packageName});		
	}

	/**
	 * 查询需要上报安装成功的应用记录
	 */
	private String cancelNotification(Context ctx, String packageName) {
		String fileName = null;
		
		DatabaseHelper db = DatabaseHelper.getInstance(ctx);
		// Uses the first statistic row for the package. It cancels that row's notification and
		// returns its file name, or returns null when there is no row.
		Cursor cursor = db.query(DatabaseHelper.TABLE_STATISTIC, 
									new String[]{"*"},  
									"packagename=?", 
									new String[]{packageName}, null, null, null);
		
		if (null != cursor) {
			if (cursor.getCount() == 0) {
				cursor.close();
			}
			else {
				cursor.moveToNext();
				
				fileName = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
				
				try {
					// getColumnIndexOrThrow throws IllegalArgumentException for a missing column.
					// In that case the error is printed, the notification is left alone, and the
					// file name read above is still returned.
					int notificationId = cursor.getInt(cursor.getColumnIndexOrThrow("notificationId"));
					
					NotificationManager notificationManager = 
										(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(notificationId);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				
				cursor.close();
			}
		}
		
		return fileName;
	}
	
	/**
	 * 查询广告格式Type
	 */
	private int queryAdType(Context ctx, String fileName) {
		// Defaults to ad type 1 when there is no cursor or no row for the file name.
		int type = 1;
		
		DatabaseHelper db = DatabaseHelper.getInstance(ctx);
		Cursor cursor = db.query(DatabaseHelper.TABLE_ADTYPE, 
									new String[] {"_id", "adtype"}, 
									"filename=?", 
									new String[] {fileName}, null, null, null);
		if (null == cursor) {
			type = 1;
		}
		else if (cursor.getCount() == 0) {
			type = 1;
			cursor.close();
		}
		else {
			cursor.moveToNext();
			type = cursor.getInt(cursor.getColumnIndex("adtype"));
			cursor.close();
		}
		
		return type;
	}
	
	/**
	 * 上报非wifi网络下的下载选择事件
	 * @param cancelled true 表示用户取消下载，false 表示确认下载
	 */
	public void reportEvent(Context ctx, boolean cancelled, String fileName) {
		// 构建请求字符串
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("apkname", fileName);
			// The "packagename" field carries the fixed text "2G/3G" here. The event is 1001 for a
			// cancel and 1000 for a confirm.
			jsonObject.put("packagename", "2G/3G");
			jsonObject.put("time", System.currentTimeMillis());
			jsonObject.put("event", cancelled ? 1001 : 1000);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		NetworkUtil networkUtil = new NetworkUtil();
		
		// 发送请求
		String rsp = networkUtil.sendRequest(buildStatUrl(ctx), null, false, null, jsonObject.toString().getBytes());
		// The response is only logged; nothing is stored for this event.
		Logger.log(tag, "rsp : " + rsp);
	}

	/**
	 * 安装前上报，并在数据库中插入一条下载记录；
	 */
	public boolean reportApkScan(Context ctx, File file, int notificationId) {
		PackageManager pm = ctx.getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_PERMISSIONS);			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// 构建请求字符串，packagename非法忽略
		String packageName = info != null ? info.packageName : "";
		JSONObject jsonObject = new JSONObject();
		StoreRecord record = null;
		
		try {
			jsonObject.put("apkname", file.getName());
			jsonObject.put("packagename", packageName);
			jsonObject.put("time", System.currentTimeMillis());
			jsonObject.put("event", 1);
			jsonObject.put("adtype", queryAdType(ctx, file.getName()));
			
			record = queryStoreRecord(ctx, "config", file.getName());
			if (null != record) {
				jsonObject.put("coreid", record.coreId);
				jsonObject.put("type", record.type);
				jsonObject.put("storeid", record.storeId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON error returns false before any request is sent or row is written.
			return false;
		}
		
		NetworkUtil networkUtil = new NetworkUtil();
		
		// 发送请求
		String rsp = networkUtil.sendRequest(buildStatUrl(ctx), null, false, null, jsonObject.toString().getBytes());
		Logger.log(tag, "rsp : " + rsp);
		
		// Returns true even when the response is empty; the inserted row then has status 0 instead
		// of 1.
		insertStatistic(ctx, file, packageName, TextUtils.isEmpty(rsp) ? 0 : 1, notificationId, record);
		return true;
	}
	
	/**
	 * 上报事件2，成功后删除统计记录
	 */
	public boolean reportPackageAdded(Context ctx, String packageName) {
		String fileName = cancelNotification(ctx, packageName);
		if (null == fileName) {
			return false;
		}
		
		// Status 2 is written before the report is sent, so the row stays marked even if sending
		// fails.
		updateStatus(ctx, fileName, packageName, 2);

		// 构建请求字符串
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("apkname", fileName);
			jsonObject.put("packagename", packageName);
			jsonObject.put("time", System.currentTimeMillis());
			jsonObject.put("event", 2);
			jsonObject.put("adtype", queryAdType(ctx, fileName));
			
			// Store ids come from the statistic row matched by package name, not from the config
			// table.
			StoreRecord record = queryStoreRecord(ctx, "statistic", packageName);
			if (null != record) {
				jsonObject.put("coreid", record.coreId);
				jsonObject.put("type", record.type);
				jsonObject.put("storeid", record.storeId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		NetworkUtil networkUtil = new NetworkUtil();
		
		// 发送请求
		String rsp = networkUtil.sendRequest(buildStatUrl(ctx), null, false, null, jsonObject.toString().getBytes());
		Logger.log(tag, "rsp : " + rsp);
		
		// The row is deleted only after a non-empty response; otherwise the status-2 row stays and
		// the method returns false.
		if (!TextUtils.isEmpty(rsp)) {
			deleteStatistic(ctx, fileName, packageName, 2);
			return true;
		}
		return false;
	}

	/**
	 * 将统计记录状态置为2
	 */
	public boolean markFinished(Context ctx, String packageName) {
		// Same lookup and notification cancel as reportPackageAdded, but nothing is sent and the
		// row is kept at status 2.
		String fileName = cancelNotification(ctx, packageName);
		if (null == fileName) {
			return false;
		}
		
		// 修改记录状态
		updateStatus(ctx, fileName, packageName, 2);
		return true;
	}
}
