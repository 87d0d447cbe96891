package com.jalvatia.view;

/**
 * The client of the second banner WebView; same behaviour as FixedAdWebViewClient.
 */
class FixedAdSecondWebViewClient extends FixedAdWebViewClient {

	FixedAdSecondWebViewClient(FixedAdView fixedAdView) {
		// Overrides nothing; the second WebView gets its own instance of the same behaviour.
		super(fixedAdView);
	}
}
