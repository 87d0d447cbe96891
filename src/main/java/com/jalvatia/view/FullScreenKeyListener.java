package com.jalvatia.view;

import android.view.KeyEvent;
import android.view.View;

/**
 * Back in the full-screen ad goes back in its page, or closes the ad on the first page.
 */
class FullScreenKeyListener implements View.OnKeyListener {

	private final FullScreenAdView view;

	FullScreenKeyListener(FullScreenAdView view) {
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
				// On the first page back closes the ad as the close image does, display time
				// report included.
				new FullScreenCloseListener(this.view).onClick(v);
			}
		}
		return true;
	}
}
