package com.jalvatia.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a tap on the full-screen ad (finger lifted where it went down) as onTouched.
 */
class WebViewTouchListener implements View.OnTouchListener {

	private final FullScreenAdView view;

	WebViewTouchListener(FullScreenAdView view) {
		this.view = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.view.touchX = event.getX();
			this.view.touchY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// Exact float equality: the lift must land on the very coordinates of the down, or no
			// tap is reported.
			if (event.getX() == this.view.touchX && event.getY() == this.view.touchY) {
				if (this.view.adListener != null) {
					this.view.adListener.onTouched();
				}
			}
			break;
		default:
			break;
		}
		// Returning false lets the WebView handle the touch as well.
		return false;
	}
}
