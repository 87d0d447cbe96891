/*
 * Pings a reporting URL on a background thread with a single connection and reads only the status
 * code. Codes outside 200 to 300 are logged as failures. Redirects are not followed, and every
 * error is logged rather than thrown.
 */
package com.qq.e.appwall;

import com.qq.e.appwall.util.AppwallLog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 对url进行上报
 */
public final class ReportThread extends Thread {
	private String url;
	private boolean ready;
	
	/**
	 * Leaves url null, so run() fails when building the URL and only logs the error.
	 */
	public ReportThread(){
		
	}
	
	public ReportThread(String url){
		this.url = url;
		this.ready = false;
	}

	@Override
	public final void run() {
		
		super.run();
		HttpURLConnection conn = null;
		
		try {
			AppwallLog.log("ping url:",url);
			// 1. format url for poster.
			URL postUrl = new URL(url);

			// 2. set connection params for url.
			conn = (HttpURLConnection) postUrl.openConnection();
			// A redirect is judged by its own status code, so 301 or 302 is logged as a failure
			// while 300 passes the check.
			conn.setInstanceFollowRedirects(false);
			conn.connect();
			
			int code = conn.getResponseCode();
		
			if(code<200||code>300){
			  AppwallLog.logSdk("fail  to ping ");
			}
		
		} catch (Exception e) {			
				AppwallLog.log("error:", e.getLocalizedMessage());
		} finally {
			if (conn != null) {
				// Releases the connection whether the ping succeeded or threw.
				conn.disconnect();
			}
		}
	}
}
