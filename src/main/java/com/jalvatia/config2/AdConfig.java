package com.jalvatia.config2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad server's JSON reply for the banner and event ads, e.g.
 * {"success":true,"errorCode":0,"size":0,"itemCount":"320x50","version":1,
 * "position":"http://atm.adserver.example/","adActCtrl":{"reqInterval":30},
 * "adDatas":[{"html":"..."}]}.
 * A reply that is not JSON leaves every value at its default (no success, no ad).
 */
public class AdConfig extends AdResponse {

	private boolean success = false;
	private int errorCode = 0;
	private int size = 0;
	private String itemCount = "";
	private int version = 0;
	private String position = null;
	private AdActCtrl adActCtrl = null;
	private AdData[] adDatas = new AdData[0];

	public AdConfig() {
	}

	@Override
	public void parse(String body) {
		try {
			JSONObject json = new JSONObject(body);
			success = json.optBoolean("success", false);
			errorCode = json.optInt("errorCode", 0);
			size = json.optInt("size", 0);
			itemCount = json.optString("itemCount", "");
			version = json.optInt("version", 0);
			// Null, not empty, when the key is missing.
			position = json.optString("position", null);
			JSONObject ctrl = json.optJSONObject("adActCtrl");
			// Null when the key is missing or is not an object.
			adActCtrl = ctrl != null ? new AdActCtrl(ctrl) : null;
			JSONArray datas = json.optJSONArray("adDatas");
			if (datas != null) {
				// One AdData per array entry, so the indexes match the JSON. An entry that is not
				// an object, or that has no "html", gets "".
				adDatas = new AdData[datas.length()];
				for (int i = 0; i < datas.length(); i++) {
					JSONObject data = datas.optJSONObject(i);
					adDatas[i] = new AdData(data != null ? data.optString("html", "") : "");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean getSuccess() {
		return success;
	}

	/**
	 * 0 when fine; 113 means "nothing new, reuse the cached ad".
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Non-zero means the ad is to be shown by AdMob instead of the HTML of getAdDatas().
	 */
	public int getSize() {
		return size;
	}

	/**
	 * The ad size in pixels, "WIDTHxHEIGHT".
	 */
	public String getItemCount() {
		return itemCount;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Base URL for the ad's HTML.
	 */
	public String getPosition() {
		return position;
	}

	public AdActCtrl getAdActCtrl() {
		return adActCtrl;
	}

	public AdData[] getAdDatas() {
		return adDatas;
	}

	/**
	 * One ad of the reply.
	 */
	public static class AdData {
		private final String html;

		AdData(String html) {
			this.html = html;
		}

		public String getHtml() {
			return html;
		}
	}
}
