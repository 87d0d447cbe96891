/*
 * Routes navigation from the ad page, intercepting every link. Messages that use the expected
 * custom scheme and host are echoed back to the page and dispatched by path to a UrlActionHandler.
 * Every other URL is handed to the system as a VIEW intent. The constructor builds the path table
 * and shares it with the controller through setHandlers.
 */
package com.qq.e.ads;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.qq.e.util.SdkLog;

public final class AdWebViewClient extends WebViewClient {

	@SuppressWarnings("unused")
	private String lastUrl;
	private AdController controller;
	private Map handlers;

	protected AdWebViewClient(final AdController pController) {
		this.lastUrl = "";
		this.controller = pController;
		// Keys are URI paths including the leading slash; a path with no entry is ignored.
		handlers = new HashMap();
		handlers.put("/loadurl", new LoadUrlHandler());
		handlers.put("/show", new CloseAdHandler());
		handlers.put("/hidden", new HiddenHandler());
		handlers.put("/innerbrowser", new OpenAdActivityHandler());
		handlers.put("/appdetail", new AppDetailHandler());
		handlers.put("/popupad", new AppDownloadDialog());
		handlers.put("/choosebroswer", new ChooseBrowserHandler());
		handlers.put("/download", new DownloadHandler());
		handlers.put("/website", new ClickHandler());
		handlers.put("/hide", new HideHandler());
		handlers.put("/ping", new PingHandler());
		handlers.put("/marktime", new JsTimepotHandler());
		handlers.put("/destroy", new DestroyHandler());
		handlers.put("/fillparams", new FillParamsHandler());
		handlers.put("/appsinfo", new AppsInfoHandler());
		handlers.put("/log", new AdLogHandler());
		handlers.put("/statusnotify", new CallbackStatusHandler());
		this.controller.setHandlers(handlers);
	}

	@Override
	public final void onPageFinished(final WebView pWebView, final String pUrl) {
		super.onPageFinished(pWebView, pUrl);
	}

	@Override
	public final void onReceivedError(final WebView pWebView, final int pCode,
			final String pDesc, final String pFailUrl) {
		super.onReceivedError(pWebView, pCode, pDesc, pFailUrl);

		Uri.parse(pFailUrl).getPath();
	}

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView pWebView,
			final String pUrl) {
		Uri uri = Uri.parse(pUrl);
		SdkLog.logSdk(pUrl);

		boolean gdtMsg = false;
		// Non-hierarchical URIs, such as mailto: links, never count as messages.
		if ((uri != null) && (uri.isHierarchical())) {
			String scheme = uri.getScheme();
			Log.i("admsg", "the schema is:" + scheme);
			if (scheme.equals("gdtmsg"))
				gdtMsg = true;
		}
		String host;
		if (!gdtMsg) {
			Log.i("admsg", "not gdtmsg");
		} else {
			host = uri.getAuthority();
			Log.i("admsg", "the host:" + host);
			// The flag is reset, so only the expected host keeps the URL on the message path.
			gdtMsg = false;
			if (host.equals("e.qq.com")) {
				gdtMsg = true;
			}
		}
		if (gdtMsg) {
			// The page's JavaScript receiver gets the full URL first; JSONObject.quote turns it
			// into a valid string literal.
			pWebView.loadUrl("javascript:GDTMOB.receiveMessage("
					+ JSONObject.quote(pUrl) + ")");
			String path = uri.getPath();
			UrlActionHandler handler = (UrlActionHandler) handlers
					.get(path);
			if (handler != null)
				handler.handle(uri, this.controller, pWebView);
		} else {
			// Any other URL opens in an outside app; if no app can handle it, the error is ignored
			// and nothing happens.
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setData(uri);
			try {
				pWebView.getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
		}

		// Always true, so the web view itself never navigates away from the ad page.
		return true;
	}
}
