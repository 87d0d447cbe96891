package com.ximalaya.subting.android.model.check_version;

/**
 * What an upgrade message carries: the new version, its APK URL, the download percentage and the
 * text to show.
 */
public class MsgCarry {
	private String serverVersion;
	private String downloadUrl;
	private int percent;
	/**
	 * The only public field; the three-argument constructor leaves it null.
	 */
	public String message;

	public MsgCarry(String serverVersion, String downloadUrl, int percent) {
		this.serverVersion = serverVersion;
		this.downloadUrl = downloadUrl;
		this.percent = percent;
	}

	public MsgCarry(String serverVersion, String downloadUrl, int percent, String message) {
		this(serverVersion, downloadUrl, percent);
		this.message = message;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public int getPercent() {
		return percent;
	}
}
