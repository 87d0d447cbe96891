package com.jalvatia.view;

import com.jalvatia.exception.PBException;

/**
 * Tells the full-screen ad's listener that the platform is too old (error -700).
 */
class LegacyAdRunnable implements Runnable {

	private final FullScreenAdView view;

	LegacyAdRunnable(FullScreenAdView view) {
		this.view = view;
	}

	@Override
	public void run() {
		// With no listener the failure goes unreported.
		if (view.adListener != null) {
			view.adListener.onFailedToReceiveAd(new PBException(-700));
		}
	}
}
