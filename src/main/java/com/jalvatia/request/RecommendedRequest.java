/*
 * Requests a recommended list with a fixed "frm" tag and the ad mode as "osr". The no-argument
 * constructor leaves the mode at 1. setAdMode can change it at any time before getParams reads it.
 */
package com.jalvatia.request;

import android.os.Bundle;

import org.apache.http.HttpEntity;

public class RecommendedRequest extends BaseRequest {
    private int adMode = 1;

    public RecommendedRequest() {
    }

    public RecommendedRequest(int mode) {
        this.adMode = mode;
    }

    public void setAdMode(int adMode) {
        this.adMode = adMode;
    }

    @Override
    public HttpEntity getEntity() {
        return null;
    }

    @Override
    public Bundle getParams() {
        Bundle param = new Bundle();
        param.putString("frm", "mg3");
        param.putString("osr", String.valueOf(adMode));
        return param;
    }

    @Override
    public String getUrl() {
        return "http://mga.api.adnetwork.example/mrg/list/";
    }

}
