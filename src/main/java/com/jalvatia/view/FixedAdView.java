/*
 * Shows a banner ad that keeps refreshing, loading HTML alternately into two WebViews or showing
 * an AdMob view. loadAd stores the request, checks the Activity, and throttles through the static
 * cachedAd and lastLoadTime before a GET through JalvaTia with a FixedAdListener. startTransition
 * caches the config and posts FixedAdShowTask to the handler. showWebAd and showAdMob apply server
 * intervals and call scheduleRequest, which reposts the refresh and request tasks. A screen
 * broadcast receiver is registered while the window is visible and unregistered otherwise. destroy
 * cancels both tasks, destroys both WebViews and marks the view destroyed until the next loadAd.
 */
package com.jalvatia.view;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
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
import com.jalvatia.config2.AdActCtrl;
import com.jalvatia.config2.AdConfig;
import com.jalvatia.device.DeviceUtils;
import com.jalvatia.listener.AdListener;
import com.jalvatia.request.FixedAdRequest;

public class FixedAdView extends RelativeLayout {
  Context context;
	/**
	 * WebView用于展示广告，两个WebView交替加载新广告。
	 */
	WebView webView;
	WebView secondWebView;
	/**
	 * PunchBox框架实例。
	 */
	private JalvaTia jalvaTia;
	/**
	 * 定时任务的处理器。
	 */
	Handler handler = new Handler();
	/**
   * 按请求间隔执行的定时刷新任务。
   */
  private FixedAdRefreshTask refreshTask = null;
	/**
	 * 按显示间隔执行的定时任务。
	 */
	private FixedAdRequestTask requestTask = null;
	/**
	 * 广告监听器。
	 */
	AdListener listener = null;
	/**
	 * 本次需要展示的广告请求，由开发者提供
	 */
	FixedAdRequest request = null;
	/**
	 * 是否正在显示
	 */
	boolean showing = false;
	/**
	 * 广告是否已销毁
	 */
	boolean destroyed = false;
	/**
	 * 请求间隔时间，该时间决定了定时去拉广告的频率
	 */
	int requestInterval = 75;
	/**
	 * 显示间隔时间，该时间决定了广告展示的时长
	 */
	int displayInterval = Integer.MAX_VALUE;
	/**
	 * 在SDK中直接关联的AdView实例
	 */
	private AdView adView;
	/**
	 * 广告屏幕广播接收器
	 */
	private FixedAdScreenReceiver screenReceiver = new FixedAdScreenReceiver(this);
	/**
	 * 广告展示模式：0-未初始化，1-WebView模式，2-第二WebView模式
	 */
	int loadMode = 0;
	/**
	 * When false, loadAd skips the Activity check, throttling and network request, and only
	 * schedules tasks.
	 */
	boolean checkKeyguard = true;
	
	/**
	 * Static, so every FixedAdView shares the last config given to startTransition.
	 */
	static AdConfig cachedAd = null;
	/**
	 * Network load time shared by all instances for the 16 second throttle.
	 */
	private static long lastLoadTime = 0;
	float downX = -1,downY = -1;

	public FixedAdView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    initView(context);
  }

  public FixedAdView(Context context) {
    super(context, null);
    initView(context);
  }
	
	/**
	 * Does nothing without a request. The refresh task always waits the requestInterval field, in
	 * seconds, while the request task waits the parameter and is skipped for Integer.MAX_VALUE.
	 * Removing a pending copy before reposting keeps at most one of each queued. initialRequest
	 * only counts when the request task is first created.
	 */
	final void scheduleRequest(int requestInterval, boolean initialRequest) {
	  if(request == null) return;
    long refreshTime = this.requestInterval * 1000;
	  if(refreshTask == null) {
	    refreshTask = new FixedAdRefreshTask(this);
	  }else {
	    handler.removeCallbacks(refreshTask);
	  }
	  handler.postDelayed(refreshTask, refreshTime);
	  if (requestInterval != Integer.MAX_VALUE) {
  	  if (requestTask == null) {
  	    requestTask = new FixedAdRequestTask(this,initialRequest);
  	  }else {
  	    handler.removeCallbacks(requestTask);
  	  }
      refreshTime = requestInterval * 1000;
      // int overflow check: 3000000 seconds times 1000 wraps to -1294967296, so the delay becomes
      // Integer.MAX_VALUE ms.
      refreshTime = refreshTime < 0 ? Integer.MAX_VALUE : refreshTime;
      handler.postDelayed(requestTask, refreshTime);
	  }
	}
  
  /**
   * Clears the listener, so setAdListener must follow construction.
   */
  private void initView(Context context) {
    jalvaTia = JalvaTia.getInstance();
    this.context = context;
    listener = null;
    this.setPadding(0, 0, 0, 0);
    final ViewGroup.MarginLayoutParams pLayout = new ViewGroup.MarginLayoutParams(0,
        0);
    pLayout.setMargins(0, 0, 0, 0);
    final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(pLayout);
    lp.setMargins(0, 0, 0, 0);
    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
    this.setLayoutParams(lp);
  }

	/**
	 * Builds and configures the WebView once and reuses it. The chrome client and layout params
	 * are replaced on every call.
	 */
	private void prepareWebView(final RelativeLayout.LayoutParams lParams) {
		if (webView == null) {
			webView = new WebView(context);
			webView.setBackgroundColor(Color.TRANSPARENT);
			final WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
			webView.setWebViewClient(new FixedAdWebViewClient(this));
		}
		webView.setWebChromeClient(new FixedAdChromeClient(this));
		webView.setLayoutParams(lParams);
	}

	/**
	 * 注册屏幕广播接收器，注销在unregisterScreenReceiver中进行。
	 */
	private void registerScreenReceiver() {
		final IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		context.registerReceiver(screenReceiver, screenFilter);
	}
	
	/**
	 * Same as prepareWebView for the alternate WebView, with its own clients.
	 */
	private void prepareSecondWebView(final RelativeLayout.LayoutParams lParams) {
		if (secondWebView == null) {
			secondWebView = new WebView(context);
			secondWebView.setBackgroundColor(Color.TRANSPARENT);
			final WebSettings webSettings = secondWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			secondWebView.setHorizontalScrollBarEnabled(false);
			secondWebView.setVerticalScrollBarEnabled(false);
			secondWebView.setWebViewClient(new FixedAdSecondWebViewClient(this));
		}
		secondWebView.setWebChromeClient(new FixedAdSecondChromeClient(this));
		secondWebView.setLayoutParams(lParams);
	}
  
  /**
   * Posting keeps the display on the looper of the thread that built the view, as the
   * field-initialized Handler binds there.
   */
  void startTransition(AdConfig adConfig) {
    cachedAd = adConfig;
    handler.post(new FixedAdShowTask(this, adConfig));
  }
	
	/**
	 * Swallows the IllegalArgumentException Android throws when the receiver was never registered.
	 */
	private void unregisterScreenReceiver() {
		try {
			context.unregisterReceiver(screenReceiver);
		} catch (final Exception e) {
		}
	}
	
	/**
	 * Empty HTML shows nothing, but intervals are still applied and the next request scheduled.
	 * Modes alternate: first ad into webView as mode 1, second into secondWebView as mode 2, third
	 * back into webView.
	 */
	final void showWebAd(AdConfig adConfig) {
		final String adHtml = adConfig.getAdDatas()[0].getHtml();
		if (!TextUtils.isEmpty(adHtml)) {
			int width = 0,height = 0;
			RelativeLayout.LayoutParams lParams = null;
			final String itemCount = adConfig.getItemCount();
			if (!TextUtils.isEmpty(itemCount)) {
				final String[] thw = itemCount.split("x");
				width = Integer.parseInt(thw[0]);
				height = Integer.parseInt(thw[1]);
				lParams = new RelativeLayout.LayoutParams(width,height);
			}
			else {
				lParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			}
			lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			lParams.setMargins(0, 0, 0, 0);
			showing = true;
			if (loadMode == 0 || loadMode == 2) {
				loadMode = 1;
				this.prepareWebView(lParams);
				webView.loadData(adHtml, "text/html", "UTF-8");
			}
			else {
				loadMode = 2;
				prepareSecondWebView(lParams);
				secondWebView.loadData(adHtml, "text/html", "UTF-8");
			}
			if (listener != null) {
				listener.onPresentScreen();
			}
		}
		applyServerIntervals(adConfig);
    // The display interval sets when the request task fires next.
    scheduleRequest(displayInterval, false);
	}

	/**
	 * When the library is missing, rescheduling still happens so refreshing goes on. A context
	 * that is not an Activity schedules nothing.
	 */
	final void showAdMob(AdConfig adConfig) {
		try {
			Class.forName("com.google.ads.AdView");
		} catch (final ClassNotFoundException e) {
			Log.e("FixedAdView",
					"Google AdMob jar is not in project dependency,make sure you have put it in.");
	    applyServerIntervals(adConfig);
	    scheduleRequest(displayInterval, false);
			return;
		}

		if (context instanceof Activity) {
			if (DeviceUtils.isTablet(context)) {
				adView = new AdView((Activity) context, AdSize.IAB_LEADERBOARD,
						JalvaTia.getInstance().getAdMobID());
			} else {
				adView = new AdView((Activity) context, AdSize.BANNER, JalvaTia
						.getInstance().getAdMobID());
			}
			removeAllViews();
			addView(adView);
			this.setVisibility(View.VISIBLE);
			final AdRequest request = new AdRequest();
			adView.setAdListener(new FixedAdMobListener(this));
			adView.loadAd(request);
	    applyServerIntervals(adConfig);
	    scheduleRequest(displayInterval, false);
		}
	}

	/**
	 * True while the keyguard restricts input, e.g. on a locked screen.
	 */
	final boolean isKeyguardLocked() {
		final KeyguardManager keyMan = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		return keyMan.inKeyguardRestrictedInputMode();
	}

  /**
   * Only in server mode with an AdActCtrl. The request interval comes from JalvaTia's impression
   * interval, and the display interval from the config; both are floored at 30, so 20 becomes 30.
   */
  private void applyServerIntervals(AdConfig adConfig) {
    if (JalvaTia.getInstance().isServerMode() && adConfig.getAdActCtrl() != null) {
      AdActCtrl actCtrl = adConfig.getAdActCtrl();
      requestInterval = jalvaTia.getImpressInterval();
      if (requestInterval < 30) {
        requestInterval = 30;
      }

      displayInterval = actCtrl.getReqInterval();
      if (displayInterval < 30) {
        displayInterval = 30;
      }
    }
  }

	/**
	 * Tasks are cancelled first so no pending refresh acts on the torn-down views. The screen
	 * receiver is left to onWindowVisibilityChanged.
	 */
	public void destroy() {
		if (refreshTask != null) {
			handler.removeCallbacks(refreshTask);
			refreshTask = null;
		}
		if (requestTask != null) {
		  handler.removeCallbacks(requestTask);
		  requestTask = null;
		}
		removeAllViews();
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}
		if (secondWebView != null) {
			secondWebView.stopLoading();
			secondWebView.destroy();
			secondWebView = null;
		}
		showing = false;
		setVisibility(View.GONE);
		destroyed = true;
	}

	/**
	 * A tap counts only when release matches press exactly.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (ev.getX() == downX && ev.getY() == downY) {
				if (listener != null)
					listener.onTouched();
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
  
	public boolean isShowing() {
		return showing;
	}

	/**
	 * Below API 10 it only reports failure. Within 16 seconds of the last load, no cache posts
	 * FixedAdReloadTask, and a cache with error code 0 is shown again. A cache with another error
	 * code falls through to a fresh GET that resets lastLoadTime.
	 */
	public void loadAd(FixedAdRequest request) {
	  if(Build.VERSION.SDK_INT < 10) {
	    if(listener != null){
	      handler.post(new FixedAdFailRunnable(this));
	    }
	    return;
	  }
	  
	  destroyed = false;
	  this.request = request;
	  if(!checkKeyguard) {
      scheduleRequest(requestInterval, false);
	  }
	  else {
  		Activity activity = this.request.getActivity();
  		if(activity != null) {
  			if (!DeviceUtils.canShowAd(activity,
  					activity.getComponentName())) {
  		    scheduleRequest(requestInterval, false);
  				return;
  			}
  		}
  		final long time = System.currentTimeMillis();
  		if (time - lastLoadTime < 16 * 1000) {
  			if (cachedAd == null) {
  			  this.request = request;
  				handler.post(new FixedAdReloadTask(this));
  				return;
  			}
  			else if (cachedAd.getErrorCode() == 0){
  				startTransition(cachedAd);
  				return;
  			}
  		}
  		lastLoadTime = time;
  		jalvaTia.request(request, "GET", new FixedAdListener(this));
	  }
	}
	
	/**
	 * Every non-visible change unregisters, relying on the swallowed exception when nothing is
	 * registered.
	 */
	@Override
	public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if(visibility == View.VISIBLE) {
			this.registerScreenReceiver();
		}
		else {
			this.unregisterScreenReceiver();
		}
	}
	
	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 展示间隔指的是每个广告的显示时间，不小于30秒。
	 * @param seconds
	 */
	public void setDisplayInterval(final int seconds) {
		displayInterval = seconds < 30 ? 30 : seconds;
	}
	
	/**
	 * 请求间隔，不小于16秒。
	 *
	 * @param seconds
	 */
	public void setRequestInterval(final int seconds) {
		// Values under 16 become 16; 10 gives 16. Server mode later raises it to at least 30.
		requestInterval = seconds < 16 ? 16 : seconds;
	}
}
