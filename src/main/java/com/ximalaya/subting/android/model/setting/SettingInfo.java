package com.ximalaya.subting.android.model.setting;

/**
 * A row of a settings list: its name, the value shown beside it and an on/off state.
 */
public class SettingInfo {
	/**
	 * The row's on/off state; false until set.
	 */
	private boolean setting;
	/**
	 * The row's name; null until set.
	 */
	private String nameWake;
	/**
	 * The value shown beside the name; null until set.
	 */
	private String textWake;

	public boolean isSetting() {
		return setting;
	}

	public void setSetting(boolean setting) {
		this.setting = setting;
	}

	public String getNameWake() {
		return nameWake;
	}

	public void setNameWake(String nameWake) {
		this.nameWake = nameWake;
	}

	public String getTextWake() {
		return textWake;
	}

	public void setTextWake(String textWake) {
		this.textWake = textWake;
	}
}
