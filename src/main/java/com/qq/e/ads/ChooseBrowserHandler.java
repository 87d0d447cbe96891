/*
 * Opens the url query value with a VIEW intent for an outside app to handle; an empty or missing
 * URL does nothing, and a missing handler app is ignored.
 */
package com.qq.e.ads;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.util.StringUtils;

public final class ChooseBrowserHandler implements UrlActionHandler {

	@Override
	public final void handle(final Uri pUri, final AdController pController,
			final WebView pWebView) {
		String url = pUri.getQueryParameter("url");
		if (StringUtils.isNotEmpty(url)) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setData(Uri.parse(url));
			try {
				pController.getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
		}
	}
}
