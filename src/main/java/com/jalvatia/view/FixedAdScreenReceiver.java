package com.jalvatia.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops the banner's timers while the screen is off, and loads again when the user is back
 * (user present, or screen on without a lock screen).
 */
final class FixedAdScreenReceiver extends BroadcastReceiver {

	final FixedAdView fixedAdView;

	FixedAdScreenReceiver(final FixedAdView fixedAdView) {
		this.fixedAdView = fixedAdView;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			// A null token drops every pending callback and message of the handler, refresh and
			// hide tasks alike.
			fixedAdView.handler.removeCallbacksAndMessages(null);
		} else if (Intent.ACTION_USER_PRESENT.equals(action)
				|| (Intent.ACTION_SCREEN_ON.equals(action) && !fixedAdView.isKeyguardLocked())) {
			// Screen on under a lock screen waits for USER_PRESENT. A null request means no ad was
			// asked for, so nothing loads.
			if (!fixedAdView.destroyed && fixedAdView.request != null) {
				fixedAdView.loadAd(fixedAdView.request);
			}
		}
	}
}
