/*
 * Shows a web page full-screen, with a back button and a title. The "flag" extra picks the page: 0
 * for help, 1 and 2 for the two social pages that AboutActivity opens. A progress bar covers
 * loading and is hidden when a page finishes.
 */
package com.ximalaya.subting.android.activity.setting;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;

/**
 * 帮助/微博用这个WebView类实现的
 *
 */
public class HelpActivity extends BaseActivity {

	private ProgressBar loadBar;
	private WebView mWebView;
	/**
	 * This value stays in place for flag values other than 1 or 2, because the switch's default
	 * branch leaves it unchanged.
	 */
	private String url = "http://support.example/";

	private int flag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_layout);
		flag = getIntent().getIntExtra("flag", 0);
		switch (flag) {
		case 0:
			// 帮助
			url = "http://support.example/";
			break;
		case 1:
			// 新浪微博
			url = "http://m.weibo.cn/u/1000000000";
			break;
		case 2:
			// 腾讯微博
			url = "http://ti.3g.qq.com/touch/iphone/index.jsp?sid=SESSION_ID#guest_home/u=exampleaccount";
			break;
		default:
			break;
		}
		initUI();
	}

	private void initUI() {
		retButton = (ImageView) findViewById(R.id.back_img);
		topTextView = (TextView) findViewById(R.id.top_tv);
		nextButton = (ImageView) findViewById(R.id.next_img);
		nextButton.setVisibility(View.INVISIBLE);
		retButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Only flag 0 gets the help title; every other flag, including unknown ones, shows the
		// follow-us title.
		if (flag == 0)
			topTextView.setText(getString(R.string.setting_help));
		else
			topTextView.setText("关注官方微博");

		loadBar = (ProgressBar) findViewById(R.id.load_progressBar);
		setUpWebView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		mWebView = (WebView) findViewById(R.id.help);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		// JavaScript is enabled for the loaded pages.
		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.setWebViewClient(new WeiboWebViewClient());
		mWebView.loadUrl(url);

	}

	/**
	 * shouldOverrideUrlLoading defers to the default, which returns false, so links load inside
	 * this WebView; the load bar is hidden after the first finished page, and nothing here shows
	 * it again.
	 */
	private class WeiboWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			loadBar.setVisibility(View.INVISIBLE);
		}
	}

}
