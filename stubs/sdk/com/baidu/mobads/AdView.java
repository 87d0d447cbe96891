/*
 * Stand-in for the Baidu Mobads SDK's banner view (com.baidu.mobads.AdView), a closed ad SDK that cannot be
 * had here. It fetches nothing: it shows a plain placeholder banner and, once a listener is set, answers it
 * on the main thread the way a served banner does (ready, then shown).
 */
package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import org.json.JSONObject;

public class AdView extends TextView {

	static String appSid;
	static String appSec;

	public static void setAppSid(Context context, String sid) {
		appSid = sid;
	}

	public static void setAppSec(Context context, String sec) {
		appSec = sec;
	}

	/**
	 * adPlaceId is ignored here; the real banner view loads the ad of that placement.
	 */
	public AdView(Context context, AdSize size, String adPlaceId) {
		super(context);
		setText("Baidu AD");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0x2F, 0x6F, 0xD0));
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	public void setListener(final AdViewListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAdReady(AdView.this);
				listener.onAdShow(new JSONObject());
			}
		});
	}
}
