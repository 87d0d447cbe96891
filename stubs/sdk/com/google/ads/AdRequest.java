/*
 * Stand-in for com.google.ads.AdRequest of the legacy Google AdMob SDK (GoogleAdMobAdsSdk 6.x, a
 * closed jar): a request for AdView.loadAd, and the error codes of a failed load.
 */
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}

	public AdRequest() {
	}
}
