package com.qq.e.util;

public final class SdkParams {
	// adview创建的时间
	public static long viewCreatedTime;
	public static long sdkInitTime;
	// 调用fetchAd的时间
	public static long fetchStartTime;
	public static long loadFinishTime;
	public static long pauseTime;
}
