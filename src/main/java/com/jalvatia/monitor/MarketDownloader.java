package com.jalvatia.monitor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a market link in the browser, which downloads the market app.
 */
class MarketDownloader implements Runnable {
	final Context context;
	final String url;

	MarketDownloader(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	@Override
	public void run() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets this start from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With no app for the link the start throws; the error is only printed, and the caller
		// never learns of it.
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
