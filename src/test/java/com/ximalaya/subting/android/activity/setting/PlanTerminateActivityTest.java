/*
 * Covers the sleep timer end to end. setUp gives every media source a 240000 ms duration, creates
 * LocalMediaService and keeps the alarm manager shadow and the preferences helper. The screen
 * shows one switch row while off and six once on. Picking a row and leaving stores
 * delay_minutes_index and schedules an RTC_WAKEUP alarm whose saved intent targets AlarmReceiver.
 * Running that receiver by hand pauses playback and resets both preferences, and switching off
 * removes the alarm.
 */
package com.ximalaya.subting.android.activity.setting;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import standin.LocalApp;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sleep timer: its screen sets the alarm, the alarm pauses playback. */
@RunWith(RobolectricTestRunner.class)
public class PlanTerminateActivityTest {
	private StandInServer server;
	private ServiceController<LocalMediaService> player;
	private ShadowAlarmManager alarms;
	private SharedPreferencesUtil prefs;

	@Before
	public void setUp() {
		server = LocalApp.start();
		// ShadowMediaPlayer needs media info for a data source before it can prepare it; this
		// provider gives every source the same 240000 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(240000, 0);
			}
		});
		player = Robolectric.buildService(LocalMediaService.class).create();
		Context app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		prefs = SharedPreferencesUtil.getInstance(app);
	}

	@After
	public void tearDown() {
		player.destroy();
	}

	/**
	 * Idles first so the list has built its children before callers count or click them.
	 */
	private static ListView rows(PlanTerminateActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) activity.findViewById(R.id.repeat_setting_list);
	}

	private static void toggle(PlanTerminateActivity activity) {
		// The switch lives in the first row, which is present both when the timer is off and when
		// it is on.
		rows(activity).getChildAt(0).findViewById(R.id.delay_terminate_switch).performClick();
	}

	@Test
	public void timerPausesPlaybackWhenItFires() {
		SoundInfo sound = new SoundInfo();
		sound.trackId = 54002;
		sound.playUrl64 = server.baseUrl() + "files/audio/54002_64.mp3";
		sound.playUrl32 = server.baseUrl() + "files/audio/54002_32.mp3";
		final LocalMediaService service = player.get();
		// A one-track list started at index 0; the test waits up to 20 s for STARTED so there is
		// playback to pause.
		service.doPlayAndUpdatePlaylist(PlayerConstants.PLAY_FROM_LIST_NONE, new ArrayList<SoundInfo>(Collections.singletonList(sound)), 0);
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return service.getMediaPlayerState() == PlayerConstants.STARTED;
			}
		}, 20000);

		PlanTerminateActivity activity = Robolectric.buildActivity(PlanTerminateActivity.class).setup().get();
		assertEquals(1, rows(activity).getChildCount());
		toggle(activity);
		assertTrue(prefs.getBoolean("is_delay_opend", false));
		assertEquals(6, rows(activity).getChildCount());
		// Position 2 must give a 20 minute alarm: trigger ≈ now + 1,200,000 ms within 5000 ms.
		shadowOf(rows(activity)).performItemClick(2);
		// The time is taken after the pick and before the back press that schedules the alarm.
		long now = System.currentTimeMillis();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(2, prefs.getInt("delay_minutes_index", 0));

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 20 * 60 * 1000L) < 5000);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
		// The receiver is run directly with the saved intent instead of waiting for the alarm
		// time.
		new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), fired);
		assertEquals(PlayerConstants.PAUSED, service.getMediaPlayerState());
		assertFalse(prefs.getBoolean("is_delay_opend", true));
		// Firing clears the switch preference and sets the index to -1.
		assertEquals(-1, prefs.getInt("delay_minutes_index", 0));
	}

	@Test
	public void switchingTheTimerOffCancelsIt() {
		// left off first: the cancel's intent must not stand in for the one the timer sets later
		Robolectric.buildActivity(PlanTerminateActivity.class).setup().get().findViewById(R.id.back_img).performClick();
		PlanTerminateActivity activity = Robolectric.buildActivity(PlanTerminateActivity.class).setup().get();
		toggle(activity);
		shadowOf(rows(activity)).performItemClick(1);
		// next_img saves the choice, leaving exactly one alarm whose intent carries intent_type
		// sleep_termination.
		activity.findViewById(R.id.next_img).performClick();
		assertEquals(1, alarms.getScheduledAlarms().size());
		Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("sleep_termination", fired.getStringExtra("intent_type"));

		// opened and closed again 5 minutes later, unchanged: the timer keeps its time
		long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
		// The clock moves 5 minutes before the screen is opened and left again; the trigger must
		// keep its first value rather than be recomputed from the new time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		Robolectric.buildActivity(PlanTerminateActivity.class).setup().get().findViewById(R.id.back_img).performClick();
		assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());

		activity = Robolectric.buildActivity(PlanTerminateActivity.class).setup().get();
		// The reopened screen still has six rows because the timer is on.
		assertEquals(6, rows(activity).getChildCount());
		toggle(activity);
		assertFalse(prefs.getBoolean("is_delay_opend", true));
		activity.findViewById(R.id.back_img).performClick();
		// With the switch off, leaving the screen removes the alarm, so none remains scheduled.
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
