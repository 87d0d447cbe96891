package com.jalvatia.view;

import android.view.View;

/**
 * Closes the full-screen ad: reports how long it was shown (in seconds), removes it, and with
 * auto load preloads the next one.
 */
class FullScreenCloseListener implements View.OnClickListener {

	private final FullScreenAdView view;

	FullScreenCloseListener(FullScreenAdView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		// A showTime of 0 means never shown and gives 0. Shown for 12900 ms reports 12, since the
		// division truncates.
		int seconds = view.showTime > 0 ? (int) ((System.currentTimeMillis() - view.showTime) / 1000) : 0;
		view.reportViewDuration(seconds);
		view.dismiss();
		// The preload starts after dismiss, so the next ad loads while none is on screen.
		if (view.autoLoad) {
			view.fetchAd(true);
		}
	}
}
