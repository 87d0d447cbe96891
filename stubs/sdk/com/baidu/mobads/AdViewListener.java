/*
 * Stand-in for the Baidu Mobads SDK's listener (com.baidu.mobads), a closed ad SDK that cannot be had here.
 */
package com.baidu.mobads;

import org.json.JSONObject;

public interface AdViewListener {
	void onAdSwitch();

	void onAdShow(JSONObject info);

	void onAdReady(AdView view);

	void onAdFailed(String reason);

	void onAdClick(JSONObject info);

	void onVideoStart();

	void onVideoFinish();

	void onVideoError();

	void onVideoClickClose();

	void onVideoClickAd();

	void onVideoClickReplay();
}
