package com.jalvatia.view;

/**
 * Reply to the display time report of a CustomFullAdView: the no-op FullAdCallback.
 */
class CloseAdCallback extends FullAdCallback {

	CloseAdCallback(CustomFullAdView view) {
		super(view);
	}
}
