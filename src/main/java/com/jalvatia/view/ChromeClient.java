/*
 * Shows page JavaScript alerts as a non-cancelable dialog in the owning view's context; the script
 * stays paused until OK confirms the result.
 */
package com.jalvatia.view;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class ChromeClient extends WebChromeClient {
	final CustomRecommendedView owner;

	ChromeClient(CustomRecommendedView owner) {
		this.owner = owner;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

		AlertDialog.Builder bulider = new AlertDialog.Builder(owner.context)
				.setTitle("MoreGame").setMessage(message)
				.setPositiveButton("ok", new ConfirmClickListener(this,result));

		bulider.setCancelable(false);

		bulider.create();
		bulider.show();

		// True means the WebView shows no alert of its own.
		return true;

	}
}
