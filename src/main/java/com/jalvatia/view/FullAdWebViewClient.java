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

		if (this.view.contentView != null && this.view.contentView.getVisibility() != View.VISIBLE) {
			this.view.contentView.setVisibility(View.VISIBLE);
		}

		if (this.view.preloaded) {
			this.view.state = 3;
			if (this.view.showOnLoad) {
				this.view.presentTime = System.currentTimeMillis();
				this.view.onAdLoaded();
				if (this.view.listener != null) {
					this.view.listener.onPresentScreen();
				}
				this.view.setVisibility(View.VISIBLE);
				this.view.showOnLoad = false;
			} else {
				this.view.setVisibility(View.INVISIBLE);
				this.view.showOnLoad = false;
			}
		} else {
			this.view.onAdLoaded();
		}

		if (this.view.preloaded) {
			if (this.view.requestTime != 0) {
				final int closeTime = (int) (System.currentTimeMillis() - this.view.requestTime);
				this.view.reportDuration(closeTime);
			}
		}

	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		String file = Uri.parse(url).getLastPathSegment();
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
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					this.view.context.startActivity(intent);
				}
			}
		} else {
			// download
			AdMonitor.getInstance(this.view.context).startDownload(this.view.context, url, 2);
			this.view.closeReason = 1;
			this.view.dismiss();
		}
		this.view.dismiss();
		return true;
	}

}
