package com.jalvatia.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * The dimmed area around the full-screen ad: a tap there closes the ad (as the close image does),
 * and no touch reaches the screen below.
 */
class BackgroundTouchListener implements View.OnTouchListener {

	private final FullScreenAdView view;

	BackgroundTouchListener(FullScreenAdView view) {
		this.view = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Closing only on ACTION_UP makes one tap close the ad once, not once on down and again on
		// move.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			new FullScreenCloseListener(this.view).onClick(v);
		}
		// True consumes every event, so none reach the screen below.
		return true;
	}
}
