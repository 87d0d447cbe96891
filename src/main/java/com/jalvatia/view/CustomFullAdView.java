/*
 * Shows a full-screen HTML ad in a WebView placed over a half-transparent black backdrop, and
 * reports load time, view duration and frequency back through the JalvaTia SDK.
 * requestFullScreenAd either sends a FullScreenAdRequest or, within 6 seconds of the last request,
 * hands the static cachedHtml to the handler; showAdHtml then builds the view tree once and loads
 * the HTML. show() uses showState and reloadEnabled to choose between revealing an already loaded
 * ad and requesting one. dismiss tears the views down and, unless closeState is 2, reports view
 * duration and in reload mode preloads the next ad. lastRequestTime and cachedHtml are static, so
 * every instance shares the throttle and the cache.
 */
package com.jalvatia.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvatia.JalvaTia;
import com.jalvatia.device.DeviceUtils;
import com.jalvatia.device.Logger;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.monitor.ArchiveMonitorUtil;
import com.jalvatia.request.AdFrequencyRequest;
import com.jalvatia.request.CloseAdRequest;
import com.jalvatia.request.FullScreenAdRequest;
import com.jalvatia.request.LoadAdRequest;

public class CustomFullAdView extends LinearLayout {
    private static final String TAG = CustomFullAdView.class.getName();
    /**
     * Set in sendRequest and compared in requestFullScreenAd, so a request from any instance
     * within 6000 ms of the last send from any instance skips the network.
     */
    private static long lastRequestTime = 0L;
    private JalvaTia jalvaTia;
    /**
     * Filled from JalvaTia.getInstance() in initialize, like jalvaTia; sendRequest uses this field
     * while reportAdFrequency uses jalvaTia.
     */
    private JalvaTia jalvaTiaSdk = null;
    Context context = null;
    WebView webView = null;
    private DisplayMetrics displayMetrics = null;
    ImageView closeButton = null;
    RelativeLayout contentLayout = null;
    private FrameLayout backgroundLayer = null;
    /**
     * Used in buildLayout as the size of both contentLayout and the WebView, so the ad box and the
     * page always match.
     */
    int adWidth = 0;
    int adHeight = 0;
    private String adHtml = null;
    AdListener adListener = null;
    /**
     * Zero means getIdentifier found no such drawable; requestFullScreenAd then fails with
     * PBException(-800) and addCloseButton adds no button.
     */
    private int closeButtonResId = 0;
    boolean reloadEnabled = true;
    /**
     * Makes setReloadMode take effect only on its first call; later calls are ignored.
     */
    private boolean reloadModeSet = false;
    /**
     * Values 1 and 2 are used as given; anything else is replaced from the current configuration
     * in requestFullScreenAd and kept for later requests.
     */
    private int orientation = 0;

    // show state: 0 none, 1 pending, 3 cached, 4 expired
    int showState = 0;
    // close state: 0 or 1 reports the view duration, 2 does not
    int closeState = 0;
    private boolean closeBtnVisible = true;
    /**
     * True when show() wants the ad displayed as soon as content arrives; showAdHtml hides the
     * view only when it is false.
     */
    boolean pendingShow = false;
    /**
     * Stamped on each request in reload mode and reset to 0 when cached HTML is used instead.
     */
    long requestTime = 0L;
    /**
     * Start of the view duration in dismiss, e.g. shown at 10000 ms and dismissed at 25500 ms
     * gives 15500 / 1000 = 15 seconds, truncated.
     */
    long showTime = 0L;
    float touchDownX = 0.0F;
    float touchDownY = 0.0F;
    static String cachedHtml = null;
    View.OnKeyListener keyListener = new FullAdKeyListener(this);
    Handler handler = new FullAdHandler(this);

    public CustomFullAdView(Context context) {
        super(context);
        initialize(context);
    }

    public CustomFullAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Runs onLoadFinished() inside the loaded page through a javascript: URL, which needs the
     * JavaScript setting from buildLayout; exceptions are only printed.
     */
    final void notifyLoadFinished() {
        if (webView != null) {
            try {
                webView.loadUrl("javascript:onLoadFinished()");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    void reportAdFrequency(int frequency) {

        AdFrequencyRequest adFrequencyRequest = new AdFrequencyRequest(frequency);
        jalvaTia.request(adFrequencyRequest, "GET", new AdFrequencyCallback(this));

    }

    /**
     * Resolves the close drawable for the screen density first, then fills the parent centered and
     * registers the pre-draw listener.
     */
    private void initialize(Context context) {
        jalvaTia = JalvaTia.getInstance();
        jalvaTiaSdk = JalvaTia.getInstance();
        this.context = context;
        // getIdentifier returns 0 when the name is not found, which later blocks every request.
        closeButtonResId = this.context.getResources().getIdentifier(
                getCloseButtonResName(), "drawable",
                this.context.getPackageName());

        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        setLayoutParams(layoutParams);
        getViewTreeObserver().addOnPreDrawListener(
                new AdSizeOnPreDrawListener(this, context));
    }

    private void sendRequest(FullScreenAdRequest fullRequest, long requestTime,
            boolean preload) {
        // Stamped before the request goes out, so the 6-second throttle counts from send time, not
        // from the response.
        CustomFullAdView.lastRequestTime = requestTime;
        /** 请求全屏广告 */
        jalvaTiaSdk.request(fullRequest, "GET", new FullScreenAdCallback(this,
                preload));
    }

    /**
     * onReceiveAd fires on every call, even for empty or "ad close" content. The view tree is
     * built only while webView is null, so later HTML is stored in adHtml but not loaded into an
     * existing WebView.
     */
    final void showAdHtml(String adHtml, boolean preload) {
        this.adHtml = adHtml;
        if (adListener != null) {
            adListener.onReceiveAd();
        }
        if (!TextUtils.isEmpty(adHtml) && !adHtml.equals("ad close")) {

            if (webView == null) {
                buildLayout(preload);
                if (!pendingShow) {
                    // INVISIBLE rather than GONE keeps the view laid out so the WebView can load
                    // in the background.
                    setVisibility(View.INVISIBLE);
                }
                webView.loadDataWithBaseURL("http://api.adhost.example/mrg/",
                        adHtml, "text/html", "utf-8", null);
                // When preload is false the caller is displaying now, so onPresentScreen fires
                // here; preloads report it later from show().
                if (adListener != null && !preload) {
                    adListener.onPresentScreen();
                }
            }
        } else {
            // Empty HTML or the literal "ad close" removes the view from layout entirely.
            setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in order: SDK level, resource presence, then the throttle. Example: last request
     * at 100000 ms, now 104000 ms, so 4000 < 6000 and cachedHtml is posted; if cachedHtml is null
     * nothing is sent and no message is posted.
     */
    private void requestFullScreenAd(boolean preload) {
        // portrait selects style 2, anything else style 1
        if (orientation < 1 || orientation > 2) {
            // Portrait maps to 2, landscape or undefined to 1.
            orientation = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2
                    : 1;
        }
        FullScreenAdRequest fullRequest = new FullScreenAdRequest(
                orientation);
        // Below API level 10 only a CustomFullAdErrorTask is posted, and only when a listener is
        // set.
        if (Build.VERSION.SDK_INT < 10) {
            if (adListener != null) {
                handler.post(new CustomFullAdErrorTask(this));
            }
        } else {
            if (preload) {
                // Marks a preload as pending so show() takes the visible-now branch.
                showState = 1;
            }
            if (reloadEnabled) {
                requestTime = System.currentTimeMillis();
            }
            if (closeButtonResId == 0) {
                try {
                    throw new Exception(
                            "the close button resource cannot be found,make sure you have copy the res file from JalvaTia SDK zip file to your project.");
                } catch (Exception e) {
                    if (adListener != null) {
                        adListener.onFailedToReceiveAd(new PBException(-800));
                    }
                    e.printStackTrace();
                }
            } else {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastRequestTime < 6000L) {
                    if (cachedHtml != null) {
                        if (reloadEnabled) {
                            // Cached state is recorded only in reload mode; requestTime is cleared
                            // either way since no load is timed.
                            showState = 3;
                        }
                        requestTime = 0L;
                        // Message what 0 carries the cached HTML to the handler.
                        Message msg = Message.obtain(handler, 0);
                        msg.obj = cachedHtml;
                        // arg1 carries the preload flag as 1 or 0 for the handler.
                        msg.arg1 = preload ? 1 : 0;
                        if (handler != null) {
                            handler.sendMessage(msg);
                        }
                    }
                } else {
                    sendRequest(fullRequest, currentTime, preload);
                }
            }
        }
    }

    /**
     * Picks the close drawable name by densityDpi, e.g. 240 dpi falls in the HIGH step and gives
     * "jalvatia_btn_close", while anything above XHIGH keeps the "_xpad" default. Tablets always
     * get "_pad" whatever the density.
     */
    private String getCloseButtonResName() {
        if (displayMetrics == null) {
            displayMetrics = context.getResources().getDisplayMetrics();
        }

        int density = displayMetrics.densityDpi;
        String resName = "jalvatia_btn_close_xpad";

        if (density <= DisplayMetrics.DENSITY_LOW) {
            resName = "jalvatia_btn_close_l";
        } else if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            resName = "jalvatia_btn_close_lpad";
        } else if (density <= DisplayMetrics.DENSITY_HIGH) {
            resName = "jalvatia_btn_close";
        } else if (density <= DisplayMetrics.DENSITY_XHIGH) {
            resName = "jalvatia_btn_close_pad";
        }

        if (DeviceUtils.isTablet(context)) {
            resName = "jalvatia_btn_close_pad";
        }
        return resName;
    }

    /**
     * Sends the view duration in seconds with a CloseAdRequest, passing 2 as its second argument.
     */
    private void reportViewDuration(int duration) {
        CloseAdRequest closeAdRequest = new CloseAdRequest(duration, 2);
        JalvaTia.getInstance().request(closeAdRequest, "GET",
                new CloseAdCallback(this));
    }

    /**
     * Builds this view → backgroundLayer → contentLayout (adWidth by adHeight, centered) → WebView
     * plus the optional close button at the top right.
     */
    private void buildLayout(boolean preload) {
        webView = new WebView(context);
        displayMetrics = context.getResources().getDisplayMetrics();

        backgroundLayer = new FrameLayout(context);
        LinearLayout.LayoutParams layoutParamsBackgroundLayer = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        layoutParamsBackgroundLayer.gravity = Gravity.CENTER;

        backgroundLayer.setBackgroundColor(Color.BLACK);
        // Alpha 128 of 255 leaves the black backdrop about half transparent over the app.
        backgroundLayer.getBackground().setAlpha(128);
        backgroundLayer.setLayoutParams(layoutParamsBackgroundLayer);
        this.addView(backgroundLayer);

        contentLayout = new RelativeLayout(context);
        FrameLayout.LayoutParams layoutParamsContentLayout = new FrameLayout.LayoutParams(
                adWidth, adHeight);
        layoutParamsContentLayout.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(layoutParamsContentLayout);
        backgroundLayer.addView(contentLayout);

        RelativeLayout.LayoutParams layoutParamsWebview = new RelativeLayout.LayoutParams(
                adWidth, adHeight);
        layoutParamsWebview.addRule(RelativeLayout.CENTER_IN_PARENT);
        webView.setLayoutParams(layoutParamsWebview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new FullAdWebViewClient(this));
        webView.setOnKeyListener(this.keyListener);
        webView.setWebChromeClient(new FullAdChromeClient(this));
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for notifyLoadFinished to reach the page.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setPluginState(WebSettings.PluginState.ON);
        webView.setOnTouchListener(new FullAdTouchListener(this));
        contentLayout.addView(webView, layoutParamsWebview);

        if (closeBtnVisible) {
            addCloseButton();
        }

        if (preload) {
            // Preloads stay hidden until show() reveals them.
            setVisibility(View.INVISIBLE);
        }
    }

    private void addCloseButton() {
        closeButton = new ImageView(context);

        if (closeButtonResId != 0) {
            closeButton.setImageResource(closeButtonResId);
            // Layout size is the drawable's pixel size divided by density, e.g. 60 px at density
            // 2.0 gives 30.
            int intrinsicWidth = (int) (closeButton.getDrawable()
                    .getIntrinsicWidth() / displayMetrics.density);
            int intrinsicHeight = (int) (closeButton.getDrawable()
                    .getIntrinsicHeight() / displayMetrics.density);
            RelativeLayout.LayoutParams layoutParamsCloseButton = new RelativeLayout.LayoutParams(
                    intrinsicWidth, intrinsicHeight);
            layoutParamsCloseButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParamsCloseButton.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeButton.setLayoutParams(layoutParamsCloseButton);
            Logger.log("MoreGame", "setOnClickListener");
            closeButton
                    .setOnClickListener(new CloseButtonClickListener(this));
            contentLayout.addView(closeButton, layoutParamsCloseButton);
        }
    }

    /**
     * Sends the load time with a LoadAdRequest, passing 2 as its second argument.
     */
    final void reportLoadTime(int loadTime) {
        LoadAdRequest loadAdRequest = new LoadAdRequest(loadTime, 2);
        JalvaTia.getInstance().request(loadAdRequest, "GET",
                new LoadAdCallback(this));
    }

    public void destroy() {
        // closeState 2 makes dismiss skip the duration report and the reload preload; clearing
        // adHtml afterwards makes onConfigurationChanged ignore this view.
        closeState = 2;
        dismiss();
        this.adHtml = null;
    }

    /**
     * Removes every child on each call, so getChildCount() is 0 afterwards and show() requests
     * again in cached state. onDismissScreen fires on every call, even with nothing shown.
     */
    public void dismiss() {
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }
        removeAllViews();
        contentLayout = null;
        if (webView != null) {
            webView.setVisibility(View.GONE);
            webView.destroy();
            webView = null;
            // Hidden only when a WebView existed to destroy.
            setVisibility(View.GONE);
        }
        if (closeButton != null) {
            closeButton = null;
        }

        // Normal closes report how long the ad was shown and, in reload mode, preload the next ad
        // at once.
        if (closeState == 0
                || closeState == 1) {
            reportViewDuration((int) ((System.currentTimeMillis() - showTime) / 1000L));
            if (reloadEnabled) {
                requestFullScreenAd(true);
            }
        }
        if (adListener != null) {
            adListener.onDismissScreen();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change while an ad is visible closes it without a report or a new
        // preload.
        if (adHtml != null) {
            if (this.getVisibility() == View.VISIBLE) {
                closeState = 2;
                dismiss();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back destroys the ad; returning true for every key means this view consumes all key
        // events that reach onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            destroy();
        }
        return true;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setCloseBtnVisible(boolean closeBtnVisible) {
        this.closeBtnVisible = closeBtnVisible;
    }

    /**
     * 设置是否开启轮播模式
     * 
     * @param enabled
     */
    public void setReloadMode(boolean enabled, int orientation) {
        // Preloading starts only when reload mode is turned on.
        if (!reloadModeSet) {
            reloadModeSet = true;
            this.reloadEnabled = enabled;
            this.orientation = orientation;
            if (reloadEnabled) {
                requestFullScreenAd(true);
            }
        }
    }

    /**
     * 全屏展示
     * 
     */
    public void show() {
        // Without a network connection show() does nothing and calls no listener method.
        if (ArchiveMonitorUtil.isNetworkConnected(context)) {
            pendingShow = false;

            long currentTime = System.currentTimeMillis();
            InputMethodManager inputManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            if (reloadEnabled) {
                // Expired state: hide and fetch a fresh ad to display on arrival.
                if (showState == 4) {
                    setVisibility(View.INVISIBLE);
                    pendingShow = true;

                    requestFullScreenAd(false);
                } else if (showState == 3) {
                    // No children means the ad was dismissed, so it must be requested again.
                    if (getChildCount() == 0) {
                        pendingShow = true;
                        requestFullScreenAd(false);
                    } else {
                        // Already loaded: reveal now and start timing the view.
                        showTime = currentTime;
                        setVisibility(View.VISIBLE);
                        webView.requestFocus();

                        notifyLoadFinished();
                        if (adListener != null) {
                            adListener.onPresentScreen();
                        }
                    }
                } else if (showState == 0) {
                    // Nothing requested yet, so request one for immediate display.
                    pendingShow = true;
                    requestFullScreenAd(false);
                } else {
                    // Any other state, such as pending preload, marks the show as wanted and
                    // reveals the view.
                    pendingShow = true;
                    setVisibility(View.VISIBLE);
                }
            } else {
                // Without reload mode every show() issues a fresh request.
                requestFullScreenAd(false);
            }
        }
    }

    // 停止网络请求
    public void stop() {
        // Halts only page loading in the WebView, if one exists.
        if (webView != null) {
            webView.stopLoading();
        }
    }

}
