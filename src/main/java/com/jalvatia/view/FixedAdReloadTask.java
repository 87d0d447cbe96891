/*
 * Runnable that asks its FixedAdView to schedule another request after the view's requestInterval.
 */
package com.jalvatia.view;

final class FixedAdReloadTask implements Runnable {

	final FixedAdView fixedAdView;

	FixedAdReloadTask(final FixedAdView fixedAdView) {
		this.fixedAdView = fixedAdView;
	}

	@Override
	public void run() {
		fixedAdView.scheduleRequest(fixedAdView.requestInterval, true); // 请求广告数据
	}

}
