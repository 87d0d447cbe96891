/*
 * Shared static timing and device values; the times are System.currentTimeMillis readings written
 * by AdView on creation, fetch and dismiss.
 */
package com.qq.e.util;

public final class SdkParams {
	// adview创建的时间
	public static long viewCreatedTime;
	public static long sdkInitTime;
	// 调用fetchAd的时间
	public static long fetchStartTime;
	public static long loadFinishTime;
	public static long pauseTime;
	// 屏幕宽高(dp)与密度由AdController填写；机型即Build.MODEL
	public static int screenWidth;
	public static int screenHeight;
	public static float density;
	public static String model = SdkConfig.MODEL;
}
