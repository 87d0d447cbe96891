/*
 * Loads the app wall settings cached in the adconfig preferences, with defaults, and starts a
 * ConfigFetchTask that refreshes those preferences from the config url. The refresh writes
 * preferences only, so fetched values apply when a later AppwallConfig is built.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppwallConfig {
	protected AppwallConfig(Context c) {
		SharedPreferences sp = c.getSharedPreferences("adconfig", Context.MODE_PRIVATE);
		confUrl = sp.getString("confurl",
				"http://static.example/mob/sdk/1.2/version.js");
		this.jsVersion = sp.getString("jsver", "");
		this.noDetectDownload = sp.getString("noDetectDownload", "");
		this.showToUser = sp.getString("adshowtouser", "");
		this.enabled = sp.getString("matchpkg", "");
		this.context = c;
		new ConfigFetchTask(this).execute(new String[] { confUrl });
	}

	/**
	 * Keys copied from the fetched JSON; they match the preference names the constructor reads.
	 */
	static final String[] CONFIG_KEYS = { "confurl", "jsver",
			"noDetectDownload", "adshowtouser", "matchpkg" };
	private String confUrl;
	private String jsVersion;
	private String noDetectDownload, showToUser;
	private String enabled;
	Context context;

	protected final String getJsVersion() {
		return this.jsVersion;
	}

	protected final String getNoDetectDownload() {
		return noDetectDownload;
	}

	protected final String getShowToUser() {
		return showToUser;
	}

	protected final boolean isEnabled() {
		// True only for exactly "1"; the empty default gives false.
		if (this.enabled != null && this.enabled.equals("1")) {
			return true;
		}
		return false;
	}

}
