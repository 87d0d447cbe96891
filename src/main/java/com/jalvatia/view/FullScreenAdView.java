/*
 * Shows a web-content ad as a dimmed full-window overlay with a centered box and a close button in
 * its top-right corner. setReloadMode or show calls fetchAd. fetchAd either sends a request
 * through JalvaTia, answered by AdRequestCallback, or, within 6 seconds of the last request, hands
 * the shared cachedHtml to the handler. showHtml then builds the view tree once and loads the HTML
 * into the WebView. displayState and pendingShow decide whether content is preloaded hidden or
 * shown at once. dismiss tears the views down and clears webView so a later showHtml can rebuild
 * them.
 */
package com.jalvatia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvatia.AppInfo;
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

/**
 * 
 * FullScreen Ad view
 *
 */
@SuppressWarnings("deprecation")
public class FullScreenAdView extends FrameLayout {
    private static final String TAG = FullScreenAdView.class.getName();

    // ad base attributes
    private JalvaTia jalvaTia = null;
    Context context = null;
    WebView webView = null;
    private DisplayMetrics displayMetrics = null;
    ImageView closeButton = null;
    private RelativeLayout contentLayout = null;
    private FrameLayout backgroundLayout = null;
    private int width = 0;
    private int height = 0;
    private String adContent = null;
    private AppInfo appInfo = null;
    /**
     * Fraction of the available area the ad box starts from before the size caps apply. fetchAd
     * replaces it with AppInfo's scale when that is present.
     */
    private double scale = 0.9;

    // ad listener
    AdListener adListener = null;

    // ad data
    private int closeButtonResId = 0;
    /**
     * Chosen once through setReloadMode. When true, show picks its path from displayState; when
     * false, show fetches on every call.
     */
    boolean autoLoad = true;
    /**
     * Makes setReloadMode take effect only on its first call.
     */
    private boolean reloadModeSet = false;
    /**
     * Sent with the request as 1 or 2. fetchAd replaces any other value: 1 when the device is not
     * in portrait, 2 when it is.
     */
    private int orientation = 0;
    /**
     * The shown code sets 1 for a preload fetch and 3 when cached HTML is used. show tests for 0,
     * 3 and 4, and treats any other value as content that is already loading.
     */
    int displayState = 0;
    /**
     * Set by show when content is not ready yet. showHtml leaves a freshly built view visible only
     * while this is true.
     */
    boolean pendingShow = false;
    long loadStartTime = 0;
    long showTime = 0;
    float touchX = 0;
    float touchY = 0;
    /**
     * Static, so the 6-second request throttle in fetchAd applies to all instances in the process.
     * It starts at 0, so the first fetch always sends a request.
     */
    private static long lastRequestTime = 0;
    /**
     * Static and shared by all instances. fetchAd reads it only inside the 6-second window after a
     * request.
     */
    static String cachedHtml = null;

    // key listener
    View.OnKeyListener keyListener = new FullScreenKeyListener(this);

    // message handler
    Handler handler = new FullScreenHandler(this);

    public FullScreenAdView(Context context) {
        super(context);
        init(context);
    }

    public FullScreenAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FullScreenAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Calls the page's onLoadFinished JavaScript function. Any exception is printed rather than
     * passed to the caller. This relies on JavaScript being enabled in buildViews.
     */
    final void notifyLoadFinished() {
        if (webView != null) {
            try {
                webView.loadUrl("javascript:onLoadFinished()");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends the frequency value as a GET request; FullScreenAdFrequencyCallback receives the
     * reply.
     */
    void reportAdFrequency(int frequency) {
        FullScreenAdFrequencyCallback callback = new FullScreenAdFrequencyCallback(this);
        AdFrequencyRequest adFrequencyRequest = new AdFrequencyRequest(frequency);
        JalvaTia.getInstance().request(adFrequencyRequest, "GET", callback);
    }

    /**
     * init method
     * 
     * @param context
     */
    private void init(Context context) {
        jalvaTia = JalvaTia.getInstance();
        this.context = context;
        // The drawable is looked up in the app's own package. A result of 0 means not found, and
        // fetchAd then fails with -800.
        closeButtonResId = this.context.getResources().getIdentifier(getCloseButtonName(),
                "drawable", this.context.getPackageName());
    }

    /**
     * The time is stored before the request is sent, so a fetchAd within the next 6 seconds takes
     * the cache path even if this request has not returned yet.
     */
    private void requestAd(FullScreenAdRequest adRequest, long currentTime, boolean isPreLoad) {
        lastRequestTime = currentTime;
        jalvaTia.request(adRequest, "GET", new AdRequestCallback(this, isPreLoad));
    }

    /**
     * onReceiveAd fires before the content is checked, so it fires even for empty or "ad close"
     * content. Views are built only when webView is null, so a call while a WebView exists only
     * updates adContent.
     */
    final void showHtml(String html, boolean isPreLoad) {
        if (adListener != null) {
            adListener.onReceiveAd();
        }
        adContent = html;
        if (!TextUtils.isEmpty(html) && !html.equals("ad close")) {
            if (webView == null) {
                buildViews(isPreLoad);
                if (!pendingShow) {
                    setVisibility(View.INVISIBLE);
                }
                // Relative references in the HTML resolve against this base URL; no history URL is
                // given.
                webView.loadDataWithBaseURL("http://mga.api.adserver.example/mrg/", html, "text/html",
                        "utf-8", null);
                // onPresentScreen is held back for preloads; show reports it later when it makes
                // the view visible.
                if (adListener != null && !isPreLoad) {
                    adListener.onPresentScreen();
                }
            }
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * fetch ad info
     */
    void fetchAd(boolean isPreLoad) {
        // below API level 10 no request is made
        if (Build.VERSION.SDK_INT < 10) {
            if (adListener != null) {
                // On these old API levels the listener is told through a runnable posted to the
                // handler. Without a listener the call does nothing.
                handler.post(new LegacyAdRunnable(this));
            }
            return;
        }

        // The preload mark is set before any of the checks below, so it stays set even if the
        // fetch returns early.
        if (isPreLoad) {
            displayState = 1;
        }

        if (autoLoad) {
            loadStartTime = System.currentTimeMillis();
        }

        // Example: a stored value of 0 on a landscape device becomes 1 and stays 1 for later
        // fetches.
        if (orientation > 2 || orientation < 1) {
            orientation = getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? 1
                    : 2;
        }

        FullScreenAdRequest adRequest = new FullScreenAdRequest(orientation);

        // do some checking here
        // 1. the close button resource must exist
        // 2. set scale dimension from AppInfo, default is 0.9
        // 3. checking cache to see if a request is necessary
        if (closeButtonResId == 0) {
            // A missing close-button drawable stops the fetch: the listener gets error code -800,
            // the message is printed and no request is sent.
            try {
                throw new Exception(
                        "the close button resource cannot be found,make sure you have copy the res file from JalvaTia SDK zip file to your project.");
            } catch (Exception ex) {
                if (adListener != null) {
                    adListener.onFailedToReceiveAd(new PBException(-800));
                }
                ex.printStackTrace();
            }
            return;
        }

        // The scale is read on each fetch, so a changed AppInfo affects the next built view.
        appInfo = jalvaTia.getAppInfo();
        if (appInfo != null) {
            scale = appInfo.getScale();
        } else {
            scale = 0.9;
        }

        long currentTime = System.currentTimeMillis();
        // Example: last request at 10 000 ms and now 13 000 ms gives 3 000 < 6 000, so no request
        // is sent. If cachedHtml is null in that case, the call returns with no listener callback.
        if (currentTime - lastRequestTime >= 6 * 1000) {
            requestAd(adRequest, currentTime, isPreLoad);
            return;
        } else if (cachedHtml == null) {
            return;
        }

        // full screen ad data has been cached
        if (autoLoad) {
            // In the cache path no load time is being measured, so loadStartTime is set back to 0.
            displayState = 3;
        }
        loadStartTime = 0;
        // The cached HTML goes to the handler as message 0, with the HTML in obj and the preload
        // flag in arg1 as 1 or 0.
        Message msg = Message.obtain(handler, 0);
        msg.obj = cachedHtml;
        msg.arg1 = isPreLoad ? 1 : 0;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Maps screen density to a drawable name. Example: 240 dpi falls in the high bucket and gives
     * "jalvatia_btn_close". Tablets get the "_pad" name whatever their density.
     */
    private String getCloseButtonName() {
        if (displayMetrics == null) {
            displayMetrics = context.getResources().getDisplayMetrics();
        }
        String buttonName = "jalvatia_btn_close";
        if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_LOW) {
            buttonName = "jalvatia_btn_close_l";
        } else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            buttonName = "jalvatia_btn_close_lpad";
        } else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            buttonName = "jalvatia_btn_close";
        } else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            buttonName = "jalvatia_btn_close_pad";
        } else {
            buttonName = "jalvatia_btn_close_xpad";
        }
        if (DeviceUtils.isTablet(context)) {
            buttonName = "jalvatia_btn_close_pad";
        }
        return buttonName;
    }

    /**
     * Reports how long the ad was viewed, passing 2 as the second request argument, as
     * reportLoadTime does.
     */
    void reportViewDuration(int duration) {
        FullScreenCloseAdCallback callback = new FullScreenCloseAdCallback(this);
        CloseAdRequest closeAdRequest = new CloseAdRequest(duration, 2);
        JalvaTia.getInstance().request(closeAdRequest, "GET", callback);
    }

    /**
     * 创建WebView并显示
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void buildViews(boolean isPreLoad) {
        webView = new WebView(context);
        displayMetrics = context.getResources().getDisplayMetrics();
        // Inside an Activity the size comes from the content view's current size rather than the
        // whole display, so system bars are left out.
        if (context instanceof Activity) {
            // 很多时候，全屏广告是在Activity中展示，此时，可通过Window，来取得当前View的宽和高
            Window activityWin = ((Activity) context).getWindow();
            View view = activityWin.findViewById(android.R.id.content);
            width = (int) (view.getWidth() * scale);
            height = (int) (view.getHeight() * scale);
        } else {
            width = (int) (displayMetrics.widthPixels * scale);
            height = (int) (displayMetrics.heightPixels * scale);
        }

        float density = displayMetrics.density;

        // The box is capped at 900 by 600 dp and then trimmed to a 3:2 or 2:3 ratio. Example:
        // content 1280x720, scale 0.9, density 2 gives 1152x648. The caps of 1800 and 1200 are not
        // hit, and the ratio 1.78 > 1.5, so width becomes 648 * 1.5 = 972, for a 972x648 box.
        if (width > height) {
            if (width > 900 * density) {
                width = (int) (900 * density);
            }
            if (height > 600 * density) {
                height = (int) (600 * density);
            }
            if ((double) width / height > 1.5d) {
                width = (int) (((double) height) * 1.5d);
            } else {
                height = (width * 2) / 3;
            }
        } else {
            if (height > 900 * density) {
                height = (int) (900 * density);
            }
            if (width > (int) (600 * density)) {
                width = (int) (600 * density);
            }
            if ((double) height / width > 1.5d) {
                height = (width * 3) / 2;
            } else {
                width = (height * 2) / 3;
            }
        }
        // Only when the box equals the display's full pixel size do the layouts use FILL_PARENT
        // instead of fixed sizes.
        boolean isFullScreen = width == displayMetrics.widthPixels
                && height == displayMetrics.heightPixels;

        // set the main layout

        backgroundLayout = new FrameLayout(context);
        FrameLayout.LayoutParams backgroundLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        backgroundLayoutParams.gravity = Gravity.CENTER;
        backgroundLayout.setBackgroundColor(Color.BLACK);
        backgroundLayout.getBackground().setAlpha(127);
        backgroundLayout.setLayoutParams(backgroundLayoutParams);
        backgroundLayout.setOnTouchListener(new BackgroundTouchListener(this));

        contentLayout = new RelativeLayout(context);
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
                isFullScreen ? FrameLayout.LayoutParams.FILL_PARENT : width,
                isFullScreen ? FrameLayout.LayoutParams.FILL_PARENT : height);

        contentLayoutParams.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(contentLayoutParams);
        backgroundLayout.addView(contentLayout);

        // set the webView layout
        RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(
                isFullScreen ? android.view.ViewGroup.LayoutParams.FILL_PARENT : width,
                isFullScreen ? android.view.ViewGroup.LayoutParams.FILL_PARENT : height);
        webViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        webView.setLayoutParams(webViewLayoutParams);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(false);

        webView.setWebViewClient(new AdWebViewClient(this));

        webView.setOnKeyListener(keyListener);
        webView.setWebChromeClient(new AdWebChromeClient(this));
        WebSettings webSettings = webView.getSettings();
        // JavaScript must stay enabled because notifyLoadFinished calls a page function.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webView.setOnTouchListener(new WebViewTouchListener(this));

        contentLayout.addView(webView, webViewLayoutParams);

        // The close button is added after the WebView, so in the RelativeLayout it is drawn above
        // the page at the top-right.
        addCloseButton();

        addView(backgroundLayout);

        // A preloaded view is built hidden; show makes it visible later.
        if (isPreLoad) {
            setVisibility(INVISIBLE);
        }
    }

    /**
     * When closeButtonResId is 0, an ImageView is created but never added, so no close button
     * appears.
     */
    private void addCloseButton() {
        closeButton = new ImageView(context);
        if (closeButtonResId != 0) {
            closeButton.setImageResource(closeButtonResId);
            // The drawable's pixel size is divided by density and used as a pixel size. Example: a
            // 96 px drawable at density 2 gives a 48 px button.
            int closeButtonWidth = (int) (closeButton.getDrawable().getIntrinsicWidth() / displayMetrics.density);
            int closeButtonHeight = (int) (closeButton.getDrawable().getIntrinsicHeight() / displayMetrics.density);
            RelativeLayout.LayoutParams closeButtonlayoutParams = new RelativeLayout.LayoutParams(
                    closeButtonWidth, closeButtonHeight);
            closeButtonlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeButtonlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeButton.setLayoutParams(closeButtonlayoutParams);
            Logger.log("MoreGame", "setOnClickListener");
            closeButton.setOnClickListener(new FullScreenCloseListener(this));
            contentLayout.addView(closeButton, closeButtonlayoutParams);
        }
    }

    /**
     * Reports the load time in a GET request; FullScreenLoadAdCallback receives the reply.
     */
    final void reportLoadTime(int loadTime) {
        LoadAdRequest loadAdRequest = new LoadAdRequest(loadTime, 2);
        JalvaTia.getInstance().request(loadAdRequest, "GET", new FullScreenLoadAdCallback(this));
    }

    // ************* public access interface ************************************
    public void destroy() {
        // Clearing adContent after dismissing means onConfigurationChanged will not tear the view
        // down again.
        dismiss();
        adContent = null;
    }

    /**
     * Removes all children, then destroys the WebView. displayState is left unchanged.
     */
    public void dismiss() {
        // remove the close button
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }
        removeAllViews();
        contentLayout = null;

        // Setting webView to null lets the next showHtml build a fresh view tree.
        if (webView != null) {
            webView.setVisibility(View.GONE);
            webView.destroy();
            webView = null;

            // hide itself
            setVisibility(View.GONE);
        }
        if (closeButton != null) {
            closeButton = null;
        }

        // onDismissScreen fires on every call, even when nothing was shown.
        if (adListener != null) {
            adListener.onDismissScreen();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The box size was computed from the old configuration, so loaded content is dropped
        // rather than kept at the wrong size.
        if (adContent != null) {
            destroy();
        }
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Later calls are ignored, so autoLoad and orientation cannot change after the first call.
     * With auto load on, a hidden preload fetch starts at once.
     */
    public void setReloadMode(boolean autoReloadMode, int adOrientation) {
        // set reloadModeSet flag
        if (reloadModeSet) {
            return;
        }
        reloadModeSet = true;

        // restore parameters
        autoLoad = autoReloadMode;
        orientation = adOrientation;

        if (autoLoad) {
            fetchAd(true);
        }
    }

    public void show() {
        // With no network connection, show does nothing and no listener is called.
        if (ArchiveMonitorUtil.isNetworkConnected(context)) {
            pendingShow = false;
            long currentTime = System.currentTimeMillis();
            // hide keyboard
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // with auto load, show a cached ad or fetch a new one depending on displayState;
            // otherwise always fetch
            if (autoLoad) {
                // Hides the view and fetches again; pendingShow lets the new content appear once
                // it arrives.
                if (displayState == 4) {
                    setVisibility(View.INVISIBLE);
                    pendingShow = true;
                    fetchAd(false);
                } else if (displayState == 3) {
                    // With no children the cached view was dismissed, so it is fetched again
                    // instead of shown.
                    if (getChildCount() == 0) {
                        pendingShow = true;
                        fetchAd(false);
                    } else {
                        // show immediately
                        showTime = currentTime;
                        // The view is made visible at once. Focus moves to the WebView so it
                        // receives key events, and the page is told it has finished loading.
                        setVisibility(View.VISIBLE);
                        webView.requestFocus();
                        notifyLoadFinished();
                        if (adListener != null) {
                            adListener.onPresentScreen();
                        }
                    }
                } else if (displayState == 0) {
                    // Nothing is loaded yet, so show fetches now and displays the result when it
                    // arrives.
                    pendingShow = true;
                    fetchAd(false);
                } else {
                    // A load is already running, so the view is made visible and showHtml keeps it
                    // shown.
                    pendingShow = true;
                    setVisibility(View.VISIBLE);
                }
            } else {
                // Without auto load a fetch starts on each show. showHtml only builds a view when
                // none exists.
                fetchAd(false);
            }
        }
    }

    public void stop() {
        if (webView != null) {
            webView.stopLoading();
        }
    }
}
