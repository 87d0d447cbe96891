/*
 * Stops link clicks in the event ad WebView from loading in place. A link to an .apk file is
 * handed to AdMonitor for download, and any other link is opened in an external browser.
 */
package com.jalvatia.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.jalvatia.monitor.AdMonitor;

class EventAdWebViewClient extends WebViewClient {

	private final EventAdView view;

	EventAdWebViewClient(EventAdView view) {
		this.view = view;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// getLastPathSegment ignores the query and fragment, so a link ending in /app.apk?x=1
		// counts as an apk. The check is case-sensitive, and a null or empty segment, as for a
		// bare host, goes to the browser.
		String file = Uri.parse(url).getLastPathSegment();
		if (TextUtils.isEmpty(file) || !file.endsWith(".apk")) {
			// use browser to open
			try {
				// Tries a named browser activity first. If starting it throws, it tries a second
				// named browser, and last any app that handles the view intent. If that also
				// throws, the link is dropped.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// NEW_TASK is required when the context is not an Activity.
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
			AdMonitor.getInstance(this.view.context).requestDownload(this.view.context, url, 1);
		}
		// Returning true keeps the WebView from loading the URL itself in every case.
		return true;
	}
}
