/*
 * Detects a tap on the full ad. The down position is stored on the view, and an up at exactly the
 * same coordinates calls adListener.onTouched.
 */
package com.jalvatia.view;

import android.view.MotionEvent;
import android.view.View;

class FullAdTouchListener implements View.OnTouchListener {

	private final CustomFullAdView view;

	FullAdTouchListener(CustomFullAdView view) {
		this.view = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.view.touchDownX = event.getX();
			this.view.touchDownY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// Any movement between down and up, even a fraction of a pixel, means no tap.
			if (event.getX() == this.view.touchDownX && event.getY() == this.view.touchDownY) {
				if (this.view.adListener != null) {
					this.view.adListener.onTouched();
				}
			}
			break;

		default:
			break;
		}

		// Returning false leaves the event unconsumed, so the view still receives it.
		return false;
	}

}
