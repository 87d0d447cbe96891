package com.ximalaya.subting.android.model.ad;

/**
 * The answer to an app-ad click report; none of its content is read.
 */
public class AppAdSet {

	public AppAdSet() {
	}
}
