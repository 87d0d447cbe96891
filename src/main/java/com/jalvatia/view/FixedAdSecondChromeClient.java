package com.jalvatia.view;

/**
 * The chrome client of the second banner WebView; same behaviour as FixedAdChromeClient.
 */
class FixedAdSecondChromeClient extends FixedAdChromeClient {

	FixedAdSecondChromeClient(FixedAdView fixedAdView) {
		// Overrides nothing; the second WebView gets its own instance of the same behaviour.
		super(fixedAdView);
	}
}
