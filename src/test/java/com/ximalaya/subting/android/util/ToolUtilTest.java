package com.ximalaya.subting.android.util;

import com.ximalaya.subting.android.model.setting.DaysOfWeek;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ToolUtilTest {
	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;
	/** Bit of each Calendar.DAY_OF_WEEK (Sunday = 1): bit 0 is Monday ... bit 6 is Sunday. */
	private static final int[] BIT = { 0, 6, 0, 1, 2, 3, 4, 5 };

	/** The alarm for the clock time `offset` minutes from now, checked to fall on that clock time. */
	private static long alarmIn(long now, int offset, int days) {
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(now + offset * MINUTE);
		long alarm = ToolUtil.calculateAlarm(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), new DaysOfWeek(days));
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(alarm);
		assertEquals(at.get(Calendar.HOUR_OF_DAY), c.get(Calendar.HOUR_OF_DAY));
		assertEquals(at.get(Calendar.MINUTE), c.get(Calendar.MINUTE));
		assertEquals(0, c.get(Calendar.SECOND));
		return alarm - now;
	}

	private static int bitIn(long now, long plus) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now + plus);
		return 1 << BIT[c.get(Calendar.DAY_OF_WEEK)];
	}

	@Test
	public void calculateAlarmGivesTheNextMatchingDayAndTime() {
		long now = System.currentTimeMillis();
		long later = alarmIn(now, 2, 0);
		assertTrue(later > 0 && later <= 2 * MINUTE);
		long passed = alarmIn(now, -2, 0);
		assertTrue(passed > DAY - 3 * MINUTE && passed <= DAY - 2 * MINUTE);
		long repeat = alarmIn(now, 2, bitIn(now, 3 * DAY));
		assertTrue(repeat > 2 * DAY && repeat <= 3 * DAY + 2 * MINUTE);
		long nextWeek = alarmIn(now, -2, bitIn(now, -2 * MINUTE));
		assertTrue(nextWeek > 6 * DAY && nextWeek <= 7 * DAY);
	}
}
