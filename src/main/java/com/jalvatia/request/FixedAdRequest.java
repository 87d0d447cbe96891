/*
 * Builds a request for a fixed ad impression. A constructor picks the banner mode, keeps the
 * activity and display metrics, and stores an encoded ad name. getParams sends that name and the
 * computed ad size as query fields, and no body is sent.
 */
package com.jalvatia.request;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.jalvatia.device.CryptoUtils;
import com.jalvatia.device.DeviceUtils;

import java.security.InvalidParameterException;

import org.apache.http.HttpEntity;

public class FixedAdRequest extends BaseRequest {

	private int adMode = 0;

	private String adName;

	private DisplayMetrics displayMetrics = null;
	
	private Activity activity = null;

	public FixedAdRequest(Activity context) {
		activity = context;
		// The mode rule matches EventAdRequest: tablets, and phones whose densityDpi is above
		// DENSITY_XHIGH, use TABLET_BANNER.
		if (DeviceUtils.isTablet(context))
			adMode = TABLET_BANNER;
		else{
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			if(displayMetrics.densityDpi > DisplayMetrics.DENSITY_XHIGH){
				adMode = TABLET_BANNER;
			}else
				adMode = BANNER;
		}
		// The bytes returned by CryptoUtils.encode become a String through the platform default
		// charset.
		adName = new String(CryptoUtils.encode("fixedAdName".getBytes()));
		displayMetrics = context.getResources().getDisplayMetrics();
	}

	public FixedAdRequest(Activity context, int adMode) {
		activity = context;
		// Anything other than 0 or 1 throws before the name or the display metrics are set.
		if (adMode < 0 || adMode > 1)
			throw new InvalidParameterException(
					"type must be less than 2 and more than -1");
		else
			this.adMode = adMode;
		adName = new String(CryptoUtils.encode("fixedAdName".getBytes()));
		displayMetrics = context.getResources().getDisplayMetrics();
	}
	
	public Activity getActivity(){
		return activity;
	}

	@Override
	public HttpEntity getEntity() {
		return null;
	}

	@Override
	public Bundle getParams() {
		Bundle param = new Bundle();
		param.putString("n", adName);
		param.putString(SIZE_FIELD, getAdSize(adMode, displayMetrics.densityDpi, displayMetrics.widthPixels));
		return param;
	}

	@Override
	public String getUrl() {
		return "http://atm.adserver.example/imp/";
	}

}
