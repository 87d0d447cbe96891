/*
 * Response callback for CustomFullAdView in which both methods are empty, so any result or error
 * passed to it is dropped.
 */
package com.jalvatia.view;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.ResponseListener;

class FullAdCallback implements ResponseListener {

	private final CustomFullAdView view;

	FullAdCallback(CustomFullAdView view) {
		this.view = view;
	}

	@Override
	public void onReturnError(PBException exception) {

	}

	@Override
	public void onReturn(String result) {

	}
}
