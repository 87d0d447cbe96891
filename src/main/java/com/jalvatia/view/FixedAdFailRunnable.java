/*
 * Tells the FixedAdView listener that loading failed with error code -700, and the listener must
 * be non-null.
 */
package com.jalvatia.view;

import com.jalvatia.exception.PBException;

class FixedAdFailRunnable implements Runnable {
	private final FixedAdView view;

	FixedAdFailRunnable(FixedAdView view) {
		this.view = view;
	}

	@Override
	public void run() {

		view.listener.onFailedToReceiveAd(new PBException(-700));

	}
}
