package com.qq.e.ads;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In-app browser of the banner (bridge route /innerbrowser): shows the "url" extra in a WebView.
 */
public class AdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// keep the ad's pages in this screen instead of handing them to a browser
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		String url = getIntent().getStringExtra("url");
		// Without a url extra the screen stays an empty WebView.
		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
