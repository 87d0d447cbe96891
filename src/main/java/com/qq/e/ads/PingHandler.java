/*
 * Fires tracking pings requested by the ad page, each on its own PingThread built in the variant
 * that does not follow redirects.
 */
package com.qq.e.ads;

import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.util.SdkLog;

public final class PingHandler implements UrlActionHandler {

	public PingHandler() {
		super();
	}

	@Override
	public final void handle(Uri uri, AdHost adHost, WebView webView) {
		String pingUrl = uri.getQueryParameter("url");
		// A missing or empty url sends nothing.
		if (pingUrl == null || "".equals(pingUrl)) {

		} else {
			String pingtype = uri.getQueryParameter("type");
			// A missing type counts as "0".
			if (pingtype == null)
				pingtype = "0";
			uri.getQueryParameter("method");
			uri.getQueryParameter("data");
			SdkLog.log("ping url:", pingUrl);
			String clickid = adHost.getAdInfo().getClickId();
			if (pingtype.equals("1")//是点击监测
					&& (clickid == null || clickid.equals(""))) {//并且clickid为空	
				// A click ping (type 1) made while the ad has no click id goes out at once only if
				// the web view is shown; otherwise the host queues it.
				if (webView.isShown()) {
					new PingThread(pingUrl, (byte) 0).start();
				} else {
					adHost.queuePing(pingUrl);
				}
			} else {
				new PingThread(pingUrl, (byte) 0).start();
			}
		}
	}

}
