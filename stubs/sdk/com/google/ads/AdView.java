/*
 * Stand-in for com.google.ads.AdView of the legacy Google AdMob SDK (GoogleAdMobAdsSdk 6.x, a
 * closed jar). It does no network work: loadAd shows a plain grey placeholder of the banner size
 * with the word "Ad" and then, on the main looper, tells the listener onReceiveAd, as a served
 * banner would. After destroy() nothing is shown or reported.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout implements Ad {

	private final AdSize adSize;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener adListener;
	private boolean destroyed = false;

	/**
	 * The ad unit id is ignored here; the real AdView requests its ads for that unit.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adSize = adSize;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/**
	 * The request is ignored here, unlike the real AdView, which sends its keywords and test
	 * devices with the ad request.
	 */
	public void loadAd(AdRequest request) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) {
					return;
				}
				showPlaceholder();
				if (adListener != null) {
					adListener.onReceiveAd(AdView.this);
				}
			}
		});
	}

	public void destroy() {
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
		removeAllViews();
		adListener = null;
	}

	private void showPlaceholder() {
		if (getChildCount() > 0) {
			return;
		}
		TextView placeholder = new TextView(getContext());
		placeholder.setText("Ad");
		placeholder.setTextColor(Color.rgb(0x33, 0x33, 0x33));
		placeholder.setBackgroundColor(Color.rgb(0xdd, 0xdd, 0xdd));
		placeholder.setGravity(Gravity.CENTER);
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adSize.width,
				getResources().getDisplayMetrics());
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adSize.height,
				getResources().getDisplayMetrics());
		LayoutParams params = new LayoutParams(width, height);
		params.addRule(CENTER_IN_PARENT);
		addView(placeholder, params);
	}
}
