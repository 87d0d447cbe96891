/*
 * Builds an event-triggered ad request. A constructor checks the event name, picks a banner mode
 * and builds a JSON body holding the name, an install flag and the time in seconds. getEntity
 * sends that JSON as bytes. getParams sends the request type and an ad size worked out from the
 * display metrics captured in buildParams. getActivity returns the activity passed in.
 */
package com.jalvatia.request;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.jalvatia.device.DeviceUtils;

import java.security.InvalidParameterException;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class EventAdRequest extends BaseRequest {

	private Integer requestType = 0;
	
	private JSONObject jsonParams = null;
	
	private DisplayMetrics displayMetrics = null;
	
	private int tabletMode = 0;
	
	private Activity activity = null;
	
	/**
	 * An invalid name throws before any field is set. Tablets, and phones whose densityDpi exceeds
	 * DENSITY_XHIGH, get TABLET_BANNER; all other devices get BANNER.
	 */
	public EventAdRequest(Activity context, String name){
		if(! isValidName(name)){
			throw new IllegalArgumentException("name contains invalid character! only number ,character,chinese and '_' can be used!");
		}
		activity = context;
		requestType = 1;
		if(DeviceUtils.isTablet(context))
			tabletMode = TABLET_BANNER;
		else{
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			if(displayMetrics.densityDpi > DisplayMetrics.DENSITY_XHIGH){
				tabletMode = TABLET_BANNER;
			}else
				tabletMode = BANNER;
		}
		buildParams(context, name);
	}
	
	public EventAdRequest(Activity context, String name, int type) {
		if(! isValidName(name)){
			throw new IllegalArgumentException("name contains invalid character! only number ,character,chinese and '_' can be used!");
		}
		activity = context;
		requestType = 1;
		// Accepts only 0 (BANNER) or 1 (TABLET_BANNER) as the mode; any other value throws.
		if(type < 0 || type > 1)
			throw new InvalidParameterException("type must be less than 2 and more than -1");
		else
			tabletMode = type;
		buildParams(context, name);
	}

	/**
	 * 拼好参数列表
	 */
	private void buildParams(Context context, String name) {
		// Both constructors call this method, so displayMetrics is non-null by the time getParams
		// reads it.
		displayMetrics = context.getResources().getDisplayMetrics();
		jsonParams = new JSONObject();
		try {
			jsonParams.put("n", name);
			jsonParams.put("oo", DeviceUtils.isInstalled(context) ? 1 : 0);
			// Integer division by 1000 drops the milliseconds, so "fr" holds whole seconds since
			// the epoch.
			jsonParams.put("fr", System.currentTimeMillis() / 1000);
		} catch (JSONException e) {
			// A JSON failure is only printed, so jsonParams keeps only the keys that were put
			// before it.
			e.printStackTrace();
		}
	}

	private boolean isValidName(String name) {
		if(name == null || name.length() == 0)
			return false;
		// Java's \w here matches only ASCII letters, digits and underscore, and the range adds CJK
		// ideographs U+4E00 to U+9FA5. The * would also match an empty string, but the length
		// check above already rejects it.
		Pattern p = Pattern.compile("[\\w\u4e00-\u9fa5]*");
		return p.matcher(name).matches();
	}
	
	public Activity getActivity(){
		return activity;
	}

	@Override
	public HttpEntity getEntity() {
		if (jsonParams == null)
			return null;
		// getBytes uses the platform default charset to encode the JSON text.
		return new ByteArrayEntity(jsonParams.toString().getBytes());
	}

	@Override
	public Bundle getParams() {
		Bundle param = new Bundle();
		param.putString("t", requestType.toString());
		param.putString(SIZE_FIELD, getAdSize(tabletMode, displayMetrics.densityDpi, displayMetrics.widthPixels));
		return param;
	}

	@Override
	public String getUrl() {
		return "http://atm.adserver.example/evt/";
	}

}
