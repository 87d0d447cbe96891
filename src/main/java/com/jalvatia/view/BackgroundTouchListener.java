package com.jalvatia.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * Keeps touches on the dimmed area around the full-screen ad from reaching the screen below.
 */
class BackgroundTouchListener implements View.OnTouchListener {

	private final FullScreenAdView view;

	BackgroundTouchListener(FullScreenAdView view) {
		this.view = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
