/*
 * Hosts an HTML ad page in a WebView inside a full-size, transparent LinearLayout. A refresh
 * either fetches the page through the shared request singleton or reuses HTML cached in a static
 * field. The result is posted to the handler, which creates the WebView and loads the page, and
 * WebClient finishes the reveal once the page has loaded. In reload mode the page is preloaded
 * hidden and the integer state lets show() either reveal a ready page or mark pendingShow and
 * refresh. Listener callbacks report receipt, failure codes, presentation and dismissal, while
 * side requests report load time, close time and content loads.
 */
package com.jalvatia.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvatia.JalvaTia;
import com.jalvatia.device.DeviceInfo;
import com.jalvatia.device.Logger;
import com.jalvatia.exception.PBException;
import com.jalvatia.http.HttpRequester;
import com.jalvatia.listener.AdListener;
import com.jalvatia.listener.RequestListener;
import com.jalvatia.monitor.ArchiveMonitorUtil;
import com.jalvatia.request.AdMaxRequest;
import com.jalvatia.request.CloseAdRequest;
import com.jalvatia.request.LoadAdRequest;
import com.jalvatia.request.RecommendedRequest;

import java.net.URLEncoder;
import java.util.Set;

public class CustomRecommendedView extends LinearLayout{
	/**
	 * A navigation to a URL starting with this is the page's close command, which WebClient
	 * intercepts.
	 */
	final static String UP_CLOSE = "moregame://operation:close";
	Context context;
	AdListener	listener;
	private int	requestMode;
	/**
	 * Created during construction, so posted runnables run on the constructing thread's looper;
	 * request callbacks reach the UI through it.
	 */
	Handler		handler	= new Handler();
	WebView		webView;

	/**
	 * Static, so the 6-second throttle in show() is shared by every instance in the process.
	 */
	private static long lastShowTime = 0;
	/**
	 * Last HTML returned by the server, shared by all instances; when non-null, refresh() shows it
	 * without a new request. It is cleared on a request error, in destroy() and on detach.
	 */
	static String loadedHtml = null;

	/**
	 * Stays true unless the first setReloadMode() call sets it otherwise; in reload mode the page
	 * is preloaded hidden and revealed later by show().
	 */
	boolean reloadMode = true;

	private JalvaTia jalvaTia;
	
	private void requestAdMax(int type) {
		AdMaxRequest request = new AdMaxRequest(type);
		jalvaTia.request(request, "GET", new AdMaxListener(this));

	}

	/**
	 * Values of requestMode sent with each RecommendedRequest; refresh() replaces anything outside
	 * 1..2 using the current orientation.
	 */
	final static int LAYOUT_PORTRAIT = 2;
	final static int LAYOUT_LANDSCAPE = 1;
	/**
	 * Makes setReloadMode() act only on its first call.
	 */
	private boolean modeSet = false;
	/**
	 * Set by the page through the onLoadFinished bridge; loadContent() reports this URL when it is
	 * set, or sends an AdMaxRequest when it is null.
	 */
	String url;

	private void init(Context context) {
		jalvaTia = JalvaTia.getInstance();
		this.context = context;
		listener = null;
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setBackgroundColor(Color.TRANSPARENT);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	public CustomRecommendedView(Context context) {
		super(context);
		init(context);
	}
	public CustomRecommendedView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}

	/**
	 * Maps screen density to a default zoom; densities without a case of their own, such as xhigh,
	 * use MEDIUM.
	 */
	private void setZoom(WebSettings set) {
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		switch (dpi) {
		case DisplayMetrics.DENSITY_LOW:
			set.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			set.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			break;
		case DisplayMetrics.DENSITY_HIGH:
			set.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			set.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			break;
		default:
			
			set.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		}

	}

	/**
	 * Records the request time before sending, so show() throttles against it; the response
	 * arrives in ReturnListener with the hidden flag carried along.
	 */
	private void load(RecommendedRequest request, long showTime, boolean hidden) {
		lastShowTime = showTime;
		jalvaTia.request(request, "GET", new ReturnListener(this, hidden));
	}

	/**
	 * Reload-mode cycle: 0 never loaded, 1 loading after refresh(true), 2 HTML received, 3 page
	 * finished, 4 request failed.
	 */
	int state = 0;

	final void showHtml(String html, boolean hidden) {
		handler.post(new ContentRunnable(this, html, hidden));
	}

	/**
	 * Set while show() waits for a page; WebClient reveals the view on page finish only when this
	 * is set, and clears it either way.
	 */
	boolean pendingShow = false;

	/**
	 * reload is the hidden flag: true preloads without presenting, false presents once loaded.
	 * Below API 10 the view only reports failure -700.
	 */
	void refresh(boolean reload) {
		int sdk = android.os.Build.VERSION.SDK_INT;
		if (sdk < android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (listener != null) {
				handler.post(new FailNotifier(this));
			}
			return;
		}
		if (reload) {
			state = 1;
		}
		// Start of load timing; it is zeroed below when cached HTML is reused, so no load time is
		// reported for that case.
		if (reloadMode) {
			pageStart = System.currentTimeMillis();
		}
		/* init mode */
		if (requestMode > LAYOUT_PORTRAIT || requestMode < LAYOUT_LANDSCAPE) {
			requestMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? LAYOUT_PORTRAIT
					: LAYOUT_LANDSCAPE;
		}
		RecommendedRequest reqs = new RecommendedRequest(requestMode);
		long current = System.currentTimeMillis();
		// Cached HTML skips the request entirely; state moves to 3 before the WebView has loaded
		// the page, and onPageFinished sets it to 3 again afterwards.
		if (loadedHtml != null) {
			if (reloadMode) {
				state = 3;
			}
			pageStart = 0;
			showHtml(loadedHtml, reload);
		} else {
			// Without a cache the view is hidden while the request is in flight.
			hide();
			load(reqs, current, reload);
		}
	}

	final void requestLoad(int loadTime) {
		LoadAdRequest req = new LoadAdRequest(loadTime, 1);
		JalvaTia.getInstance().request(req, "GET", new LoadAdListener(this));
	}

	/**
	 * Called when the page is revealed: it reports the page-supplied URL on a worker thread, or
	 * sends an AdMaxRequest of type 1 when the page supplied none.
	 */
	final void loadContent() {
		if (url != null) {
			new Thread(new OnLoad()).start();
		} else {
			requestAdMax(1);
		}

	}

	void requestClose(int closeTime) {
		CloseAdRequest closePar = new CloseAdRequest(closeTime, 1);
		JalvaTia.getInstance().request(closePar, "GET", new CloseAdListener(this));
	}

	final class OnLoad implements Runnable {
		@Override
		public void run() {
			if (!TextUtils.isEmpty(url)) {
				try {
					url = url.replaceAll(" ", "+");
					Uri uri = Uri.parse(url);
					String query = uri.getEncodedQuery();
					if (!TextUtils.isEmpty(query)) {
						// Rebuilds the query. Each pair with exactly one '=' is decoded into the
						// bundle, while pairs such as a bare 'b' or 'a=1=2' are dropped; rnd
						// (current millis) and bt (from DeviceInfo, computed over the bundle so
						// far) are added. For example '?a=1&b' becomes a=1, rnd and bt, in the
						// bundle's key order.
						String[] arr = query.split("&");
						Bundle bundle = new Bundle();
						for (String str : arr) {
							String[] kv = str.split("=");
							if (kv != null && kv.length == 2) {
								bundle.putString(kv[0], Uri.decode(kv[1]));
							}
							bundle.putString("rnd", System.currentTimeMillis() + "");
							bundle.putString("bt", DeviceInfo.getInstance() != null ? DeviceInfo.getInstance().callRemote(bundle)
									: "");
						}
						Set<String> set = bundle.keySet();
						StringBuilder sb = new StringBuilder();
						int i = 0;
						for (String k : set) {
							String value = bundle.getString(k);
							if (i != 0) {
								sb.append("&");
							}
							if (!TextUtils.isEmpty(value)) {
								// Values decoded above are encoded again; an empty value leaves
								// just 'key='.
								sb.append(k).append("=").append(URLEncoder.encode(value));
							} else {
								sb.append(k).append("=").append("");
							}
							i++;
						}
						String p = sb.toString();
						// Keeps everything up to and including the '?' and appends the rebuilt
						// query.
						String result = url.substring(0, url.indexOf("?") + 1);
						HttpRequester req = HttpRequester.getInstance(context);
						req.request(String.class, result + p, "GET", null);

					}
				} catch (PBException e) {
					// A failure is only logged; nothing retries and the listener is not told.
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * hidden keeps the view invisible and skips onPresentScreen; WebClient decides visibility once
	 * the page finishes.
	 */
	final void loadHtml(String html, boolean hidden) {
		if (webView == null) {
			createWebView(hidden);
		}
		if (hidden) {
			setVisibility(View.INVISIBLE);
		}
		webView.loadDataWithBaseURL("http://mga.api.appget.cn/mrg/", html, "text/html", "utf-8", "");
		if (listener != null && !hidden) {
			listener.onPresentScreen();
		}

	}

	/**
	 * Builds the single WebView child, calling removeAllViews() first, so getChildCount() in
	 * show() stays 0 until this has run. A hidden build leaves the view visible only if show() is
	 * already waiting.
	 */
	private void createWebView(boolean hidden) {
		webView = new WebView(context);
		WebSettings set = webView.getSettings();
		set.setJavaScriptEnabled(true);
		set.setJavaScriptCanOpenWindowsAutomatically(true);
		setZoom(set);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollbarFadingEnabled(true);
		webView.setWebViewClient(new WebClient(this));
		webView.setWebChromeClient(new ChromeClient(this));
		// below API 17 the page's script could reach every public method of the bridge by reflection
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new RunJavaScript(), "android");
		}
		removeAllViews();
		LayoutParams lp = createLayoutParams();
		webView.setLayoutParams(lp);
		addView(webView);
		if (hidden) {
			if (!pendingShow) {
				setVisibility(View.INVISIBLE);
			}
		}
	}

	private LayoutParams createLayoutParams() {
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER;
		return lp;
	}

	/**
	 * Also clears the shared static cache, so every instance must fetch again.
	 */
	public void destroy() {
		removeAllViews();
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}
		setVisibility(View.GONE);
		loadedHtml = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.d(CustomRecommendedView.class.getSimpleName(), "onConfigurationChanged");
		if (webView != null) {
		}
	}

	
	/**
	 * Dropping the static cache on detach makes the next refresh() fetch new HTML.
	 */
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		loadedHtml = null;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Only the first call counts: it fixes requestMode from the current orientation and, when mode
	 * is true, starts a hidden preload.
	 */
	public void setReloadMode(boolean mode) {
		if (!modeSet) {
			modeSet = true;
			reloadMode = mode;
			requestMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? LAYOUT_PORTRAIT
					: LAYOUT_LANDSCAPE;
			if (mode) {
				refresh(true);
			}
		}
	}

	/**
	 * pageStart times the page load for requestLoad(); shownAt marks when the page was revealed,
	 * for the close-time report.
	 */
	long pageStart = 0;
	long shownAt = 0;

	/**
	 * Without a network it only shows a toast. A call within 6 seconds of the last show or
	 * request, with no cached HTML, is answered with onDismissScreen: last at 10000 ms and now at
	 * 14000 ms gives 4000 < 6000, so it dismisses.
	 */
	public void show() {
		if (!ArchiveMonitorUtil.isNetworkConnected(context)) {
			Toast.makeText(context, ArchiveMonitorUtil.isChineseLocale() ? "网络连接不可用,请稍后重试。" : "Network is not connected!",
					Toast.LENGTH_LONG).show();
			return;
		}

		long time = System.currentTimeMillis();
		if (time - lastShowTime < 6000 && loadedHtml == null) {
			if (listener != null) {
				listener.onDismissScreen();
			}
			return;
		} else {
			lastShowTime = time;
		}

		// Reload mode picks by state: failed (4) or never loaded (0) refreshes with pendingShow
		// set; ready (3) reveals at once unless no WebView child exists; any other state sets
		// pendingShow so WebClient reveals on finish.
		if (reloadMode) {
			if (state == 4) {
				setVisibility(View.INVISIBLE);
				pendingShow = true;
				refresh(false);
			} else if (state == 3) {
				if (getChildCount() == 0) {
					pendingShow = true;
					refresh(false);
				} else {
					shownAt = time;
					setVisibility(View.VISIBLE);
					loadContent();
					if (listener != null) {
						listener.onPresentScreen();
					}
				}
			} else if (state == 0) {
				pendingShow = true;
				refresh(false);
			} else {
				pendingShow = true;
				setVisibility(View.VISIBLE);
			}
		} else {
			// Outside reload mode every show() refreshes, and the page is presented when it
			// finishes.
			refresh(false);
		}
	}

	/**
	 * Exposed to page script under the name android, on API 17 and up only.
	 */
	public class RunJavaScript {

		@JavascriptInterface
		public void onClickDownload(String url) {
			if (url != null) {
				Uri uri = Uri.parse(url);
				String query = uri.getEncodedQuery();
				if (!TextUtils.isEmpty(query)) {
					String[] arr = query.split("&");
					Bundle bundle = new Bundle();
					for (String str : arr) {
						String[] kv = str.split("=");
						if (kv != null && kv.length == 2) {
							bundle.putString(kv[0], Uri.decode(kv[1]));
						}
						bundle.putString("rnd", System.currentTimeMillis() + "");
						bundle.putString("bt", DeviceInfo.getInstance() != null ? DeviceInfo.getInstance().callRemote(bundle) : "");
					}
					Set<String> set = bundle.keySet();
					StringBuilder sb = new StringBuilder();
					int i = 0;
					for (String k : set) {
						String value = bundle.getString(k);

						if (i != 0) {
							sb.append("&");
						}
						if (!TextUtils.isEmpty(value)) {
							sb.append(k).append("=").append(URLEncoder.encode(value));
						} else {
							sb.append(k).append("=").append("");
						}
						i++;
					}
					String p = sb.toString();
					String result = url.substring(0, url.indexOf("?") + 1);
					try {
						HttpRequester.getInstance(context).request(String.class, result + p, "GET", null);
					} catch (PBException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@JavascriptInterface
		public void onLoadFinished(String url) {
			// Stored for loadContent(), which reports it once the page is revealed.
			CustomRecommendedView.this.url = url;
		}

	}

	private final class FailNotifier implements Runnable {
		final private CustomRecommendedView outer;

		FailNotifier(CustomRecommendedView view) {
			super();
			this.outer = view;
		}

		@Override
		public void run() {
			// Posted only when a listener was set at posting time.
			outer.listener.onFailedToReceiveAd(new PBException(-700));
		}
	}

	private final class ReturnListener implements RequestListener {
		final private CustomRecommendedView outer;
		final boolean reloadFlag;

		ReturnListener(CustomRecommendedView view, boolean hidden) {
			super();
			this.outer = view;
			this.reloadFlag = hidden;
		}

		@Override
		public void onReturn(final String content) {
			// Caches the response for later refreshes before handing it to the UI thread.
			loadedHtml = content;
			if (reloadFlag) {
				state = 2;
			}
			showHtml(content, reloadFlag);
		}

		@Override
		public void onReturnError(final PBException error) {
			// Clears the cache. A hidden preload marks state 4 so the next show() retries, while a
			// visible load sends an AdMaxRequest of type 0 instead.
			loadedHtml = null;
			if (reloadFlag) {
				state = 4;
			} else {
				requestAdMax(0);
			}
			if (outer.handler != null) {
				outer.handler.post(new Runnable() {
					@Override
					public void run() {
						if (outer.listener != null) {
							outer.listener.onFailedToReceiveAd(error);
						}
					}
				});
			}
		}
	}

	private final class ContentRunnable implements Runnable {
		final private CustomRecommendedView outer;
		final String								content;
		final boolean							reloadFlag;

		ContentRunnable(CustomRecommendedView view, String content, boolean hidden) {
			super();
			this.outer = view;
			this.content = content;
			this.reloadFlag = hidden;
		}

		/**
		 * onReceiveAd fires for every response, even ones then reported as failures: empty content
		 * gives -500 and the literal 'ad close' gives -600, and both hide the view.
		 */
		@Override
		public void run() {
			if (outer.listener != null) {
				outer.listener.onReceiveAd();
			}
			if (TextUtils.isEmpty(content)) {
				if (outer.listener != null) {
					outer.listener.onFailedToReceiveAd(new PBException(-500));
				}
				hide();
			} else if (content.equals("ad close")) {
				if (outer.listener != null) {
					outer.listener.onFailedToReceiveAd(new PBException(-600));
				}
				hide();

			} else {
				if (outer.webView == null) {
					createWebView(reloadFlag);
				}
				loadHtml(content, reloadFlag);
			}
		}
	}

	/**
	 * Posted, so hiding happens on the handler's thread after any content posted earlier.
	 */
	final void hide() {
		handler.post(new HideRunnable());
	}

	private final class HideRunnable implements Runnable {
		final private CustomRecommendedView outer;

		HideRunnable() {
			super();
			this.outer = CustomRecommendedView.this;
		}

		@Override
		public void run() {
			outer.setVisibility(View.GONE);
		}
	}

	/**
	 * Replies to AdMaxRequest, CloseAdRequest and LoadAdRequest are not acted on; these three
	 * listeners have empty callbacks.
	 */
	private final class AdMaxListener implements RequestListener {
		final CustomRecommendedView outer;

		AdMaxListener(CustomRecommendedView view) {
			super();
			this.outer = view;
		}

		@Override
		public void onReturn(String content) {
		}

		@Override
		public void onReturnError(PBException error) {
		}
	}

	private final class CloseAdListener implements RequestListener {
		final CustomRecommendedView outer;

		CloseAdListener(CustomRecommendedView view) {
			super();
			this.outer = view;
		}

		@Override
		public void onReturn(String content) {
		}

		@Override
		public void onReturnError(PBException error) {
		}
	}

	private final class LoadAdListener implements RequestListener {
		final CustomRecommendedView outer;

		LoadAdListener(CustomRecommendedView view) {
			super();
			this.outer = view;
		}

		@Override
		public void onReturn(String content) {
		}

		@Override
		public void onReturnError(PBException error) {
		}
	}

}
