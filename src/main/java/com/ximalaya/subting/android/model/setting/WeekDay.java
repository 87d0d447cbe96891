package com.ximalaya.subting.android.model.setting;

/**
 * A row of the repeat-day and sleep-timer lists. In the sleep-timer list every row carries the
 * index of the chosen row, and row 0 carries the switch.
 */
public class WeekDay {
	private String name;
	private boolean selected;
	/**
	 * Only row 0 of the sleep-timer list carries the switch, so read it from that row.
	 */
	private boolean switchOn;
	/**
	 * In the sleep-timer list every row holds the same value, the index of the chosen row.
	 */
	private int indexSelected;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSwitchOn() {
		return switchOn;
	}

	public void setSwitchOn(boolean switchOn) {
		this.switchOn = switchOn;
	}

	public int getIndexSelected() {
		return indexSelected;
	}

	public void setIndexSelected(int indexSelected) {
		this.indexSelected = indexSelected;
	}
}
