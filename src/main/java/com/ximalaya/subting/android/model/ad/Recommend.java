package com.ximalaya.subting.android.model.ad;

/**
 * One recommended app.
 */
public class Recommend {
	public String name;//应用名称
	public String intro;//应用简介
	public String cover;//应用图标
	public String link;//下载链接

	public Recommend() {
	}
}
