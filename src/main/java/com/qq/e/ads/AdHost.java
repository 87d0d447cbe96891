package com.qq.e.ads;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * What a bridge handler sees of the ad it serves; implemented by {@link AdController}.
 */
public interface AdHost {

	Context getContext();

	AdView getAdView();

	/** The ad has been shown: its speed report is done. */
	void close();

	/** Sends a callback to the page once the ad's size is known (keys cb, pkgname, installed). */
	void invokeCallback(HashMap params);

	/** The bridge routes: path to {@link UrlActionHandler}. */
	Map getHandlers();

	/**
	 * The ad being shown; with no click id known natively, click pings go through queuePing.
	 */
	AdInfo getAdInfo();

	/** Holds a ping until the ad is drawn on screen. */
	void queuePing(String url);
}
