/*
 * Reports an ad load, sending a time value as "t" and an ad subtype as "type", both as decimal
 * strings with no body; BaseRequest appends the common parameters.
 */
package com.jalvatia.request;

import android.os.Bundle;

import org.apache.http.HttpEntity;

public class LoadAdRequest extends BaseRequest {

	private int loadTime = 0;
	private int adSubtype = 1;
	
	public LoadAdRequest(int loadTime, int subType) {
		this.loadTime = loadTime;
		adSubtype = subType;
	}

	@Override
	public HttpEntity getEntity() {
		return null;
	}

	@Override
	public Bundle getParams() {
		Bundle param = new Bundle();
		param.putString("t", loadTime + "");
		param.putString("type", adSubtype + "");
		return param;
	}

	@Override
	public String getUrl() {
		return "http://mga.api.adnetwork.example/mrg/load/";
	}

}
