/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi), a closed share SDK that cannot be had here.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);
}
