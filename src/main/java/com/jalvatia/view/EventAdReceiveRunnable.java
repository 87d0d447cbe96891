/*
 * Tells the EventAdView listener that an ad arrived, and the listener must be non-null.
 */
package com.jalvatia.view;

class EventAdReceiveRunnable implements Runnable {

	private final EventAdView view;

	EventAdReceiveRunnable(EventAdView view) {
		this.view = view;
	}

	@Override
	public void run() {

		this.view.listener.onReceiveAd();
	}

}
