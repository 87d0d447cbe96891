package com.jalvatia.view;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.ResponseListener;

/**
 * Reply to the ad frequency report (AdFrequencyRequest) of a FullScreenAdView; the reply is not used.
 */
class FullScreenAdFrequencyCallback implements ResponseListener {

	private final FullScreenAdView view;

	FullScreenAdFrequencyCallback(FullScreenAdView view) {
		this.view = view;
	}

	@Override
	public void onReturn(String result) {
	}

	@Override
	public void onReturnError(PBException exception) {
	}
}
