package com.jalvatia.view;

import android.view.KeyEvent;
import android.view.View;

/**
 * Back in the custom full-screen ad goes back in its page, or destroys the ad on the first page
 * (as CustomFullAdView.onKeyDown does).
 */
class FullAdKeyListener implements View.OnKeyListener {

	private final CustomFullAdView view;

	FullAdKeyListener(CustomFullAdView view) {
		this.view = view;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		// Acts on key down only. Returning true for up as well keeps back from reaching the
		// activity.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (this.view.webView != null && this.view.webView.canGoBack()) {
				this.view.webView.goBack();
			} else {
				// On the first page the whole ad is destroyed rather than only dismissed.
				this.view.destroy();
			}
		}
		return true;
	}
}
