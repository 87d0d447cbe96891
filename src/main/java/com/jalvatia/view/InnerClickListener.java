package com.jalvatia.view;

import android.view.View;

/**
 * Click on the inner ad's image. The bundled house ad has no link, so nothing happens.
 */
class InnerClickListener implements View.OnClickListener {

	private final InnerAdView view;

	InnerClickListener(InnerAdView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
	}
}
