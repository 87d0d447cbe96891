/*
 * Drives CustomFullAdView's display once its WebView page loads, and routes link clicks out of the
 * WebView. onPageFinished uses the view's reloadEnabled and pendingShow flags to decide whether
 * the ad appears now or stays hidden, and it reports the load time. Any clicked link dismisses the
 * ad, after either a browser launch or, for an .apk, a download through AdMonitor.
 */
package com.jalvatia.view;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.jalvatia.monitor.AdMonitor;

class FullAdWebViewClient extends WebViewClient {

	private final CustomFullAdView view;

	FullAdWebViewClient(CustomFullAdView view) {
		this.view = view;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		if (this.view.contentLayout != null && this.view.contentLayout.getVisibility() != View.VISIBLE) {
			this.view.contentLayout.setVisibility(View.VISIBLE);
		}

		// With reload on, showState becomes 3 and pendingShow is cleared on both paths, so a later
		// page finish shows the ad only if pendingShow is set again.
		if (this.view.reloadEnabled) {
			this.view.showState = 3;
			if (this.view.pendingShow) {
				// showTime is taken before the listeners run.
				this.view.showTime = System.currentTimeMillis();
				this.view.notifyLoadFinished();
				if (this.view.adListener != null) {
					this.view.adListener.onPresentScreen();
				}
				this.view.setVisibility(View.VISIBLE);
				view.requestFocus();
				this.view.pendingShow = false;
			} else {
				this.view.setVisibility(View.INVISIBLE);
				this.view.pendingShow = false;
			}
		} else {
			this.view.notifyLoadFinished();
		}

		if (this.view.reloadEnabled) {
			if (this.view.requestTime != 0) {
				// The load time is milliseconds since requestTime. For example, a request at 1000
				// that finishes at 1450 gives 450. A requestTime of 0 skips the report.
				final int loadTime = (int) (System.currentTimeMillis() - this.view.requestTime);
				this.view.reportLoadTime(loadTime);
			}
		}

	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		String file = Uri.parse(url).getLastPathSegment();
		// Same routing as EventAdWebViewClient: apk links download, and other links go through a
		// chain of browsers, each fallback tried only when the previous start throws.
		if (TextUtils.isEmpty(file) || !file.endsWith(".apk")) {
			// use browser to open
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				this.view.context.startActivity(intent);
			} catch (Exception e) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
					this.view.context.startActivity(intent);
				} catch (Exception ex) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						this.view.context.startActivity(intent);
					} catch (Exception ex1) {
					}
				}
			}
		} else {
			// download
			AdMonitor.getInstance(this.view.context).requestDownload(this.view.context, url, 2);
			// closeState is set to 1 only on the download path, before the dismiss below.
			this.view.closeState = 1;
		}
		// Reached on both paths, so every intercepted link closes the ad.
		this.view.dismiss();
		return true;
	}

}
