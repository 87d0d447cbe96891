/*
 * Confirms the stored JsResult when the alert dialog's OK button is pressed, letting the page
 * script that raised the alert resume.
 */
package com.jalvatia.view;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class ConfirmClickListener implements DialogInterface.OnClickListener {

	final ChromeClient outer;
	final JsResult jsResult;
	ConfirmClickListener(ChromeClient client, JsResult result) {
		super();
		this.outer = client;
		this.jsResult = result;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		jsResult.confirm();	
	}
}
