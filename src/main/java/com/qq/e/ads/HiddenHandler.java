/*
 * Makes the web view invisible; INVISIBLE keeps its layout space, unlike GONE.
 */
package com.qq.e.ads;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

public final class HiddenHandler implements UrlActionHandler {

	@Override
	public final void handle(final Uri pUri, final AdController pController,
			final WebView pWebView) {
		pWebView.setVisibility(View.INVISIBLE);
	}
}
