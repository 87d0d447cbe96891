/*
 * Loads the ad settings cached in the private "adconfig" preferences and applies the stored log
 * level to SdkLog. It then starts a ConfigTask that fetches fresh settings in the background. The
 * fields are read before that task runs, so values it saves only take effect the next time an
 * AdConfig is constructed.
 */
package com.qq.e.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.qq.e.util.SdkLog;

public final class AdConfig {

	/**
	 * Keys that ConfigTask copies from the remote JSON into preferences; no other names are saved.
	 */
	static final String[] configKeys = new String[] { "confurl", "jsver",
			"noDetectDownload", "adshowtouser", "adlog" };
	private String confUrl;
	private String jsVersion;
	private String noDetectDownload;
	private String adShowToUser;

	Context context;

	protected AdConfig(final Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"adconfig", Context.MODE_PRIVATE);
		this.confUrl = sharedPreferences.getString("confurl",
				"http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/1.1/version.js");

		this.jsVersion = sharedPreferences.getString("jsver", "");
		this.noDetectDownload = sharedPreferences.getString("noDetectDownload",
				"");
		this.adShowToUser = sharedPreferences.getString("adshowtouser", "");
		// Only "1" or "0" changes SdkLog.debugLevel; an empty or any other value leaves the
		// current level unchanged.
		String logLevel = sharedPreferences.getString("adlog", "");
		if (logLevel.equals("1")) {
			SdkLog.debugLevel = 1;
		} else if (logLevel.equals("0")) {
			SdkLog.debugLevel = 0;
		}
		// context must be set before the task starts, because ConfigTask.onPostExecute reads it to
		// open the same preferences.
		this.context = context;
		// refresh the stored config from the remote config url
		final ConfigTask configTask = new ConfigTask(this);
		configTask.execute(new String[] { confUrl });
	}

	public final String getJsVersion() {
		return jsVersion;
	}

	public final String getAdShowToUser() {
		return adShowToUser;
	}
}
