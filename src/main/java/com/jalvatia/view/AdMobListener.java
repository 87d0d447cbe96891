/*
 * Forwards AdMob ad callbacks to the owning EventAdView's listener, and only when one is set. When
 * the ad screen is presented, it also posts a WebViewDestroyRunnable to the view's handler, which
 * tears down the view's adView after the configured delay.
 */
package com.jalvatia.view;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.jalvatia.exception.PBException;

class AdMobListener implements AdListener {

	final EventAdView view;
	private final int delaySeconds;

	AdMobListener(EventAdView eventAdView, int delaySeconds) {
		this.view = eventAdView;
		this.delaySeconds = delaySeconds;
	}

	@Override
	public void onDismissScreen(Ad ad) {
		if (this.view.listener != null) {
			this.view.listener.onDismissScreen();
		}
	}

	/**
	 * The AdMob error code is dropped, and the listener always gets error code -400.
	 */
	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		if (this.view.listener != null) {
			this.view.listener.onFailedToReceiveAd(new PBException(-400));
		}
	}

	@Override
	public void onLeaveApplication(Ad ad) {

	}

	@Override
	public void onPresentScreen(Ad ad) {
		if (this.view.listener != null) {
			this.view.listener.onPresentScreen();
			this.view.hideTask = new WebViewDestroyRunnable(this);
			// The delay is in milliseconds, so 5 seconds gives 5000. A product below zero, from a
			// negative delay or from one that wraps past the int range, becomes Integer.MAX_VALUE.
			int delayTime = delaySeconds * 1000 < 0 ? Integer.MAX_VALUE : delaySeconds * 1000;
			this.view.handler.postDelayed(this.view.hideTask, delayTime);
		}
	}

	@Override
	public void onReceiveAd(Ad ad) {
		if (this.view.listener != null) {
			this.view.listener.onReceiveAd();
		}
	}

}
