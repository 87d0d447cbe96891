/*
 * Answers a page query about whether an app is installed: the package named by "apps" is looked up
 * in the PackageManager, and a map of cb, pkgname and installed goes to the host's invokeCallback.
 */
package com.qq.e.ads;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;

public final class AppsInfoHandler implements UrlActionHandler {

	public AppsInfoHandler() {
		super();
	}

	@Override
	public final void handle(Uri uri, AdHost adHost, WebView webView) {
		String pkgname = uri.getQueryParameter("apps");
		String cb = uri.getQueryParameter("callback");
		HashMap elems = new HashMap();
		// An absent or empty callback name falls back to the default GDTMOB.appsinfo.
		if (cb == null || "".equals(cb)) {
			cb = "GDTMOB.appsinfo";
		}
		elems.put("cb", cb);
		// With no package or an empty one, the map holds only cb, so the page still gets a reply.
		if (pkgname != null) {
			if (pkgname.equals("")) {

			} else {
				elems.put("pkgname", pkgname);
				try {
					// NameNotFoundException means not installed; e.g. apps=com.foo gives
					// installed=false when com.foo is absent.
					adHost.getContext().getPackageManager()
							.getPackageInfo(pkgname, PackageManager.GET_ACTIVITIES);
					elems.put("installed", "true");
				} catch (PackageManager.NameNotFoundException e) {
					elems.put("installed", "false");
				}
			}
		}
		adHost.invokeCallback(elems);
	}
}
