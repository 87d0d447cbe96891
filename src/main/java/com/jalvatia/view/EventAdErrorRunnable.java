/*
 * Delivers a stored load error to the EventAdView listener, which it reaches through an
 * EventAdListener.
 */
package com.jalvatia.view;

import com.jalvatia.exception.PBException;

class EventAdErrorRunnable implements Runnable {

	private final EventAdListener listener;
	private final PBException error;

	EventAdErrorRunnable(EventAdListener listener, PBException exception) {
		this.listener = listener;
		this.error = exception;
	}

	@Override
	public void run() {
		// There is no null check here, because EventAdListener posts this only after it sees a
		// listener.
		this.listener.view.listener.onFailedToReceiveAd(error);
	}
}
