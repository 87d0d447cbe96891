package com.ximalaya.subting.android.model.ad;

/**
 * One banner ad: its image and the page a click opens.
 */
public class FeedAd {
	public String pic_url;//图片地址
	public String web_url;//点击打开的网页

	public FeedAd() {
	}
}
