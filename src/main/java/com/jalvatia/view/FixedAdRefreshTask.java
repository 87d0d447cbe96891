package com.jalvatia.view;

/**
 * Runs every request interval: loads the next banner unless the view is destroyed or the screen
 * is locked (the screen receiver starts the timers again once the user is back).
 */
final class FixedAdRefreshTask implements Runnable {

	final FixedAdView fixedAdView;

	FixedAdRefreshTask(final FixedAdView fixedAdView) {
		this.fixedAdView = fixedAdView;
	}

	@Override
	public void run() {
		// A locked screen skips this load, and nothing is scheduled from here; the screen receiver
		// resumes loading.
		if (!fixedAdView.destroyed && !fixedAdView.isKeyguardLocked()) {
			fixedAdView.loadAd(fixedAdView.request);
		}
	}
}
