/*
 * Routes the outcome of a FixedAdView's ad request back to that view, and does nothing once the
 * view is destroyed. An AdConfig result starts a transition. Error code 113 replays the static
 * cachedAd, which is shared by all FixedAdView instances. Any other error clears that cache and
 * posts a FixedAdErrorTask to the view's handler.
 */
package com.jalvatia.view;

import com.jalvatia.config2.AdConfig;
import com.jalvatia.config2.AdResponse;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdEventListener;

final class FixedAdListener implements AdEventListener {

	final FixedAdView fixedAdView;

	FixedAdListener(FixedAdView fixedAdView) {
		this.fixedAdView = fixedAdView;
	}

	@Override
	public void onResult(final AdResponse result) {
		// A result that is not an AdConfig is dropped: no listener call and no rescheduling
		// follow.
		if (result instanceof AdConfig && !fixedAdView.destroyed) {
			final AdConfig config = (AdConfig) result;
			fixedAdView.startTransition(config);
		}
	}

	@Override
	public void onError(PBException e) {
		if (!fixedAdView.destroyed) {
			if (e.getErrorCode() == 113
					&& FixedAdView.cachedAd != null) {
				// fall back to the cached ad
				fixedAdView.startTransition(FixedAdView.cachedAd);
			} else {
				FixedAdView.cachedAd = null;
				fixedAdView.handler.post(new FixedAdErrorTask(this, e));
			}
		}
	}

}
