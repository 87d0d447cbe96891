package com.ximalaya.subting.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.ximalaya.subting.android.database.DataBaseHelper;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.StorageUtils;
import com.ximalaya.subting.android.util.Utilities;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import java.util.UUID;

public class MyApplication extends Application {
	/**
	 * Set in onCreate and null until the application has been created.
	 */
	private static MyApplication instance;

	/**
	 * The activity in the foreground, set and cleared by the base activities; receivers and
	 * services show their dialogs on it.
	 */
	public static volatile Activity mTopActivity;

	private DefaultHttpClient httpClient;
	private String version;
	private String deviceId;
	private boolean isAppInited = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity, service or receiver, so those find a
		// non-null instance.
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public static Context getMyApplicationContext() {
		return instance;
	}

	/**
	 * Start-up work, run by the launcher screen. The storage volumes are looked up and the media
	 * service is started on every call (a card may have come or gone, the service may have been
	 * stopped); the rest runs once per process.
	 */
	public void initApp(MyApplication app) {
		StorageUtils.determineStorageUtils(app);
		app.startService(LocalMediaService.getIntent(app));
		// Only the test-and-set of the flag is locked: a second caller returns at once while the
		// first may still be running the steps below.
		synchronized (this) {
			if (isAppInited) {
				return;
			}
			isAppInited = true;
		}
		DataBaseHelper.cleanOnAppStart(app);
		AppDataModelManage.getInstance().initSubAppData(app);
		PlayListControl.readPlayList();
		HistoryManage.getInstance().updateHistoryList(app);
	}

	/**
	 * The one HTTP client of the app. It is used at the same time by AsyncTasks, the image loader
	 * and the download pool, so its connections come from a thread-safe pool. Only plain http is
	 * registered.
	 */
	public synchronized HttpClient getHttpClient() {
		// Built once under this method's lock; every later call returns the same client.
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpProtocolParams.setUseExpectContinue(params, false);
			// 20 s to connect, then 30 s without data before a read fails.
			HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
			HttpConnectionParams.setSoTimeout(params, 30 * 1000);
			HttpConnectionParams.setSocketBufferSize(params, 8 * 1024);
			// How long a request waits for a free pooled connection.
			HttpClientParams.setConnectionManagerTimeout(params, 30 * 1000);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			PoolingClientConnectionManager manager = new PoolingClientConnectionManager(schemeRegistry);
			// At most 30 connections in all and 10 per host and port, so three busy hosts can fill
			// the pool.
			manager.setMaxTotal(30);
			manager.setDefaultMaxPerRoute(10);
			httpClient = new DefaultHttpClient(manager, params);
		}
		return httpClient;
	}

	public String getUserAgent() {
		// Gives for instance subting/1.0 (Android 4.4; MODEL); with no version name it reads
		// subting/ (Android ...).
		return "subting/" + getVersion() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/**
	 * The versionName of this package.
	 */
	public String getVersion() {
		if (version == null) {
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Exception e) {
				Logger.log(e);
			}
			// Never null afterwards: a failed lookup caches the empty string and is not tried
			// again.
			if (version == null) {
				version = "";
			}
		}
		return version;
	}

	/**
	 * The device's ANDROID_ID; a device without one gets a random id that is kept in the
	 * settings.
	 */
	public String getDeviceId_2() {
		if (deviceId == null) {
			String id = null;
			try {
				id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				Logger.log(e);
			}
			if (Utilities.isBlank(id)) {
				SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(this);
				id = sp.getString("deviceId_2");
				if (Utilities.isBlank(id)) {
					// 32 hex characters: the 36-character UUID without its four dashes.
					id = UUID.randomUUID().toString().replace("-", "");
					// Saved so the fallback id stays the same across restarts.
					sp.saveString("deviceId_2", id);
				}
			}
			deviceId = id;
		}
		return deviceId;
	}
}
