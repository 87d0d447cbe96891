/*
 * Stand-in for the QQ connect SDK's listener (com.tencent.tauth), a closed share SDK that cannot be had here.
 */
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
