/*
 * Sends screen width, height, density and device model to the ad page by running a GDTMOB.timepot
 * script in the ad view.
 */
package com.qq.e.ads;

import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.util.SdkLog;
import com.qq.e.util.SdkParams;

public final class JsTimepotHandler implements UrlActionHandler {

	public JsTimepotHandler() {
		super();
	}

	private boolean loaded = false;

	@Override
	public final void handle(Uri uri, AdHost adHost, WebView webview) {
		SdkLog.log("javascript", "invoke js begin");
		// The flag is per handler instance, so repeated calls inject the script once; e.g. 720,
		// 1280, 2.0 and model M give GDTMOB.timepot([720,1280,2.0,'M']).
		if (!loaded) {
			StringBuilder script = new StringBuilder();
			script.append("GDTMOB.timepot([")
					.append(SdkParams.screenWidth + ",")
					.append(SdkParams.screenHeight + ",")
					.append(SdkParams.density + ",")
					.append("'" + SdkParams.model + "'")
					.append("])");
			adHost.getAdView().LoadJs(script.toString());
			loaded = true;
			SdkLog.log("javascript",
					"invoke js end:" + script.toString());
		}
	}
}
