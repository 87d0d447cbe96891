/*
 * Stand-in for the WeChat open SDK's music object (com.tencent.mm.sdk.openapi), a closed share SDK.
 */
package com.tencent.mm.sdk.openapi;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
	public String musicUrl;
	public String musicDataUrl;
}
