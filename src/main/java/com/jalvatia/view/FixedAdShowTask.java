/*
 * Runnable that presents a received AdConfig on a FixedAdView and reports the outcome to the
 * view's listener. An empty item count together with size 0 counts as failure, code -500.
 * Otherwise onReceiveAd fires, and the config's version and size pick the display path.
 */
package com.jalvatia.view;

import android.text.TextUtils;

import com.jalvatia.config2.AdConfig;
import com.jalvatia.exception.PBException;

final class FixedAdShowTask implements Runnable{

		final FixedAdView fixedAdView;
		final AdConfig adData;
	
		FixedAdShowTask (FixedAdView fixedAdView, AdConfig adData) {
			this.fixedAdView = fixedAdView;
			this.adData = adData;
		}
		@Override
		public void run() {
			if (TextUtils.isEmpty(adData.getItemCount())
					&& adData.getSize() == 0) {
				if (fixedAdView.listener != null) {
					fixedAdView.listener.onFailedToReceiveAd(new PBException(-500));
				}
			} else {
				if (fixedAdView.listener != null) {
					fixedAdView.listener.onReceiveAd();
				}
				// A positive version with size 0 falls back to showWebAd. With version 0 or less
				// and size 0, nothing is displayed even though onReceiveAd has already fired.
				if (adData.getVersion() > 0) {
					if (adData.getSize() > 0) {
						fixedAdView.showAdMob(adData);
					} else {
						fixedAdView.showWebAd(adData);
					}
				} else {
					if (adData.getSize() > 0) {
						fixedAdView.showAdMob(adData);
					}
				}
			}	
		}
	}
