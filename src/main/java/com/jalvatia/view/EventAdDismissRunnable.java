/*
 * Hides the EventAdView's ad, then tells its listener, if there is one, that the screen was
 * dismissed.
 */
package com.jalvatia.view;

class EventAdDismissRunnable implements Runnable {

	private final EventAdView view;

	EventAdDismissRunnable(EventAdView view) {
		this.view = view;
	}

	@Override
	public void run() {

		view.hideAd();

		if (this.view.listener != null) {
			this.view.listener.onDismissScreen();
		}

	}
}
