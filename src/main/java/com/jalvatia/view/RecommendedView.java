/*
 * Shows an HTML ad page in a WebView that fills this FrameLayout; the page is fetched through
 * JalvaTia, and timing and status reports go back the same way. show() is the entry point: it
 * throttles calls, then either reveals a page that is already loaded or calls loadAd. loadAd uses
 * the static cachedHtml or requests fresh HTML, and handleResponse and loadHtml put it into the
 * WebView through handler. In reload mode, adState and pendingVisible let a page preload invisibly
 * and become visible once it has finished and show() has asked for it. The page's close link hides
 * the view, reports the display time and may preload the next ad.
 */
package com.jalvatia.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.jalvatia.AppInfo;
import com.jalvatia.JalvaTia;
import com.jalvatia.device.DeviceInfo;
import com.jalvatia.device.Logger;
import com.jalvatia.exception.PBException;
import com.jalvatia.http.HttpRequester;
import com.jalvatia.listener.AdListener;
import com.jalvatia.listener.ResponseListener;
import com.jalvatia.monitor.AdMonitor;
import com.jalvatia.monitor.ArchiveMonitorUtil;
import com.jalvatia.request.AdMaxRequest;
import com.jalvatia.request.CloseAdRequest;
import com.jalvatia.request.LoadAdRequest;
import com.jalvatia.request.RecommendedRequest;

import java.net.URLEncoder;
import java.util.Set;

public class RecommendedView extends FrameLayout {

	/**
	 * Shared by every instance. show() and requestAd set it, and show() compares against it to
	 * refuse calls within 6000 ms while nothing is cached.
	 */
	private static long lastShowTime = 0;
	private JalvaTia jalvaTia;
	Context context;
	WebView webView;
	AdListener adListener;
	/**
	 * URL the page reports through onLoadFinished; prepareLoadUrl requests it each time the page
	 * is shown.
	 */
	String loadUrl;
	/**
	 * Bound to the thread that constructs the view; listener calls and visibility changes coming
	 * from callbacks are posted here.
	 */
	Handler handler = new Handler();
	/**
	 * When true, which is the default, ads load ahead of show() and adState and pendingVisible
	 * control visibility. Only the first setReloadMode call can change it.
	 */
	boolean reloadEnabled = true;
	private boolean reloadModeSet = false;
	/**
	 * 1 when not portrait and 2 when portrait, as sent in RecommendedRequest. It is 0 until first
	 * computed, and loadAd recomputes any value outside 1..2.
	 */
	private int orientationType = 0;
	/**
	 * Reload progress that show() branches on. It is 0 at first, 1 when a preload starts, 2 after
	 * a preload fetch succeeds, 3 once a page finishes or cached HTML is used, and 4 after a
	 * preload fetch fails.
	 */
	int adState = 0;
	/**
	 * Set by show() when the page must become visible as soon as it finishes loading;
	 * onPageFinished clears it in reload mode.
	 */
	boolean pendingVisible = false;
	/**
	 * Zero means no load time is reported; loadAd resets it to zero on a cache hit.
	 */
	long loadStartTime = 0L;
	/**
	 * Time the page became visible, used to work out the seconds shown when it is closed.
	 */
	long showStartTime = 0L;
	/**
	 * Static HTML shared by every instance. It is set on a successful fetch and cleared on a fetch
	 * error, in destroy and on detach. While it is non-null, loadAd skips the network.
	 */
	static String cachedHtml = null;
	
	public RecommendedView(Context context) {
		super(context);
		init(context);
	}

	public RecommendedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Sends a status report as an AdMaxRequest and ignores both callbacks. Status 0 follows a
	 * failed fetch that was not a preload; status 1 follows a page shown without a loadUrl.
	 */
	private void reportAdEvent(int adStatus) {
		AdMaxRequest req = new AdMaxRequest(adStatus);
		jalvaTia.request(req, "GET", new ResponseListener() {

			@Override
			public void onReturn(String json) {
				
			}

			@Override
			public void onReturnError(PBException e) {


			}
		});
	}

	/**
	 * Shared by both constructors. The listener starts as null, so callbacks check it before use.
	 */
	private void init(Context context) {
		jalvaTia = JalvaTia.getInstance();
		this.context = context;
		adListener = null;
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setBackgroundColor(Color.TRANSPARENT);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
	}

	/**
	 * Maps screen density to a default WebView zoom: low gives CLOSE, high and extra-high give
	 * FAR, and medium or any other density gives MEDIUM.
	 */
	private void applyZoom(WebSettings settings) {
		int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_MEDIUM:
			settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			break;
		case DisplayMetrics.DENSITY_LOW:
			settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			break;
		case DisplayMetrics.DENSITY_HIGH:
			settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			break;
		default:
			settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		}
	}

	/**
	 * Stores showTime as lastShowTime before fetching, so the 6000 ms throttle in show() counts
	 * from the request. reload marks a preload: success then sets adState 2 and failure sets 4,
	 * while a failed fetch that is not a preload is reported with status 0.
	 */
	private void requestAd(RecommendedRequest req, long showTime, final boolean reload) {
		lastShowTime = showTime;
		jalvaTia.request(req, "GET", new ResponseListener () {
			@Override
			public void onReturn(String html) {
				// Caching before handling lets a later show() reuse this HTML without another
				// fetch.
				cachedHtml = html;
				if (reload) {
					adState = 2;
				}
				handleResponse(html, reload);
			}

			@Override
			public void onReturnError(final PBException e) {
				cachedHtml = null;
				if (reload) {
					adState = 4;
				}else {
					reportAdEvent(0);
					
				}
				// The listener is notified through handler, so it runs on the thread that created
				// the view.
				if (handler != null) {
					handler.post(new Runnable () {
						@Override
						public void run() {
							if (adListener != null) {
								adListener.onFailedToReceiveAd(e);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Runs on handler, so all view and WebView work happens on the view's thread. onReceiveAd
	 * fires first, even for an empty or closing response. Empty HTML fails with code -500 and the
	 * exact text "ad close" fails with -600; both hide the view. Any other HTML is loaded, and the
	 * WebView is created on first use.
	 */
	final void handleResponse(final String html, final boolean loading) {
		handler.post(new Runnable () {

			@Override
			public void run() {
				if (adListener != null) {
					adListener.onReceiveAd();
				}
				if (TextUtils.isEmpty(html)) {
					if (adListener != null) {
						adListener.onFailedToReceiveAd(new PBException(-500));
					}
					hideView();
				}else {
					if (html.equals("ad close")) {
						if (adListener != null) {
							adListener.onFailedToReceiveAd(new PBException(-600));
						}
						hideView();
					} else {
						if (webView == null) {
							createWebView(loading);
						}
						loadHtml(html, loading);
					}
				}
			}
		});
	}

	/**
	 * Common loader for show() and for preloads. Below SDK 10 it fails at once with code -700.
	 * loading true marks a preload and sets adState 1. Cached HTML is handled directly, with
	 * loadStartTime zeroed so no load time is reported. Without a cache, the view is hidden and
	 * requestAd fetches new HTML.
	 */
	private void loadAd(boolean loading) {
		if (Build.VERSION.SDK_INT < 10) {
			if (adListener != null) {
				handler.post(new Runnable (){

					@Override
					public void run() {
						adListener.onFailedToReceiveAd(new PBException(-700));
					}
				});
			}
			return;
		}
		if (loading) {
			adState = 1;
		}
		if (reloadEnabled) {
			loadStartTime = System.currentTimeMillis();
		}
		// Computed here only when setReloadMode never set it. Once the value lies within 1..2 it
		// is kept, so later rotations do not change it.
		if (orientationType > 2 || orientationType < 1) {
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				orientationType = 2;
			}else {
				orientationType = 1;
			}
		}
		RecommendedRequest	req = new RecommendedRequest(orientationType);
		long showTime = System.currentTimeMillis();
		if (cachedHtml != null) {
			if (reloadEnabled) {
				adState = 3;
			}
			loadStartTime = 0L;
			handleResponse(cachedHtml, loading);
		}else {
			hideView();
			requestAd(req, showTime, loading);
		}
	}

	/**
	 * Called whenever the page becomes visible. With a loadUrl from the page script, OnLoad
	 * requests it on a new thread, which keeps the network call off the view's thread. Without
	 * one, status 1 is reported.
	 */
	final void prepareLoadUrl() {
		if (loadUrl != null) {
			new Thread(new OnLoad(this)).start();
		} else {
			reportAdEvent(1);
		}
	}

	/**
	 * Rebuilds the query of the view's loadUrl and sends a GET for it, ignoring the response.
	 */
	static final class OnLoad implements Runnable {

		final RecommendedView view;

		OnLoad(RecommendedView view) {
			this.view = view;
		}

		@Override
		public void run() {

			if (!TextUtils.isEmpty(view.loadUrl)) {
				try {
					// Spaces become + before parsing, and the rewritten URL is stored back into
					// loadUrl.
					view.loadUrl = view.loadUrl.replaceAll(" ", "+");
					// Keeps everything up to and including the first ?; when there is no ?,
					// indexOf returns -1 and the base is empty.
					String url = view.loadUrl.substring(0, view.loadUrl.indexOf("?") + 1);
					String query = Uri.parse(view.loadUrl).getEncodedQuery();
					if (!TextUtils.isEmpty(query)) {
						String[] params = query.split("&");
						Bundle data = new Bundle();
						for (String param : params) {
							// Only pairs that split into exactly a name and a value are kept, with
							// the value decoded; rnd and bt are written on every pass, and bt is
							// empty when DeviceInfo has no instance.
							String[] entry = param.split("=");
							if (entry != null && entry.length == 2) {
								data.putString(entry[0], Uri.decode(entry[1]));
							}
							data.putString("rnd", "" + System.currentTimeMillis()); 
							String bt = DeviceInfo.getInstance() != null ? DeviceInfo.getInstance().callRemote(data) : "";
							data.putString("bt", bt);
						}
						Set<String> keySet = data.keySet();
						StringBuilder sb = new StringBuilder();
						int i = 0;
						// Encodes each value in the Bundle's key order and writes key= for empty
						// values; for example, a value of "x y" becomes x+y.
						for (String key : keySet) {
							String value = data.getString(key);
							if (i != 0) {
								sb.append("&");
							}
							if (!TextUtils.isEmpty(value)) {
								sb.append(key).append("=").append(URLEncoder.encode(value));
							} else {
								sb.append(key).append("=").append("");
							}
							i++;
						}
						query = sb.toString();
						HttpRequester.getInstance(view.context).request(String.class, url + query, "GET", null);
					}
				} catch (PBException e) {
					e.printStackTrace();
				}
			}
		}
	}
	

	/**
	 * Bridge that page script reaches as "android". onLoadFinished stores the URL that
	 * prepareLoadUrl requests later. onClickDownload rebuilds a clicked URL's query the same way
	 * OnLoad does and requests it.
	 */
	public class RunJavaScript {
		final RecommendedView view;
		
		public RunJavaScript (RecommendedView view) {
			this.view = view;
		}

		@JavascriptInterface
		public void onLoadFinished(String url) {
			view.loadUrl = url;
		}

		@JavascriptInterface
		public void onClickDownload(String url) {
			if (url != null) {
				String query = Uri.parse(url).getEncodedQuery();
				if (!TextUtils.isEmpty(query)) {
					String[] params = query.split("&");
					Bundle data = new Bundle();
					for (String param : params) {
						String[] entry = param.split("=");
						if (entry != null && entry.length == 2) {
							data.putString(entry[0], Uri.decode(entry[1]));
						}
						data.putString("rnd", "" + System.currentTimeMillis()); 
						String bt = DeviceInfo.getInstance() != null ? DeviceInfo.getInstance().callRemote(data) : "";
						data.putString("bt", bt);
					}
					Set<String> keySet = data.keySet();
					StringBuilder sb = new StringBuilder();
					int i = 0;
					for (String key : keySet) {
						String value = data.getString(key);
						if (i != 0) {
							sb.append("&");
						}
						if (!TextUtils.isEmpty(value)) {
							sb.append(key).append("=").append(URLEncoder.encode(value));
						} else {
							sb.append(key).append("=").append("");
						}
						i++;
					}
					query = sb.toString();
					url = url.substring(0, url.indexOf("?") + 1);
					try {
						HttpRequester.getInstance(view.context).request(String.class, url + query, "GET", null);
					} catch (PBException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Loads the HTML under a fixed base URL so relative links in the page resolve against it. A
	 * preload keeps the view invisible until onPageFinished decides. A direct load tells the
	 * listener at once that the screen is presented.
	 */
	final void loadHtml(final String html, final boolean loading) {

		if (webView == null) {
			createWebView(loading);
		}
		if (loading) {
			setVisibility(View.INVISIBLE);
		}
		String baseUrl = "http://ads.api.example/mrg/";
		webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", "");
		if (adListener != null && !loading) {
			adListener.onPresentScreen();
		}
	}

	/**
	 * Builds a WebView with script enabled and a transparent background, and wires its page
	 * callbacks. It replaces any existing child with the new WebView, sized by createLayoutParams.
	 */
	private void createWebView(final boolean loading) {

		webView = new WebView(context);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		applyZoom(settings);

		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollbarFadingEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// In reload mode a finished page is revealed only if show() already asked for it
				// through pendingVisible. Otherwise it waits invisibly with adState 3, so the next
				// show() reveals it at once. Without reload mode the page is always shown. Each
				// reveal records showStartTime and calls prepareLoadUrl.
				if (reloadEnabled) {
					adState = 3;
					if (pendingVisible) {
						showStartTime = System.currentTimeMillis();
						prepareLoadUrl();
						if(adListener != null){
							adListener.onPresentScreen();
						}
						setVisibility(View.VISIBLE);
						pendingVisible = false;
					}else {
						setVisibility(View.INVISIBLE);
						pendingVisible = false;
					}
				}else {
					showStartTime = System.currentTimeMillis();
					prepareLoadUrl();
					setVisibility(View.VISIBLE);
				}
				// Load time in ms is reported only for real reload-mode fetches, because loadAd
				// zeroes loadStartTime on a cache hit.
				if (reloadEnabled && loadStartTime != 0L) {
					int loadDuration = (int) (System.currentTimeMillis() - loadStartTime);
					reportLoadTime(loadDuration);
				}
				
				
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// The page's close link hides the view and notifies the listener through handler.
				// It reports whole seconds shown, so 12500 ms gives 12. In reload mode it also
				// preloads the next ad when nothing is cached.
				if (url.startsWith("moregame://operation:close")) {
					if (webView != null) {
						webView.stopLoading();
					}
					setVisibility(View.INVISIBLE);
					if (handler != null) {
						handler.post(new Runnable () {

							@Override
							public void run() {
								if (adListener != null) {
									adListener.onDismissScreen();
								}
							}
						});
					}
					int displayDuration = (int) ((System.currentTimeMillis() - showStartTime) / 1000);
					reportDisplayTime(displayDuration);
					if (reloadEnabled && TextUtils.isEmpty(cachedHtml)) {
						loadAd(true);
					}
					return  true;
				}
				Uri uri = Uri.parse(url);
				String last = uri.getLastPathSegment();
				// A URL whose last path segment ends in .apk goes to AdMonitor as a download.
				// Every other URL opens outside the WebView: a specific browser activity is tried
				// first, then a second one, then any handler, and each failure is silently caught.
				// Both branches return true, so the WebView never navigates by itself.
				if (!TextUtils.isEmpty(last) && last.endsWith(".apk")) {
					AdMonitor monitor = AdMonitor.getInstance(context);
					monitor.requestDownload(context, url, 3);
				}else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
					try {
						context.startActivity(intent);
					} catch (Exception e) {
						try {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
							context.startActivity(intent);
						} catch (Exception ee) {
							try {
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								context.startActivity(intent);
							} catch (Exception eee) {
							}
						}
					}
				}
				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			// Shows a script alert as a dialog that cannot be cancelled; the JsResult is confirmed
			// only when ok is pressed.
			public boolean onJsAlert(WebView view, String url, 
					String message, final android.webkit.JsResult result) { 
				AlertDialog.Builder b = new AlertDialog.Builder(context) .setTitle("MoreGame")
				.setMessage(message) 
				.setPositiveButton("ok", new AlertDialog.OnClickListener () {

					public void onClick(DialogInterface dialog, int which) { 
						result.confirm(); 
					}
				});
				b.setCancelable(false);
				b.create(); 
				b.show();
				return true; 
			}
		});
		// below API 17 the page's script could reach every public method of the bridge by reflection
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new RunJavaScript(this), "android");
		}

		removeAllViews();
		LayoutParams layoutParams = createLayoutParams();
		webView.setLayoutParams(layoutParams);
		addView(webView);
		// A preload stays hidden unless show() is already waiting for it.
		if (loading && !pendingVisible) {
			setVisibility(INVISIBLE);
		}

	}

	/**
	 * Goes through handler, so callers on other threads can use it. GONE also frees layout space,
	 * unlike the INVISIBLE used while preloading.
	 */
	final void hideView() {
		handler.post(new Runnable () {

			@Override
			public void run() {
				setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Sends the load duration in ms as a LoadAdRequest; the outcome is ignored.
	 */
	final void reportLoadTime(int time) {
		LoadAdRequest loadAdRequest = new LoadAdRequest(time, 1);
		JalvaTia.getInstance().request(loadAdRequest, "GET", new ResponseListener() {
			@Override
			public void onReturn(String json) {
			}

			@Override
			public void onReturnError(PBException e) {
			}

		});
	}

	private LayoutParams createLayoutParams() {
		int[] wh = computeSize();
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				wh[0], wh[1]);
		Logger.d("RecommendedView", "width,height:" + wh[0] + "," + wh[1]);
		layoutParams.gravity = Gravity.CENTER;
		return layoutParams;
	}

	/**
	 * The size is the Activity content view's size, or the display size for any other Context,
	 * multiplied by AppInfo's scale unless the app is full screen. For example, a 1080x1920
	 * content view at scale 0.8 gives 864x1536. Before layout the content view measures 0x0.
	 */
	private int[] computeSize() {
		
		AppInfo appInfo = jalvaTia.getAppInfo();

		int width, height;
		double variant = 1;
		if (appInfo != null && !appInfo.isFullScreen()) {
			variant = appInfo.getScale();
		}

		if (context instanceof Activity) {
			int resId = android.R.id.content;
			View contentView = ((Activity) context).getWindow().findViewById(
					resId);
			width = (int) (contentView.getWidth() * variant);
			height = (int) (contentView.getHeight() * variant);

		} else {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			width = (int) (dm.widthPixels * variant);
			height = (int) (dm.heightPixels * variant);
		}
		return new int[]{width, height};
	}
	
	/**
	 * Sends the seconds the page was shown as a CloseAdRequest; the outcome is ignored.
	 */
	final void reportDisplayTime(int time) {
		CloseAdRequest closeAdRequest = new CloseAdRequest(time, 1);
		JalvaTia.getInstance().request(closeAdRequest, "GET", new ResponseListener() {
			@Override
			public void onReturn(String json) {
			}

			@Override
			public void onReturnError(PBException e) {
			}

		});
	}

	/**
	 * Releases the WebView and clears the static cachedHtml, which affects every instance; a later
	 * load creates a new WebView.
	 */
	public void destroy() {
		removeAllViews();
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}
		setVisibility(View.GONE);
		cachedHtml = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.d("RecommendedView", "onConfigurationChanged");
		// The WebView's layout size was fixed when it was created, so a configuration change drops
		// it and a later load rebuilds it.
		if (webView != null) {
			destroy();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clearing the shared cache makes the next load fetch fresh HTML.
		cachedHtml = null;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}
	
	/**
	 * Only the first call takes effect. It fixes orientationType from the current orientation and,
	 * when reload is enabled, starts a preload at once so that show() can reveal a finished page.
	 */
	public void setReloadMode(boolean enableReload) {
		if (!reloadModeSet) {
			reloadModeSet  = true;
			
			this.reloadEnabled = enableReload;
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				orientationType = 2;
			}else {
				orientationType = 1;
			}
			if (enableReload) {
				loadAd(true);
			}
		}
	}

	/**
	 * With no network, only a toast is shown, in Chinese for a Chinese locale. A call within 6000
	 * ms of lastShowTime is refused with onDismissScreen unless cachedHtml is set; for example, a
	 * call after 4000 ms is refused. In reload mode, adState 4 or 0 loads now and reveals the page
	 * when it finishes. adState 3 reveals the preloaded page, or reloads if the WebView was
	 * removed. adState 1 or 2 shows the view and sets pendingVisible so that onPageFinished
	 * completes the reveal. Without reload mode, every call goes through loadAd.
	 */
	public void show() {
		boolean connected = ArchiveMonitorUtil.isNetworkConnected(context);
		if (!connected) {
			boolean chinese = ArchiveMonitorUtil.isChineseLocale();
			Toast.makeText(context, chinese ? "网络连接不可用,请稍后重试。" : "Network is not connected!", Toast.LENGTH_LONG).show();
			return;
		}
		long time = System.currentTimeMillis();
		if (time - lastShowTime < 6000 && cachedHtml == null) {
			if (adListener != null) {
				adListener.onDismissScreen();
			}
			return;
		}
		lastShowTime = time;
		if (reloadEnabled) {
			if(adState == 4) {
				setVisibility(View.INVISIBLE);
				pendingVisible = true;
				loadAd(false);
			} else if (adState == 3) {
				if (getChildCount() == 0) {
					pendingVisible = true;
					loadAd(false);
				} else {
					showStartTime = time;
					setVisibility(View.VISIBLE);
					prepareLoadUrl();
					if(adListener != null){
						adListener.onPresentScreen();
					}
				}
			} else if (adState == 0) {
				pendingVisible = true;
				loadAd(false);
			} else {
				pendingVisible = true;
				setVisibility(View.VISIBLE);
			}
			
		} else {
			loadAd(false);
			
		}

	}

}
