package com.qq.e.ads;

/**
 * The ad the banner currently shows, as far as the native side knows it.
 * No click id is known to the native side, so click pings wait until the ad is on screen.
 */
public final class AdInfo {

	/**
	 * Stays null in this class, so callers of getClickId must allow for null.
	 */
	private String clickId;

	public final String getClickId() {
		return clickId;
	}
}
