/*
 * Sends a virtual-goods spend. The constructor keeps a Base64 payload, and getEntity decodes it
 * into the byte body. getParams sends device, app and time fields, and none of BaseRequest's
 * common fields are added.
 */
package com.jalvatia.request;

import android.os.Bundle;
import android.util.Base64;

import com.jalvatia.JalvaTia;
import com.jalvatia.device.DeviceInfo;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public class VirtualGoodsSpendRequest extends BaseRequest {
    private String payload;

    public VirtualGoodsSpendRequest(String payload) {
        this.payload = payload;
    }

    @Override
    public HttpEntity getEntity() {
        if (payload != null) {
            // Android's Base64.decode throws IllegalArgumentException on malformed input. A null
            // payload gives a null entity.
            byte[] bytes = Base64.decode(payload, Base64.DEFAULT);
            if (bytes != null) {
                return new ByteArrayEntity(bytes);
            }
        }
        return null;

    }

    @Override
    public Bundle getParams() {
        Bundle param = new Bundle();
        // DeviceInfo.getInstance must return an instance here, since its getters are called
        // without a check.
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        param.putString("country_code", deviceInfo.getCountry());
        param.putString("language_code", deviceInfo.getLanguage());
        param.putString("device_type", deviceInfo.isTablet() ? "android_pad" : "android");
        param.putString("device_name", "android,1");
        param.putString("lad", "0");
        param.putString("udid", deviceInfo.getDeviceUid());
        param.putString("os_version", deviceInfo.getOsVersion());

        param.putString("app_id", JalvaTia.getInstance().getAppID());
        param.putString("app_version", JalvaTia.getInstance().getAppVersion());
        param.putString("library_version", "3.2.2");
        // "token" is the current time in milliseconds, read afresh on each getParams call, so
        // repeated calls give different values.
        param.putString("token", System.currentTimeMillis() + "");

        return param;
    }

    @Override
    public String getUrl() {
        return "http://www.adserver.example/click/purchase_vg/spend";
    }
    
    @Override
    public boolean needCommonParams(){
        return false;
    }

}
