/*
 * Opens an app detail page named by the url query value. When a market value is given, it is used
 * as the intent action, and that intent is started only if an activity resolves for it. Otherwise,
 * or when market is absent or empty, the URL is opened with a plain VIEW intent, and a failure is
 * ignored.
 */
package com.qq.e.ads;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

public final class AppDetailHandler implements UrlActionHandler {

	@Override
	public final void handle(final Uri pUri, final AdController pController,
			final WebView pWebView) {
		String url = pUri.getQueryParameter("url");
		String market = pUri.getQueryParameter("market");
		if ((market != null) && (!market.equals(""))) {
			Intent intent = new Intent(market, Uri.parse(url));
			ResolveInfo info = pController.getContext().getPackageManager()
					.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (info != null) {
				pController.getContext().startActivity(intent);

				return;
			}
		}
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setData(Uri.parse(url));
		try {
			pController.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}
}
