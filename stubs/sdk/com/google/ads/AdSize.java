/*
 * Stand-in for com.google.ads.AdSize of the legacy Google AdMob SDK (GoogleAdMobAdsSdk 6.x, a
 * closed jar): banner sizes in dp.
 */
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
