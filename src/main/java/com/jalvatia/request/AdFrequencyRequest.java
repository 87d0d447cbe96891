/*
 * Builds a request that carries an ad-pull interval as the single query field "f" and sends no
 * body; BaseRequest.getGetMethodUrl merges in the common device parameters.
 */
package com.jalvatia.request;

import android.os.Bundle;

import org.apache.http.HttpEntity;

/**
 * 广告拉取间隔请求
 *
 */
public class AdFrequencyRequest extends BaseRequest {

	private int freq = 0;

	public AdFrequencyRequest(int frenquency){
		freq = frenquency;
	}

	@Override
	public HttpEntity getEntity() {
		return null;
	}

	@Override
	public Bundle getParams() {
		Bundle param = new Bundle();
		param.putString("f", String.valueOf(freq));
		return param;
	}

	@Override
	public String getUrl() {
		return "http://mga.api.adnetwork.example/mrg/afreq/";
	}

}
