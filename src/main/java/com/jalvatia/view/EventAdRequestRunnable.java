/*
 * Defers view.requestAd with the given request to whatever thread runs this Runnable, such as
 * through a Handler post.
 */
package com.jalvatia.view;

import com.jalvatia.request.EventAdRequest;

class EventAdRequestRunnable implements Runnable {

	private final EventAdView view;
	private final EventAdRequest request;

	EventAdRequestRunnable(EventAdView view, EventAdRequest request) {
		this.view = view;
		this.request = request;
	}

	@Override
	public void run() {
		view.requestAd(request);
	}

}
