/*
 * Hosts a single AdWebView that shows ads for one publisher id and size. The constructor wires the
 * AdController, the web view and its AdWebViewClient together, registers the view with
 * AdServiceManager and checks permissions. fetchAd then loads either the HTML that the controller
 * builds or a permission notice. Later commands reach the loaded page as JavaScript through
 * LoadJs, and each draw tells the controller whether the ad is on screen. Creation, fetch and
 * pause times are written to SdkParams.
 */
package com.qq.e.ads;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.qq.e.util.SdkLog;
import com.qq.e.util.SdkParams;

public class AdView extends RelativeLayout {

    private AdWebView webView;
    private AdController adController;
    private boolean permissionsGranted;
    private boolean locationPermitted;
    private boolean autoShow=true;

    public AdView(Activity activity, AdSize adSize, String publisherId) {
        // A color int of 0x000000 has alpha 0, so the default background is fully transparent.
        this(activity, adSize, publisherId, 0x000000);
    }

    public AdView(Activity activity, AdSize adSize, String publisherId, int backgroundColor) {
        super(activity);
        // The creation time is stored in ms in SdkParams.
        SdkParams.viewCreatedTime=System.currentTimeMillis();

        // Layout groups skip onDraw by default; drawing must stay on because onDraw is what
        // enables or disables the controller.
        setWillNotDraw(false);

        // The controller is built first because both the web view and its client take it;
        // setAdView gives the controller a link back to this view.
        this.adController = new AdController(activity, adSize, publisherId);
        this.adController.setAdView(this);
        this.webView = new AdWebView(activity, adSize, adController);

        AdServiceManager.setAdview(this);

        // WebViewClient handles key Android level items
        this.webView.setWebViewClient(new AdWebViewClient(this.adController));

        // WebChromeClient handles JavaScript level items
        if (SdkLog.debugLevel==1)
        	this.webView.setWebChromeClient(new WebChromeClient());

        // Remove scrollbars
        final WebSettings settings = this.webView.getSettings();
        // Ad markup and LoadJs commands both run as JavaScript, so this must stay enabled.
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setSavePassword(false);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        // A transparent web view lets this layout's background color show through.
        this.webView.setBackgroundColor(0x00000000);

        setGravity(Gravity.CENTER);
        setFocusable(false);
        setBackgroundColor(backgroundColor);
        final LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        final LayoutParams wvParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        wvParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        addView(this.webView, wvParams);

        // check required permission
        this.permissionsGranted=true;
        if (activity.checkCallingOrSelfPermission("android.permission.INTERNET")==PackageManager.PERMISSION_DENIED){
        	this.permissionsGranted=false;
        }
        if (activity.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE")==PackageManager.PERMISSION_DENIED){
        	this.permissionsGranted=false;
        }
        if (activity.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE")==PackageManager.PERMISSION_DENIED){
        	this.permissionsGranted=false;
        }
        if (activity.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")==PackageManager.PERMISSION_DENIED){
        	this.permissionsGranted=false;
        }
        
        if (activity.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION")==PackageManager.PERMISSION_DENIED){
        	this.locationPermitted=false;
        }
        else {this.locationPermitted=true;}
        
        
    }

    /* Sends a command to the Ad Web View
     */
    public void LoadJs(String jsMsg)
    {
      // A "javascript:" URL runs the script inside the page that is already loaded, so a command
      // only works once an ad page is present.
      this.webView.loadUrl("javascript:" + jsMsg);
      SdkLog.logInfo("javascript", jsMsg);
    }

    protected final void show() {
    	// Only show() is gated by autoShow; hide() always applies.
    	if (autoShow)
    		setVisibility(View.VISIBLE);
    }

    protected final void hide() {
        setVisibility(View.GONE);
    }

    protected final void dismiss() {
    	// The pause time is stored before reportSpeed is called.
    	SdkParams.pauseTime=System.currentTimeMillis();
    	this.adController.reportSpeed();
    }
    
    public void clearAdWebView()
    {
        this.webView.loadHtml("<html></html>");
    }

    protected final void replayAd() {
        // try to replay the ad

        LoadJs("GDTMOB.playRepeat();");
    }

    /**
     * Gets the WebView backing the AdView.
     */
    protected final AdWebView getWebView() {
        return this.webView;
    }


    /**
     * Fetches a new ad, then shows it.
     */
    public void fetchAd(final AdRequest request) {
        if (!this.permissionsGranted) {
            // The ad is replaced with a notice listing the permissions, and the view is made
            // visible so the notice can be seen.
            this.webView.loadHtml("<html><body>请确保应用程序拥有以下权限：INTERNET，ACCESS_NETWORK_STATE，READ_PHONE_STATE,INSTALL_PACKAGES,WRITE_EXTERNAL_STORAGE</body></html>");
            show();
        } else {
            SdkLog.logInfo("w,h when fetchad:", AdController.adHeight+","+AdController.adWidth);
            SdkParams.fetchStartTime=System.currentTimeMillis();
            // The controller turns the request into a full HTML page, which the web view loads
            // directly.
            this.webView.loadHtml(this.adController.buildHtml(request));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
    	SdkLog.logSdk("detached :");
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	SdkLog.logSdk("draw call");
    	// isShown is true only when this view and every ancestor are visible and attached to a
    	// window, so each redraw re-checks whether the ad is on screen.
    	if (isShown())
    		adController.enableAd();
    	else
    		adController.disableAd();
    }

    @Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		SdkLog.logInfo("windowfocus:", String.valueOf(hasWindowFocus));
		SdkLog.logInfo("focus:", String.valueOf(hasWindowFocus));
	}
    
    public void setAdListener(AdLoadListener adLoadListener) {
    	adController.setListener(adLoadListener);
	}
}
