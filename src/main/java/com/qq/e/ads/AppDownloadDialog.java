/*
 * Shows a list dialog for a download action URI. It offers details and cancel, plus a download
 * item when SdkConfig.SDK_VERSION is 8 or higher. The title, detail url, download url and host are
 * kept in fields so DialogClickListener can read them when an item is picked.
 */
package com.qq.e.ads;

import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.util.SdkConfig;
import com.qq.e.util.StringUtils;

public final class AppDownloadDialog implements UrlActionHandler {

	public AppDownloadDialog() {
		super();
	}

	String downloadUrl;
	String title;
	String url;
	AdHost adHost;

	@Override
	public final void handle(Uri uri, AdHost adHost, WebView webView) {
		title = uri.getQueryParameter("title");
		String url = uri.getQueryParameter("detailurl");
		String downloadUrl = uri.getQueryParameter("downloadurl");
		// Nothing is shown when title or detailurl is null or empty; downloadurl is not checked.
		if (!StringUtils.isNotEmpty(title) || !StringUtils.isNotEmpty(url)) {

		} else {
			this.url = url;
			this.downloadUrl = downloadUrl;
			this.adHost = adHost;
			String[] items = null;
			if (SdkConfig.SDK_VERSION < 8) {
				items = new String[] { "详情", "取消" };
			} else {
				items = new String[] { "下载", "详情", "取消" };
			}
			new AlertDialog.Builder(adHost.getContext())
					.setTitle(title)
					.setItems(items, new DialogClickListener(this))
					.show();
		}
	}

}
