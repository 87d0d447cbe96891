/*
 * Before each draw, copies the view's measured size into adWidth and adHeight, then shrinks them
 * to a density-scaled cap and an exact 3:2 shape, with the long side on the longer axis. Returning
 * true lets the draw go ahead.
 */
package com.jalvatia.view;

import android.content.Context;
import android.view.ViewTreeObserver;

/**
 * Measures the Ad and sets the appropriate Ad size values.
 */
class AdSizeOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

	private final CustomFullAdView view;
	private final Context context;

	AdSizeOnPreDrawListener(CustomFullAdView adView, Context myContext) {
		view = adView;
		context = myContext;
	}

	@Override
	public boolean onPreDraw() {
		view.adWidth = view.getMeasuredWidth();
		view.adHeight = view.getMeasuredHeight();

		float density = context.getResources().getDisplayMetrics().density;
		// Equal sides take the portrait branch.
		if (view.adWidth > view.adHeight) {
			if (view.adWidth > 900 * density) {
				view.adWidth = (int) (900 * density);
			}

			if (view.adHeight > 600 * density) {
				view.adHeight = (int) (600 * density);
			}

			// For example, at density 2 a measured 2000x1000 has its width capped to 1800. The
			// ratio 1.8 is above 1.5, so the width becomes 1000 * 1.5 = 1500.
			if (view.adWidth / (double) view.adHeight > 3.0 / 2) {
				view.adWidth = (int) (view.adHeight * 3.0 / 2);
			} else {
				view.adHeight = view.adWidth * 4 / 6;
			}

		} else {
			if (view.adHeight > 900 * density) {
				view.adHeight = (int) (900 * density);
			}

			if (view.adWidth > (int) (600 * density)) {
				view.adWidth = (int) (600 * density);
			}

			// If both sides are zero, the double ratio is NaN, so the test fails and the width
			// stays 0.
			if (view.adHeight / (double) view.adWidth > 3.0 / 2) {
				view.adHeight = view.adWidth * 6 / 4;
			} else {
				view.adWidth = view.adHeight * 4 / 6;
			}
		}
		return true;
	}
}
