/*
 * Shows one ad at a time, centered in this layout, either as an HTML page in a WebView or as an
 * AdMob banner. loadAd throttles loading. Within 16 seconds of the last network load it reuses the
 * static cachedAd or retries later; otherwise requestAd POSTs through JalvaTia with an
 * EventAdListener. showAd picks the path from the config's size: nonzero builds an AdMob view on
 * the handler, and zero hands the config to the handler as message 0. showWebAd replaces any
 * current WebView and schedules hideTask to hide it after the display interval; hideAd and destroy
 * cancel that task and tear the WebView down.
 */
package com.jalvatia.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.jalvatia.JalvaTia;
import com.jalvatia.config2.AdConfig;
import com.jalvatia.device.DeviceUtils;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.request.EventAdRequest;

public class EventAdView extends RelativeLayout {
	
	Context context = null;
	WebView webView = null;
	Handler handler;
	AdListener listener = null;
	AdView adView = null;
	Runnable hideTask = null;
	private JalvaTia jalvaTia = null; 
	private boolean showing = false;
	/**
	 * Seconds each web ad stays up. With the default Integer.MAX_VALUE, showWebAd's multiplication
	 * by 1000 wraps to -1000, which it then turns into Integer.MAX_VALUE milliseconds.
	 */
	private int displayInterval = Integer.MAX_VALUE;
	/**
	 * Point of the last ACTION_DOWN; -1 until the first touch.
	 */
	float downX = -1,downY = -1;
	OnKeyListener keyListener;
	
	/**
	 * 最近一次收到的广告配置，16秒内再次加载时复用。
	 */
	static AdConfig cachedAd = null;
	/**
	 * Time of the last network load. Being static, one view's load throttles every other
	 * EventAdView for 16 seconds.
	 */
	private static long lastLoadTime = 0;
	
	public EventAdView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initView(context);
	}
	
	public EventAdView(Context context) {
		super(context);
		initView(context);
	}
	
	public EventAdView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		initView(context);
	}
	
	/**
	 * The reflection check keeps a missing AdMob library from crashing; the listener gets
	 * PBException(-400) instead. Nothing is built unless the context is an Activity. Tablets get a
	 * leaderboard size, and other devices get a banner.
	 */
	private void loadAdMob(final int displayInterval) {
		try {
			Class.forName("com.google.ads.AdView");
		}catch(ClassNotFoundException e) {
			Log.e("EventAdView","Google AdMob jar is not in project dependency,make sure you have put it in.");
			if (listener != null) {
				listener.onFailedToReceiveAd(new PBException(-400));
			}
			return;
		}
		if (context instanceof Activity) {
			removeAllViews();
			if(DeviceUtils.isTablet(context))adView = new AdView((Activity)context, AdSize.IAB_LEADERBOARD, JalvaTia.getInstance().getAdMobID());
			else adView = new AdView((Activity)context, AdSize.BANNER, JalvaTia.getInstance().getAdMobID());
			addView(adView);
			setVisibility(View.VISIBLE);
			AdRequest request = new AdRequest();
			adView.setAdListener(new AdMobListener(this, displayInterval));
			adView.loadAd(request);
		}
	}
	
	/**
	 * Shared by all three constructors, so handler and keyListener exist before any load or hide
	 * uses them.
	 */
	private void initView(Context context) {
		jalvaTia = JalvaTia.getInstance();
		this.context = context;
		keyListener = new EventAdKeyListener(this);
		handler = new EventAdHandler(this);
		
		this.setPadding(0, 0, 0, 0);
		final ViewGroup.MarginLayoutParams pLayout = new ViewGroup.MarginLayoutParams(0, 0);
		pLayout.setMargins(0, 0, 0, 0);
		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(pLayout);
		lp.setMargins(0, 0, 0, 0);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.setLayoutParams(lp);
	}
	
	/**
	 * 仅在Activity满足展示条件时发送广告请求。
	 */
	void requestAd(EventAdRequest request) {
		// A request without an Activity skips the display check and is sent as is.
		final Activity activity = request.getActivity();
		if (activity != null) {
			if (!DeviceUtils.canShowAd(activity, activity.getComponentName())) {
				return;
			}
		}
		jalvaTia.request(request, "POST", new EventAdListener(this));
	}
	
	/**
	 * Cancels the pending auto-hide first, so an old timer cannot hide the next ad. It skips
	 * whatever is absent, so it can run when nothing is showing.
	 */
	final void hideAd() {
		if (hideTask != null) {
			handler.removeCallbacks(hideTask);
			hideTask = null;
		}
		if (webView != null) {
			webView.setVisibility(View.GONE);
			removeView(webView);
			webView.destroy();
			webView = null;
		}
		showing = false;
		this.setVisibility(View.GONE);
	}
	
	final void showAd(AdConfig adConfig) {
		// An empty item count ends here: the config is neither cached nor shown, and the listener
		// hears nothing.
		String itemCount = adConfig.getItemCount();
		if (!TextUtils.isEmpty(itemCount)) {
			int type = adConfig.getSize();
			cachedAd = adConfig;
			if (type != 0) {
				// showAd runs on the request's worker thread; the AdMob view is built on the handler's.
				final int interval = JalvaTia.getInstance().isServerMode() ? adConfig.getAdActCtrl().getReqInterval() : displayInterval;
				handler.post(new Runnable() {
					@Override
					public void run() {
						loadAdMob(interval);
					}
				});
			}
			else {
				if(listener != null) {
					// Posted before message 0 on the same queue, so the receive callback runs
					// before the message is handled.
					handler.post(new EventAdReceiveRunnable(this));
				}
				Message msg = Message.obtain(handler, 0);
				msg.obj = adConfig;
				handler.sendMessage(msg);
				return;
			}
		}
	}
	
	final void showWebAd(AdConfig adConfig) {
		// the ad shown before goes first, with its pending auto-hide
		hideAd();
		webView = new WebView(context);
		int width = 0,height = 0;
		String itemCount = adConfig.getItemCount();
		RelativeLayout.LayoutParams lParams = null;
		if (!TextUtils.isEmpty(itemCount)) {
			// Item count reads as WIDTHxHEIGHT; "320x50" gives a 320 by 50 pixel WebView.
			String[] szs = itemCount.split("x");
			width = Integer.parseInt(szs[0]);
			height = Integer.parseInt(szs[1]);
			lParams = new RelativeLayout.LayoutParams(width,height);
		}
		else lParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		lParams.setMargins(0, 0, 0, 0);
		webView.setLayoutParams(lParams);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollbarFadingEnabled(false);
		EventAdWebViewClient client = new EventAdWebViewClient(this);
		webView.setWebViewClient(client);
		webView.setOnKeyListener(keyListener);
		webView.setWebChromeClient(new EventAdChromeClient(this));
		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// Only the first ad data entry is loaded, with the config position as base URL.
		webView.loadDataWithBaseURL(adConfig.getPosition(), adConfig.getAdDatas()[0].getHtml(), "text/html", "utf-8", null);
		addView(webView, lParams);
		setVisibility(View.VISIBLE);
		showing = true;
		if (listener != null) {
			listener.onPresentScreen();
		}
		hideTask = new EventAdDismissRunnable(this);
		// Server mode takes seconds from the config's AdActCtrl. Example: 30 seconds becomes 30000
		// ms.
		int millis = JalvaTia.getInstance().isServerMode() ? adConfig.getAdActCtrl().getReqInterval() : displayInterval;
		millis *= 1000;
		millis = millis < 0 ? Integer.MAX_VALUE : millis;
		handler.postDelayed(hideTask,millis);
	}
	
	public void destroy() {
		hideAd();
	}
	
	/**
	 * Counts a tap only when release and press land on exactly the same point; any movement skips
	 * onTouched. The event is always passed on.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			if(ev.getX() == downX && ev.getY() == downY) {
				if(listener != null)listener.onTouched();
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public boolean isShowing() {
		return showing;
	}
	
	/**
	 * Below API 10 it only reports failure, and only when a listener is set. Example: loads at 0 s
	 * and 5 s make the second reuse the cache if its error code is 0, without moving lastLoadTime.
	 * Otherwise it retries after 16 seconds.
	 */
	public void loadAd(EventAdRequest request) {
		if(Build.VERSION.SDK_INT < 10) {
			if(listener != null) {
				handler.post(new EventAdFailRunnable(this));
			}
			return;
		}
		final long time = System.currentTimeMillis();
		if (time - lastLoadTime < 16 * 1000) {
			if (cachedAd == null || cachedAd.getErrorCode() != 0) {
				handler.postDelayed(new EventAdRequestRunnable(this, request), 16 * 1000);
				return;
			}
			else {
				showAd(cachedAd);
				return;
			}
		}
		lastLoadTime = time;
		requestAd(request);
	}
	
	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Values under 30 become 30; 10 gives 30.
	 */
	public void setDisplayInterval(int seconds) {
		if (seconds < 30) {
			seconds = 30;
		}
		displayInterval = seconds;
	}
	
	/**
	 * Only halts page loading; the view and its auto-hide timer stay.
	 */
	public void stop() {
		if (webView != null) {
			webView.stopLoading();
		}
	}
	
}
