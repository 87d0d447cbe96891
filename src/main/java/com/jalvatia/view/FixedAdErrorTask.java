/*
 * Runnable that FixedAdListener posts after a failed request. It first schedules the next request
 * after the view's displayInterval, so the retry is queued even if the listener throws, and then
 * forwards the error to the view's listener when one is set.
 */
package com.jalvatia.view;

import com.jalvatia.exception.PBException;

final class FixedAdErrorTask implements Runnable {

	final FixedAdListener parent;
	final PBException error;

	FixedAdErrorTask(final FixedAdListener parent, final PBException error) {
		this.parent = parent;
		this.error = error;
	}

	@Override
	public void run() {
		parent.fixedAdView.scheduleRequest(parent.fixedAdView.displayInterval,
				true);
		if (parent.fixedAdView.listener != null) {
			parent.fixedAdView.listener.onFailedToReceiveAd(error); // 获取广告数据失败
		}
	}

}
