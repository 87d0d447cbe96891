/*
 * Runnable that reports failure to a CustomFullAdView's adListener, passing a PBException built
 * with code -700.
 */
package com.jalvatia.view;

import com.jalvatia.exception.PBException;

final class CustomFullAdErrorTask implements Runnable {

	final CustomFullAdView adView;

	CustomFullAdErrorTask(CustomFullAdView adView) {
		this.adView = adView;
	}

	@Override
	public void run() {
		adView.adListener.onFailedToReceiveAd(new PBException(-700));
	}

}
