/*
 * Stand-in for the WeChat open SDK's factory (com.tencent.mm.sdk.openapi), a closed share SDK that cannot be
 * had here. The API it makes hands a request on when the app is registered and the message is complete, as
 * the real one hands it to WeChat; it keeps the last request handed on, in place of the WeChat app.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static SendMessageToWX.Req lastSent;

	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private boolean registered;

			@Override
			public boolean registerApp(String id) {
				registered = id != null && id.equals(appId);
				return registered;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				if (!registered || req == null || req.message == null || req.message.mediaObject == null) {
					return false;
				}
				lastSent = req;
				return true;
			}
		};
	}
}
