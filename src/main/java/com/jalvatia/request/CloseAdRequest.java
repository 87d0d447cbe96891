/*
 * Reports an ad close, sending a duration as "t" and an ad subtype as "type", both as decimal
 * strings with no body; BaseRequest appends the common parameters.
 */
package com.jalvatia.request;

import android.os.Bundle;

import org.apache.http.HttpEntity;

public class CloseAdRequest extends BaseRequest {

	private int duration = 0;
	private int adSubtype = 1;
	
	public CloseAdRequest(int duration, int subType) {
		this.duration = duration;
		adSubtype = subType;
	}

	@Override
	public HttpEntity getEntity() {
		return null;
	}

	@Override
	public Bundle getParams() {
		Bundle param = new Bundle();
		param.putString("t", duration + "");
		param.putString("type", adSubtype + "");
		return param;
	}

	@Override
	public String getUrl() {
		return "http://mga.api.adnetwork.example/mrg/close/";
	}

}
