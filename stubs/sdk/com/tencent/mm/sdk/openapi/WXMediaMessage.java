/*
 * Stand-in for the WeChat open SDK's message (com.tencent.mm.sdk.openapi), a closed share SDK.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;
}
