/*
 * Sends the given full-screen mode as query field "osr" with no body; BaseRequest merges in the
 * common device parameters.
 */
package com.jalvatia.request;

import android.os.Bundle;

import org.apache.http.HttpEntity;

public class FullScreenAdRequest extends BaseRequest {
	
	private int adMode = 2;
	
	public FullScreenAdRequest(int mode){
		adMode = mode;
	}

	@Override
	public HttpEntity getEntity() {
		return null;
	}

	@Override
	public Bundle getParams() {
		Bundle param = new Bundle();
		param.putString("osr", String.valueOf(adMode));
		return param;
	}

	@Override
	public String getUrl() {
		return "http://mga.api.adnetwork.example/mrg/full/";
	}

}
