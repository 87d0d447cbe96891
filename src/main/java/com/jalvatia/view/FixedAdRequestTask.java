package com.jalvatia.view;

import android.view.View;

/**
 * Runs when the display interval is over: hides the banner. When it was scheduled after an
 * error or without an ad (initialRequest), no ad was on show, so no dismiss is reported.
 */
final class FixedAdRequestTask implements Runnable {

	final FixedAdView fixedAdView;
	final boolean initialRequest;

	FixedAdRequestTask(final FixedAdView fixedAdView, final boolean initialRequest) {
		this.fixedAdView = fixedAdView;
		this.initialRequest = initialRequest;
	}

	@Override
	public void run() {
		// Read before clearing, so a dismiss is reported only for a banner that was on show, and
		// only once.
		boolean wasShowing = fixedAdView.showing;
		fixedAdView.showing = false;
		// GONE also frees the banner's layout space.
		fixedAdView.setVisibility(View.GONE);
		if (wasShowing && !initialRequest && fixedAdView.listener != null) {
			fixedAdView.listener.onDismissScreen();
		}
	}
}
