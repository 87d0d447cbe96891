/*
 * Tells the EventAdView listener that loading failed with error code -700.
 */
package com.jalvatia.view;

import com.jalvatia.exception.PBException;

class EventAdFailRunnable implements Runnable {

	private final EventAdView view;

	EventAdFailRunnable(EventAdView view) {
		this.view = view;
	}

	@Override
	public void run() {

		// Assumes that listener is non-null.
		view.listener.onFailedToReceiveAd(new PBException(-700));
	}

}
