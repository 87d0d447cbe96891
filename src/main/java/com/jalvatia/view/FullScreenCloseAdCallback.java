package com.jalvatia.view;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.ResponseListener;

/**
 * Reply to the display time report (CloseAdRequest) of a FullScreenAdView; the reply is not used.
 */
class FullScreenCloseAdCallback implements ResponseListener {

	private final FullScreenAdView view;

	FullScreenCloseAdCallback(FullScreenAdView view) {
		this.view = view;
	}

	@Override
	public void onReturn(String result) {
	}

	@Override
	public void onReturnError(PBException exception) {
	}
}
