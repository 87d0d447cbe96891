package com.jalvatia.config2;

import org.json.JSONObject;

/**
 * Display control sent with an ad ("adActCtrl" in the AdConfig JSON).
 */
public class AdActCtrl {

	private int reqInterval;

	AdActCtrl(JSONObject json) {
		// 0 when the key is missing.
		reqInterval = json.optInt("reqInterval", 0);
	}

	/**
	 * How long an ad stays shown, in seconds.
	 */
	public int getReqInterval() {
		return reqInterval;
	}
}
