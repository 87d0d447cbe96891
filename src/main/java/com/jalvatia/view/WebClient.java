/*
 * Reacts to page events for the owning view. A finished page is either revealed or kept preloaded
 * and invisible, and its load time is reported. Every navigation is intercepted: it is either the
 * close command or a link sent to a download helper or an external browser.
 */
package com.jalvatia.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvatia.monitor.AdMonitor;

final class WebClient extends WebViewClient {
	final CustomRecommendedView owner;

	WebClient(CustomRecommendedView owner) {
		this.owner = owner;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		// In reload mode, pendingShow set by show() means a caller is waiting, so the view appears
		// now; otherwise the preloaded page stays hidden at state 3 until show() is called.
		if (owner.reloadMode) {
			owner.state = 3;
			if (owner.pendingShow) {
				owner.shownAt = System.currentTimeMillis();
				owner.loadContent();
				if (owner.listener != null) {
					owner.listener.onPresentScreen();
				}
				owner.setVisibility(View.VISIBLE);
				owner.pendingShow = false;
			} else {
				owner.setVisibility(View.INVISIBLE);
				owner.pendingShow = false;
			}
		} else {
			owner.shownAt = System.currentTimeMillis();
			owner.loadContent();
			owner.setVisibility(View.VISIBLE);
		}

		if (owner.reloadMode && owner.pageStart != 0) {
			// pageStart is zero when refresh() reused cached HTML, so only fresh loads are timed;
			// e.g. pageStart 1000 and finish at 3500 report 2500 ms.
			int loadTime = (int) (System.currentTimeMillis() - owner.pageStart);
			owner.requestLoad(loadTime);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(CustomRecommendedView.UP_CLOSE)) {
			if(owner.webView != null){
				owner.webView.stopLoading();
			}
			owner.setVisibility(View.INVISIBLE);
			if (owner.handler != null) {
				DismissRunnable runner = new DismissRunnable(this);
				owner.handler.post(runner);
			}
			// Whole seconds since the page was revealed, truncated: shown at 10000 ms and closed
			// at 47500 ms gives 37.
			int seconds = (int) ((System.currentTimeMillis() - owner.shownAt) / 1000);
			owner.requestClose(seconds);
			// With no cached HTML left, this starts a hidden reload so the next show() can reveal
			// a preloaded page.
			if(owner.reloadMode && TextUtils.isEmpty(CustomRecommendedView.loadedHtml)){
				owner.refresh(true);
			}
		} else {
			Uri uri = Uri.parse(url);
			String filename = uri.getLastPathSegment();
			if (!TextUtils.isEmpty(filename) && filename.endsWith(".apk")) {
				AdMonitor.getInstance(owner.context).requestDownload(owner.context, url, 3);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

				// Falls back from the stock browser to Chrome to any handler of the intent; if all
				// three fail, the link is dropped silently.
				try {
					owner.context.startActivity(intent);
				} catch (Exception e) {
					try {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
						owner.context.startActivity(intent);
					} catch (Exception e1) {
						try {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							owner.context.startActivity(intent);
						} catch (Exception e2) {
						}
					}
				}
			}

		}
		
		// Always true, so the WebView itself never navigates away from the loaded content.
		return true;
	}
}
