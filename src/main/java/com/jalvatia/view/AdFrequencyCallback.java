package com.jalvatia.view;

/**
 * Reply to the ad frequency report of a CustomFullAdView: the no-op FullAdCallback.
 */
class AdFrequencyCallback extends FullAdCallback {

	AdFrequencyCallback(CustomFullAdView view) {
		// Nothing is overridden, so replies are handled just as FullAdCallback handles them.
		super(view);
	}
}
