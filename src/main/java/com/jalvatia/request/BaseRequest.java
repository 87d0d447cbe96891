/*
 * Abstract base for the SDK's HTTP requests: each subclass supplies a URL, query parameters as a
 * Bundle and an optional body entity, and getGetMethodUrl turns those parameters into a query
 * string. Unless a subclass returns false from needCommonParams, a set of device, app and
 * authentication fields is merged in first, and these overwrite subclass keys with the same name.
 * The constructor records the creation time for getRequestTime. getAdSize maps a banner mode, a
 * screen density and a width to a size string such as "320x50".
 */
package com.jalvatia.request;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.jalvatia.JalvaTia;
import com.jalvatia.config.DebugConfig;
import com.jalvatia.device.DeviceInfo;
import com.jalvatia.device.DeviceUtils;
import com.jalvatia.util.Logger;

import java.net.URLEncoder;
import java.util.Set;

import org.apache.http.HttpEntity;

/**
 * Base class for Request
 * 
 */
public abstract class BaseRequest {
    /**
     * Ad modes read by getAdSize; TABLET_BANNER selects the larger tablet sizes.
     */
    public static final int BANNER = 0;
    public static final int TABLET_BANNER = 1;

    public static final String SIZE_FIELD = "size";

    protected long requestTime = 0;

    public BaseRequest() {
        super();
        // Set once at construction, so it records when the object was built, not when
        // getGetMethodUrl runs.
        requestTime = System.currentTimeMillis();
    }

    /**
     * Get params of HttpRequest
     */
    public abstract Bundle getParams();

    /**
     * Get HttpRequest Url
     */
    public abstract String getUrl();

    /**
     * Get http entity
     */
    public abstract HttpEntity getEntity() throws java.io.UnsupportedEncodingException;
    
    /**
     * 是否需要合并通用参数的地址
     */
    public boolean needCommonParams(){
        return true;
    }

    /**
     * Returns only the query string, starting with "?", and does not include getUrl. For example,
     * a lone field f=5 gives "?f=5". Field order follows the Bundle's key set, so it is not fixed.
     */
    public String getGetMethodUrl() {
        Bundle param = getParams();
        if (param == null)
            param = new Bundle();
        // Common fields are put after the subclass's own fields, so on a duplicate key the common
        // value wins.
        if(needCommonParams())
            addCommonParams(param);
        Set<String> keys = param.keySet();
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            // A null or empty value is written as "key=" with nothing after it. Any other value
            // goes through URLEncoder.encode(String), which uses the platform default charset.
            String value = param.getString(key);
            if (!TextUtils.isEmpty(value))
                builder.append("&").append(key).append("=").append(URLEncoder.encode(value));
            else
                builder.append("&").append(key).append("=").append("");
        }

        String result = builder.toString();
        // Only the first "&" is replaced, so "&a=1&b=2" becomes "?a=1&b=2"; an empty builder stays
        // "" and gets no "?".
        if (!TextUtils.isEmpty(result))
            result = result.replaceFirst("&", "?");
        Logger.log("RequestBase", "[[request]]:" + result);
        return result;
    }

    /**
     * Adds the common params to the given bundle
     */
    private static final void addCommonParams(Bundle param) {
        // Without a DeviceInfo instance, no common field is added at all, including the app ID and
        // the auth token.
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        if (deviceInfo == null)
            return;
        param.putString("v", "3");
        param.putString("dvid", deviceInfo.getDeviceId());
        param.putString("uid", deviceInfo.getDeviceUid());
        param.putString("ckid", deviceInfo.getOdinValue());
        param.putString("dt", deviceInfo.isTablet() ? "Android_Pad" : "Android");
        param.putString("osv", deviceInfo.getOsVersion());
        param.putString("os", deviceInfo.getDeviceModel());
        param.putString("jb", "0");
        param.putString("sr", deviceInfo.getScreenSizeValue());
        param.putString("ori", String.valueOf(deviceInfo.getOrientationValue()));
        param.putString("gps", "0" + "," + "0");
        param.putString("net", deviceInfo.getNetworkType() + "");
        param.putString("app", JalvaTia.getInstance().getAppID());
        param.putString("appv", JalvaTia.getInstance().getAppVersion());
        param.putString("cc", deviceInfo.getCountry());
        param.putString("lang", deviceInfo.getLanguage());
        param.putString("sdk", "3.2.2");
        param.putString("dev", "");
        param.putString("puid", "");

        param.putString("wmac", deviceInfo.getMacAddress());
        param.putString("isp", deviceInfo.getNetworkOperator());
        param.putString("fshv", "10");
        // The same millisecond timestamp is used for "rnd" and as an input to the auth token "at".
        long nowTime = System.currentTimeMillis();
        param.putString("rnd", String.valueOf(nowTime));
        param.putString("at", DeviceUtils.buildAuthToken(param.getString("app"), deviceInfo.getOdinValue(), nowTime + ""));
        // callRemote receives the bundle after every earlier field, including "at", has been put.
        param.putString("bt", deviceInfo.callRemote(param));
        param.putString("test", DebugConfig.debug ? "1" : "0");
        param.putString("btn", "1");
        param.putString("dsty", String.valueOf(deviceInfo.getDensityValue()));
        param.putString("cell", deviceInfo.getCellInfo());
        param.putString("ua", deviceInfo.getUserAgent());
    }

    public long getRequestTime() {
        return requestTime;
    }

    /**
     * Starts from the mode default, then overrides it by density; densities other than these four
     * keep the default. For tablets, width decides last. Examples: a BANNER at DENSITY_HIGH gives
     * "480x75". A TABLET_BANNER at XHIGH with width 800 gives "728x90", and with width 600 gives
     * "480x60". A TABLET_BANNER with width 400 keeps its density size.
     */
    public String getAdSize(int adMode, int density, int width) {
        String size = adMode == TABLET_BANNER ? "728x90" : "320x50";
        switch (density) {
        case DisplayMetrics.DENSITY_LOW:
        case DisplayMetrics.DENSITY_MEDIUM:
            size = "320x50";
            break;
        case DisplayMetrics.DENSITY_HIGH:
            size = "480x75";
            break;
        case DisplayMetrics.DENSITY_XHIGH:
            size = "640x100";
            break;
        default:
            break;
        }
        // 如果是平板类设备
        if (adMode == BaseRequest.TABLET_BANNER) {
            if (width >= 728)
                size = "728x90";
            else if (width >= 480)
                size = "480x60";
        }
        return size;
    }
}
