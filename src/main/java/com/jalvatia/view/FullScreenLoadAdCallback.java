package com.jalvatia.view;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.ResponseListener;

/**
 * Reply to the load time report (LoadAdRequest) of a FullScreenAdView; the reply is not used.
 */
class FullScreenLoadAdCallback implements ResponseListener {

	private final FullScreenAdView view;

	FullScreenLoadAdCallback(FullScreenAdView view) {
		this.view = view;
	}

	@Override
	public void onReturn(String result) {
	}

	@Override
	public void onReturnError(PBException exception) {
	}
}
