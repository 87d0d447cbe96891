package com.jalvatia.view;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvatia.monitor.AdMonitor;

/**
 * Puts a banner WebView into the banner view once its page has loaded, replacing the previous
 * one. Links open in the browser; APK links start a download.
 */
class FixedAdWebViewClient extends WebViewClient {

	final FixedAdView fixedAdView;

	FixedAdWebViewClient(FixedAdView fixedAdView) {
		this.fixedAdView = fixedAdView;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// A page that finishes after destroy is not put back into the view.
		if (fixedAdView.destroyed) {
			return;
		}
		// Removing all views first leaves only the WebView that just loaded.
		fixedAdView.removeAllViews();
		fixedAdView.addView(view);
		fixedAdView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The query is left out of the check, and a url with no path opens in the browser.
		String file = Uri.parse(url).getLastPathSegment();
		if (TextUtils.isEmpty(file) || !file.endsWith(".apk")) {
			AdWebViewClient.openInBrowser(fixedAdView.context, url);
		} else {
			// The banner passes 1 here; the full-screen ad passes 2.
			AdMonitor.getInstance(fixedAdView.context).requestDownload(fixedAdView.context, url, 1);
		}
		// True keeps the WebView from loading the link itself; unlike the full-screen ad, the
		// banner stays.
		return true;
	}
}
