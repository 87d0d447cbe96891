/*
 * Asks for app information, sending the app ID, a device identifier, country and platform as query
 * fields with no body; needCommonParams returns true, so BaseRequest merges in its common fields
 * as well.
 */
package com.jalvatia.request;

import android.os.Bundle;

import com.jalvatia.JalvaTia;
import com.jalvatia.device.DeviceInfo;

import org.apache.http.HttpEntity;

public class AppInfoRequest extends BaseRequest {

    @Override
    public HttpEntity getEntity() {
        return null;
    }

    @Override
    public Bundle getParams() {
        Bundle param = new Bundle();
        param.putString("app", JalvaTia.getInstance().getAppID());
        // With no DeviceInfo instance, "uid" and "cc" go out empty and addCommonParams adds
        // nothing. With an instance, addCommonParams later overwrites "uid", "cc", "dt" and "app"
        // with its own values.
        if (DeviceInfo.getInstance() != null) {
            param.putString("uid", DeviceInfo.getInstance().getOdinValue());
            param.putString("cc", DeviceInfo.getInstance().getCountry());
        } else {
            param.putString("uid", "");
            param.putString("cc", "");
        }
        param.putString("dt", "Android");

        return param;
    }

    @Override
    public String getUrl() {
        return "http://mga.api.adnetwork.example/mrg/info/";
    }
    
    @Override
    public boolean needCommonParams(){
        return true;
    }

}
