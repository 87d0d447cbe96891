/*
 * Checks that DaysOfWeek turns seven selectable week-day rows into a bit mask, with row i as bit
 * i, and reads single days back from it.
 */
package com.ximalaya.subting.android.model.setting;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DaysOfWeekTest {

	@Test
	public void rowsMapToBitsMondayFirst() {
		List<WeekDay> rows = new ArrayList<WeekDay>();
		for (int i = 0; i < 7; i++) {
			WeekDay day = new WeekDay();
			day.setSelected(i == 0 || i == 2 || i == 6);
			rows.add(day);
		}
		int bits = DaysOfWeek.getRepeatDays(rows);
		// Rows 0, 2 and 6 give bits 1 + 4 + 64 = 69 = 0x45.
		assertEquals(0x45, bits);
		assertTrue(DaysOfWeek.isSet(bits, 0));
		assertFalse(DaysOfWeek.isSet(bits, 1));
		assertTrue(DaysOfWeek.isSet(bits, 6));
		// An empty list gives 0, with no days set.
		assertEquals(0, DaysOfWeek.getRepeatDays(new ArrayList<WeekDay>()));
	}
}
