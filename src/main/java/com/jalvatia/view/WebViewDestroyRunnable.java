/*
 * Tears down the AdMob adView held by the listener's EventAdView. It removes the children,
 * destroys the view and clears the field, so a second run does nothing.
 */
package com.jalvatia.view;

class WebViewDestroyRunnable implements Runnable {

	private final AdMobListener adListener;

	WebViewDestroyRunnable(AdMobListener listener) {
		this.adListener = listener;
	}

	@Override
	public void run() {
		if (this.adListener.view.adView != null) {
			this.adListener.view.adView.removeAllViews();
			this.adListener.view.adView.destroy();
			this.adListener.view.adView = null;
		}
	}

}
