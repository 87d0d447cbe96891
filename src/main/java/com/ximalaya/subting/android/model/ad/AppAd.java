package com.ximalaya.subting.android.model.ad;

/**
 * An app offered on the upgrade screen; scheme is the app's package name.
 */
public class AppAd {
	public String cover;//图片地址
	public String link;//点击链接
	public String scheme;//应用包名

	public AppAd() {
	}
}
