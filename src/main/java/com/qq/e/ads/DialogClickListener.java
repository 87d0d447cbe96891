/*
 * Acts on the item picked in AppDownloadDialog's list. It builds an internal gdtmsg URI and passes
 * it to the host's handler registered for that path. Item indexes depend on the same SDK_VERSION
 * test the dialog uses, so both must stay in step.
 */
package com.qq.e.ads;

import android.content.DialogInterface;
import android.net.Uri;

import com.qq.e.util.SdkConfig;

final class DialogClickListener implements DialogInterface.OnClickListener {

	DialogClickListener(AppDownloadDialog appDownloadDialog) {
		super();
		dialog = appDownloadDialog;
	}

	final AppDownloadDialog dialog;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Below version 8, index 0 is "详情" (details) and opens the detail url through
		// /choosebroswer. Otherwise index 0 is "下载" (download), and downloadurl and title go to
		// /download, with any exception dropped.
		if (which == 0) {
			if (SdkConfig.SDK_VERSION < 8) {
				Uri u = Uri.parse("gdtmsg://ads.example/a?url=" + Uri.encode(this.dialog.url));
				UrlActionHandler handler = (UrlActionHandler) this.dialog.adHost.getHandlers().get(
						"/choosebroswer");
				handler.handle(u, this.dialog.adHost, null);
			} else {
				try {
					Uri u = Uri
							.parse("gdtmsg://ads.example/download?url="
									+ Uri.encode(this.dialog.downloadUrl) + "&apptitle="
									+ Uri.encode(this.dialog.title));
					UrlActionHandler handler = (UrlActionHandler) this.dialog.adHost.getHandlers().get(
							"/download");
					handler.handle(u, this.dialog.adHost, null);
				} catch (Exception e) {
				}
			}
		} else if (which == 1) {
			// Index 1 means details only from version 8; below it, index 1 is cancel, as is index
			// 2 above, and nothing happens.
			if (SdkConfig.SDK_VERSION >= 8) {
				Uri u = Uri.parse("gdtmsg://ads.example/a?url=" + Uri.encode(this.dialog.url));
				UrlActionHandler handler = (UrlActionHandler) this.dialog.adHost.getHandlers().get(
						"/choosebroswer");
				handler.handle(u, this.dialog.adHost, null);
			}
		}
	}
}
