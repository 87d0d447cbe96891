package com.qq.e.ads;

/**
 * Keeps the last banner view that was created.
 */
public final class AdServiceManager {

	private static AdView adView;

	/**
	 * Each new banner replaces the previous one; only the latest is kept.
	 */
	static void setAdview(AdView pAdView) {
		adView = pAdView;
	}
}
