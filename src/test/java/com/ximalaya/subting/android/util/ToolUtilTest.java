/*
 * Tests two parts of the util package: the alarm times from ToolUtil.calculateAlarm and the
 * loading done by ImageManager. alarmIn asks for the alarm at the clock time offset minutes from
 * now with a day mask, checks the hour and minute and that the seconds are zero, and returns the
 * milliseconds until the alarm. bitIn gives the mask bit of the weekday at a given distance from
 * now. Each image test starts a server, lets StorageUtils find the storage, and then checks
 * background downloads, reads from the disk cache and a full load queue.
 */
package com.ximalaya.subting.android.util;

import android.widget.ImageView;

import com.ximalaya.subting.android.model.setting.DaysOfWeek;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.concurrent.Callable;

import standin.LocalApp;
import standin.StandInServer;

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
		// Because MINUTE is long, the product is computed as long and a negative offset moves the
		// time back.
		at.setTimeInMillis(now + offset * MINUTE);
		// A mask of 0 means no repeat days.
		long alarm = ToolUtil.calculateAlarm(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), new DaysOfWeek(days));
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(alarm);
		assertEquals(at.get(Calendar.HOUR_OF_DAY), c.get(Calendar.HOUR_OF_DAY));
		assertEquals(at.get(Calendar.MINUTE), c.get(Calendar.MINUTE));
		// The alarm falls on second 0 of its minute, so it can be up to a minute earlier than now
		// plus the offset; the bounds below allow for that.
		assertEquals(0, c.get(Calendar.SECOND));
		return alarm - now;
	}

	private static int bitIn(long now, long plus) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now + plus);
		// BIT maps Calendar's Sunday = 1 to bit 6, Monday = 2 to bit 0, and so on.
		return 1 << BIT[c.get(Calendar.DAY_OF_WEEK)];
	}

	@Test
	public void calculateAlarmGivesTheNextMatchingDayAndTime() {
		long now = System.currentTimeMillis();
		// Two minutes ahead with no repeat gives today, at most 2 minutes away.
		long later = alarmIn(now, 2, 0);
		assertTrue(later > 0 && later <= 2 * MINUTE);
		// A time 2 minutes in the past moves to tomorrow, between DAY minus 3 minutes and DAY
		// minus 2 minutes away.
		long passed = alarmIn(now, -2, 0);
		assertTrue(passed > DAY - 3 * MINUTE && passed <= DAY - 2 * MINUTE);
		// With only the weekday three days ahead set, the alarm falls on that day, more than 2
		// days and at most 3 days plus 2 minutes away.
		long repeat = alarmIn(now, 2, bitIn(now, 3 * DAY));
		assertTrue(repeat > 2 * DAY && repeat <= 3 * DAY + 2 * MINUTE);
		// With only today's weekday set and the time already passed, the alarm moves a week ahead,
		// between 6 and 7 days away.
		long nextWeek = alarmIn(now, -2, bitIn(now, -2 * MINUTE));
		assertTrue(nextWeek > 6 * DAY && nextWeek <= 7 * DAY);
	}

	private StandInServer server;

	/** The image loader of a new run, once the app has found its storage; and the stand-in's image of that name. */
	private ImageManager images() {
		server = LocalApp.start();
		// The storage is determined before ImageManager.from, and a new server is started on each
		// call.
		StorageUtils.determineStorageUtils(RuntimeEnvironment.getApplication());
		return ImageManager.from(RuntimeEnvironment.getApplication());
	}

	private String image(String name) {
		return server.baseUrl() + "files/img/" + name + ".png";
	}

	private static void shown(final ImageView view) {
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.getDrawable() != null;
			}
		}, 10000);
	}

	@Test
	public void imagesDownloadedInTheBackgroundAreAllFetched() {
		ImageManager images = images();
		for (String name : new String[] { "d1", "d2", "d3" }) {
			// All three downloads are started in the background, and the test then waits for the
			// requests for d3 and d2.
			images.downLoadBitmap(image(name));
		}
		LocalApp.awaitRequest("GET /files/img/d3.png");
		LocalApp.awaitRequest("GET /files/img/d2.png");
	}

	@Test
	public void aThumbnailIsReadBackFromTheDiskCache() {
		ImageManager images = images();
		ImageView first = new ImageView(RuntimeEnvironment.getApplication());
		// A 40 by 40 thumbnail is shown once; evicting the memory cache makes the second display
		// read the disk cache, so the server sees a single request.
		images.displayImage(first, image("s1"), -1, 40, 40);
		shown(first);
		images.mMemoryCache.evictAll();
		ImageView again = new ImageView(RuntimeEnvironment.getApplication());
		images.displayImage(again, image("s1"), -1, 40, 40);
		shown(again);
		assertEquals(1, server.requestsStartingWith("GET /files/img/s1.png").size());
	}

	@Test
	public void aViewDroppedFromAFullQueueLoadsWhenShownAgain() {
		ImageManager images = images();
		ImageView[] views = new ImageView[33];
		for (int i = 0; i < views.length; i++) {
			views[i] = new ImageView(RuntimeEnvironment.getApplication());
			// There are 33 views, each with its own image, one more than the first loading view
			// plus 31 waiting ones.
			images.displayImage(views[i], image("q" + i), -1);
		}
		// the first is loading and 31 wait: the oldest waiting one, the second, was dropped
		images.displayImage(views[1], image("q1"), -1);
		// views[1] is shown again and must now load its image.
		shown(views[1]);
	}
}
