package com.jalvatia.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvatia.monitor.AdMonitor;

/**
 * Page events of the full-screen ad. A finished page marks the ad ready (state 3) and shows it if
 * show() is waiting, then reports the load time. A link closes the ad after opening it in the
 * browser, or after starting the download of an APK.
 */
class AdWebViewClient extends WebViewClient {

	private final FullScreenAdView view;

	AdWebViewClient(FullScreenAdView view) {
		this.view = view;
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		super.onPageFinished(webView, url);
		// With autoLoad the page was loaded ahead of time. It is shown only if show() is waiting,
		// and otherwise kept invisible.
		if (view.autoLoad) {
			view.displayState = 3;
			if (view.pendingShow) {
				view.showTime = System.currentTimeMillis();
				view.notifyLoadFinished();
				if (view.adListener != null) {
					view.adListener.onPresentScreen();
				}
				view.setVisibility(View.VISIBLE);
				webView.requestFocus();
			} else {
				view.setVisibility(View.INVISIBLE);
			}
			// Cleared on both paths, so a later page finish does not show the ad again by itself.
			view.pendingShow = false;
		} else {
			// Without autoLoad the page finished for a direct show, so the display time starts
			// now.
			view.showTime = System.currentTimeMillis();
			view.notifyLoadFinished();
		}
		// A loadStartTime of 0 means no start was recorded, so nothing is sent. For example, a
		// start at 1000 ms and a finish at 3500 ms reports 2500.
		if (view.autoLoad && view.loadStartTime != 0) {
			view.reportLoadTime((int) (System.currentTimeMillis() - view.loadStartTime));
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		// The last path segment leaves out the query, so ".../a.apk?x=1" counts as an APK. A url
		// with no path gives null and opens in the browser.
		String file = Uri.parse(url).getLastPathSegment();
		if (TextUtils.isEmpty(file) || !file.endsWith(".apk")) {
			openInBrowser(view.context, url);
		} else {
			// The full-screen ad passes 2 here; the banner passes 1.
			AdMonitor.getInstance(view.context).requestDownload(view.context, url, 2);
		}
		// Returning true keeps the WebView from loading the link itself. Every link closes the ad.
		new FullScreenCloseListener(view).onClick(webView);
		return true;
	}

	/**
	 * Opens the url in the stock browser, else in Chrome, else in any app that takes it.
	 */
	static void openInBrowser(Context context, String url) {
		// The trailing null leaves the intent without a class, so any app that takes the url may
		// open it. If every start fails, nothing opens and no error is raised.
		String[][] browsers = { { "com.android.browser", "com.android.browser.BrowserActivity" },
				{ "com.android.chrome", "com.google.android.apps.chrome.Main" }, null };
		for (String[] browser : browsers) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (browser != null) {
				intent.setClassName(browser[0], browser[1]);
			}
			try {
				context.startActivity(intent);
				return;
			} catch (Exception e) {
				// try the next one
			}
		}
	}
}
