package com.jalvatia.view;

import android.view.View;

/**
 * The close button of the custom full-screen ad: a normal close (state 0) that reports the
 * display time and, in reload mode, preloads the next ad.
 */
class CloseButtonClickListener implements View.OnClickListener {

	private final CustomFullAdView view;

	CloseButtonClickListener(CustomFullAdView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		// Set before dismiss() is called, so the state is already 0 while the view is dismissed.
		this.view.closeState = 0;
		this.view.dismiss();
	}
}
