package com.jalvatia.view;

/**
 * Reply to the load time report of a CustomFullAdView: the no-op FullAdCallback.
 */
class LoadAdCallback extends FullAdCallback {

	LoadAdCallback(CustomFullAdView view) {
		// Nothing is overridden, so replies are handled just as FullAdCallback handles them.
		super(view);
	}
}
