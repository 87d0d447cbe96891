/*
 * Removes the inner ad when back is pressed on its image; all other keys pass through.
 */
package com.jalvatia.view;

import android.view.KeyEvent;
import android.view.View;

/**
 * Back on the inner ad's image removes the ad.
 */
class InnerKeyListener implements View.OnKeyListener {

	private final InnerAdView view;

	InnerKeyListener(InnerAdView view) {
		this.view = view;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		// Dismissing only on key-down avoids a second dismiss on key-up, and returning true for
		// both stops the activity from also handling back.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			this.view.dismiss();
		}
		return true;
	}
}
