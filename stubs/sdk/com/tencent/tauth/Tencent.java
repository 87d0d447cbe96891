/*
 * Stand-in for the QQ connect SDK (com.tencent.tauth.Tencent), a closed share SDK that cannot be had here.
 * shareToQQ answers its listener on the main thread as the QQ app would: an error when a required
 * parameter is missing, otherwise completion; it keeps the last share, in place of the QQ app.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Tencent {

	public static Bundle lastShared;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, final Bundle params, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (params.getString("targetUrl") == null || params.getString("title") == null) {
					listener.onError(new UiError(-6, "targetUrl and title are required"));
					return;
				}
				lastShared = params;
				listener.onComplete(new JSONObject());
			}
		});
	}
}
