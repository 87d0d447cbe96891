package com.jalvatia.view;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.jalvatia.exception.PBException;

/**
 * Passes the events of an AdMob banner shown by FixedAdView to its listener. The load itself was
 * already reported by FixedAdShowTask, so a received banner only marks the view as showing.
 */
class FixedAdMobListener implements AdListener {

	final FixedAdView fixedAdView;

	FixedAdMobListener(FixedAdView fixedAdView) {
		this.fixedAdView = fixedAdView;
	}

	@Override
	public void onReceiveAd(Ad ad) {
		// No listener call here, so a received banner is not reported a second time.
		fixedAdView.showing = true;
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		fixedAdView.showing = false;
		if (fixedAdView.listener != null) {
			// The AdMob error code is dropped; the listener always gets -400, whatever the cause.
			fixedAdView.listener.onFailedToReceiveAd(new PBException(-400));
		}
	}

	@Override
	public void onPresentScreen(Ad ad) {
		if (fixedAdView.listener != null) {
			fixedAdView.listener.onPresentScreen();
		}
	}

	@Override
	public void onDismissScreen(Ad ad) {
		if (fixedAdView.listener != null) {
			fixedAdView.listener.onDismissScreen();
		}
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}
}
