/*
 * Takes ad request results for an EventAdView. An AdConfig response is shown, and any other
 * response type is ignored.
 */
package com.jalvatia.view;

import com.jalvatia.config2.AdConfig;
import com.jalvatia.config2.AdResponse;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdEventListener;

class EventAdListener implements AdEventListener {

	final EventAdView view;

	EventAdListener(EventAdView view) {
		this.view = view;
	}

	@Override
	public void onError(final PBException exception) {
		
		// Error 113 reuses the static cached ad when one exists and then returns, so the cache is
		// kept and no error is reported.
		if (exception.getErrorCode() == 113) {
			// 使用缓存广告
			if (EventAdView.cachedAd != null) {
				view.showAd(EventAdView.cachedAd);
				return;
			}
		}

		// 删除上一次的缓存
		EventAdView.cachedAd = null;

		if (this.view.listener != null) {
			// Posted to the view's handler, so the listener is called on that handler's thread.
			this.view.handler.post(new EventAdErrorRunnable(this, exception));
		}
	}

	@Override
	public void onResult(AdResponse result) {
		if (result instanceof AdConfig) {
			AdConfig adConfig = (AdConfig) result;
			view.showAd(adConfig);
		}
	}

}
