package com.jalvatia.view;

import android.view.View;

/**
 * The close button of the inner ad.
 */
class InnerCloseListener implements View.OnClickListener {

	private final InnerAdView view;

	InnerCloseListener(InnerAdView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		// Only dismisses; no report is sent from here.
		this.view.dismiss();
	}
}
