/*
 * Opens an installed app on request from the web page. It looks up the launch intent for the
 * "pkgname" query parameter and starts it, and on any exception calls a failure hook in the page's
 * JavaScript.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

public final class LaunchAppHandler implements UrlHandler {

	@Override
	public void handle(Uri url, Context cxt, WebView webView) {
	  
		String pkgname = url.getQueryParameter("pkgname");
		if (pkgname != null && !"".equals(pkgname)) {
			try {
				PackageManager manager = cxt.getPackageManager();
	             Intent i = manager.getLaunchIntentForPackage(pkgname);
	             cxt.startActivity(i);
			} catch (Exception e) {
				// Any exception from the package lookup or the launch is reported back to the page
				// instead of being thrown.
				webView.loadUrl("javascript:GDTMOB.failOnStart();");
			}

		}
	}
}
