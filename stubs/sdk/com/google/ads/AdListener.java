/*
 * Stand-in for com.google.ads.AdListener of the legacy Google AdMob SDK (GoogleAdMobAdsSdk 6.x, a
 * closed jar): the callbacks of an AdView.
 */
package com.google.ads;

public interface AdListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
