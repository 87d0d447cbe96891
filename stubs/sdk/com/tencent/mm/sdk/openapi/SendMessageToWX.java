/*
 * Stand-in for the WeChat open SDK's share request (com.tencent.mm.sdk.openapi), a closed share SDK.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
