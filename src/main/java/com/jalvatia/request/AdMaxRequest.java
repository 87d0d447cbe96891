/*
 * Sends a count to the server as query field "f" and sends no request body;
 * BaseRequest.getGetMethodUrl merges in the common device parameters.
 */
package com.jalvatia.request;

import android.os.Bundle;

import org.apache.http.HttpEntity;

public class AdMaxRequest extends BaseRequest {

	private int mode = 1;
	private int count = 0;

	public AdMaxRequest(int times) {
		count = times;
	}

	@Override
	public HttpEntity getEntity() {
		return null;
	}

	@Override
	public Bundle getParams() {
		Bundle param = new Bundle();
		param.putString("f", "" + count);
		return param;
	}

	@Override
	public String getUrl() {
		return "http://mga.api.adnetwork.example/mrg/amreq/";
	}

}
