package com.jalvatia;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply to /mrg/info/, a JSON object {"scale":0.9,"fullscreen":false,"count":3,"new":1}:
 * size factor of the ad windows, whether the recommended list fills its window, the number of
 * recommended apps and how many of them are new. Missing keys keep the defaults (scale 0.9, not
 * full screen, no apps).
 */
public class AppInfo {

	private static final double DEFAULT_SCALE = 0.9;

	private double scale = DEFAULT_SCALE;
	private boolean defaultScale = true;
	private boolean fullScreen = false;
	private int adCount = 0;
	private int newCount = 0;

	/**
	 * A body that is not JSON keeps every default. A "scale" that is not a number stops the parse
	 * there, so fullscreen, count and new keep their defaults.
	 */
	public AppInfo(String body) {
		try {
			JSONObject json = new JSONObject(body);
			if (json.has("scale")) {
				scale = json.getDouble("scale");
				// Turns false whenever the key is present, even when the server sends 0.9 itself.
				defaultScale = false;
			}
			fullScreen = json.optBoolean("fullscreen", false);
			adCount = json.optInt("count", 0);
			newCount = json.optInt("new", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public double getScale() {
		return scale;
	}

	/**
	 * True when the server sent no scale of its own.
	 */
	public boolean isDefaultScale() {
		return defaultScale;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public int getAdCount() {
		return adCount;
	}

	public int getNewCount() {
		return newCount;
	}

	public void setNewCount(int newCount) {
		this.newCount = newCount;
	}
}
