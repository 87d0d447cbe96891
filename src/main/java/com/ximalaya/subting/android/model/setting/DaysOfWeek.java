package com.ximalaya.subting.android.model.setting;

import java.util.Calendar;
import java.util.List;

/**
 * Repeat days of the wake-up alarm as a bit set: bit 0 is Monday ... bit 6 is Sunday. 0 means the
 * alarm does not repeat.
 */
public class DaysOfWeek {
	private int mDays;

	public DaysOfWeek(int days) {
		mDays = days;
	}

	/**
	 * Whether day (0 = Monday ... 6 = Sunday) is in the bit set.
	 */
	public static boolean isSet(int days, int day) {
		// For day 0 to 6 the bit is positive, so > 0 means the bit is set.
		return (days & (1 << day)) > 0;
	}

	/**
	 * The bit set of the selected rows; row i is day i.
	 */
	public static int getRepeatDays(List<WeekDay> list) {
		int days = 0;
		// Rows past the seventh are ignored, so only bits 0 to 6 are ever set.
		for (int i = 0; i < list.size() && i < 7; i++) {
			if (list.get(i).isSelected()) {
				days |= (1 << i);
			}
		}
		return days;
	}

	public boolean isRepeatSet() {
		return mDays != 0;
	}

	/**
	 * Days to add to c to reach the next repeat day (0 when c's day is one), or -1 when no day is
	 * set.
	 */
	public int getNextAlarm(Calendar c) {
		if (mDays == 0) {
			return -1;
		}
		// Calendar counts Sunday = 1 ... Saturday = 7; here Monday = 0 ... Sunday = 6.
		int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// Example: Calendar's Wednesday is 4, so today = (4 + 5) % 7 = 2; Sunday (1) gives 6.
		int day;
		for (day = 0; day < 7; day++) {
			// Example: today 5 (Saturday) with only Monday set stops at day 2, as (5 + 2) % 7 = 0.
			if (isSet(mDays, (today + day) % 7)) {
				break;
			}
		}
		return day;
	}
}
