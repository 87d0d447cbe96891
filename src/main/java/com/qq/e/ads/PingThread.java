/*
 * Sends one HTTP request to a url on a background thread. An unexpected status logs a warning, and
 * any exception is logged instead of thrown.
 */
package com.qq.e.ads;

import java.net.HttpURLConnection;
import java.net.URL;

import com.qq.e.util.SdkLog;

public final class PingThread extends Thread {
	private String url;
	private boolean followRedirects;

	public PingThread() {

	}

	public PingThread(String url) {
		this.url = url;
		// The one-argument form follows redirects.
		this.followRedirects = true;
	}

	// the byte argument selects the variant that does not follow redirects
	public PingThread(String url, byte flag) {
		this.url = url;
		this.followRedirects = false;
	}

	@Override
	public final void run() {
		super.run();
		HttpURLConnection connection = null;
		try {
			URL u = new URL(url);
			connection = (HttpURLConnection) u.openConnection();
			connection.setInstanceFollowRedirects(followRedirects);
			connection.connect();
			int code = connection.getResponseCode();
			// Codes 200 through 300 inclusive pass; e.g. a 302 from the no-redirect variant logs a
			// warning.
			if (code < 200 || code > 300) {
				SdkLog.warn(" ping ");
			}
		} catch (Exception e) {
			SdkLog.log("error:", e.getLocalizedMessage());
		} finally {
			// The connection is released even when connect or getResponseCode throws.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
