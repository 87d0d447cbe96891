package com.jalvatia.view;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.ResponseListener;

/**
 * Reply to the load time report (LoadAdRequest) of a FullScreenAdView; the reply is not used.
 */
class IconCallback implements ResponseListener {

	private final FullScreenAdView view;

	IconCallback(FullScreenAdView view) {
		this.view = view;
	}

	@Override
	public void onReturn(String result) {
	}

	@Override
	public void onReturnError(PBException exception) {
	}
}
