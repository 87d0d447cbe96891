/*
 * Robolectric tests for the wake-up alarm, covering both the settings side and the ringing side.
 * On the settings side, the switch, the time picker and the repeat-days screen write preferences
 * through SharedPreferencesUtil and schedule an AlarmManager alarm tagged "wake_up", next to the
 * sleep timer's "sleep_termination" alarm. On the ringing side, AlarmReceiver reopens
 * WakeUpSettingActivity with flag "alarm"; that screen plays a sound, posts a notification,
 * re-arms the alarm and closes from its dialog. A separate "local_notify" intent posts a
 * notification only when no activity is in front. Within one test, the preferences and the
 * shadow's list of scheduled alarms carry from step to step.
 */
package com.ximalaya.subting.android.activity.setting;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.setting.DaysOfWeek;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wake-up alarm: its settings set the alarm, the alarm rings through the same screen. */
@RunWith(RobolectricTestRunner.class)
public class WakeUpSettingActivityTest {
	private Context app;
	private ShadowAlarmManager alarms;
	private SharedPreferencesUtil prefs;

	@Before
	public void setUp() {
		// mTopActivity is static, so a value set by another test would carry over; clearing it
		// lets each test start with no screen marked as in front, and the local-notify test
		// depends on that.
		MyApplication.mTopActivity = null;
		app = RuntimeEnvironment.getApplication();
		// The shadow records every scheduled alarm, so tests can read trigger times without
		// waiting for an alarm to fire.
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		prefs = SharedPreferencesUtil.getInstance(app);
	}

	/**
	 * Idles the main looper first so posted work, such as adapter refreshes and dialog clicks,
	 * runs before the list is read; otherwise child counts and texts can lag a step behind.
	 */
	private static ListView rows(android.app.Activity activity, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) activity.findViewById(id);
	}

	/**
	 * The row is a child index, so only rows currently laid out on screen can be read.
	 */
	private static String text(WakeUpSettingActivity activity, int row) {
		return ((TextView) rows(activity, R.id.wakeup_list).getChildAt(row).findViewById(R.id.wakeup_text)).getText().toString();
	}

	/**
	 * Matches alarms by the "intent_type" extra of the intent saved in each PendingIntent and
	 * returns the first match, or null if none matches, so the result does not depend on the order
	 * in which alarms were set.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarmOf(String type) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (type.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("intent_type"))) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void settingsSetTheAlarmBesideTheSleepTimer() {
		// Turns the sleep timer on by clicking the switch in its first row and picking row 3, so a
		// "sleep_termination" alarm already exists when the wake-up screen opens.
		PlanTerminateActivity timer = Robolectric.buildActivity(PlanTerminateActivity.class).setup().get();
		rows(timer, R.id.repeat_setting_list).getChildAt(0).findViewById(R.id.delay_terminate_switch).performClick();
		shadowOf(rows(timer, R.id.repeat_setting_list)).performItemClick(3);
		timer.finish();

		WakeUpSettingActivity activity = Robolectric.buildActivity(WakeUpSettingActivity.class).setup().get();
		// With the switch off, only the switch row is listed; turning it on expands the list to
		// four rows.
		assertEquals(1, rows(activity, R.id.wakeup_list).getChildCount());
		rows(activity, R.id.wakeup_list).getChildAt(0).findViewById(R.id.wakeupswitch).performClick();
		assertTrue(prefs.getBoolean("isOnForWake", false));
		assertEquals(4, rows(activity, R.id.wakeup_list).getChildCount());

		// Row 2 is the time row: the picker is set to 7:30 and confirmed, and the row shows it
		// zero-padded as "07:30".
		shadowOf(rows(activity, R.id.wakeup_list)).performItemClick(2);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(7, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("07:30", text(activity, 2));
		// The expected time comes from the same ToolUtil.calculateAlarm, with no repeat days, so
		// the check holds whatever the current clock is.
		assertEquals(ToolUtil.calculateAlarm(7, 30, new DaysOfWeek(0)), alarmOf("wake_up").getTriggerAtMs());

		// Row 1 asks for the repeat screen with a result; Robolectric only records that request,
		// so the test builds RepeatSettingActivity itself from the captured intent.
		shadowOf(rows(activity, R.id.wakeup_list)).performItemClick(1);
		Intent repeat = shadowOf(activity).getNextStartedActivityForResult().intent;
		RepeatSettingActivity days = Robolectric.buildActivity(RepeatSettingActivity.class, repeat).setup().get();
		// Clicking the checkbox in rows 0 to 4 sets bits 0 to 4, which is 1+2+4+8+16 = 0x1f; the
		// back key is what saves the value.
		for (int i = 0; i < 5; i++) {
			rows(days, R.id.repeat_setting_list).getChildAt(i).findViewById(R.id.list_select).performClick();
		}
		days.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0x1f, prefs.getInt("repeat_week_days", 0));
		// The settings screen shows the new days only after this result arrives, and it labels
		// 0x1f as "工作日".
		shadowOf(activity).receiveResult(repeat, 0, null);
		assertEquals("工作日", text(activity, 1));
		assertEquals(ToolUtil.calculateAlarm(7, 30, new DaysOfWeek(0x1f)), alarmOf("wake_up").getTriggerAtMs());
		// Rescheduling replaces the earlier "wake_up" alarm instead of adding a second one, so
		// exactly two alarms remain: that one and the sleep timer's.
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertTrue(alarmOf("sleep_termination") != null);

		// a row bound again to another day, as when the list scrolls, sets the day it shows
		days = Robolectric.buildActivity(RepeatSettingActivity.class, repeat).setup().get();
		ListView list = rows(days, R.id.repeat_setting_list);
		// getView rebinds the first on-screen row to position 6; clicking its checkbox must set
		// bit 6 (0x40), and added to 0x1f that gives 0x5f, not a toggle of bit 0.
		list.getAdapter().getView(6, list.getChildAt(0), list).findViewById(R.id.list_select).performClick();
		days.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0x5f, prefs.getInt("repeat_week_days", 0));
	}

	@Test
	public void alarmRingsNotifiesAndArmsTheNextOne() throws Exception {
		// Gives every data source a 3000 ms duration and no preparation delay, so the shadow
		// player can prepare and start the ring without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		// These are the preferences the receiver reads: alarm on, 6:45, and 0x7f, which is bits 0
		// to 6, every day.
		prefs.saveBoolean("isOnForWake", true);
		prefs.saveInt("alarm_hour", 6);
		prefs.saveInt("alarm_minute", 45);
		prefs.saveInt("repeat_week_days", 0x7f);
		// The receiver is called directly with a "wake_up" intent, and it answers by starting
		// WakeUpSettingActivity with the "flag" extra set to "alarm".
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("intent_type", "wake_up"));
		Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WakeUpSettingActivity.class.getName(), ring.getComponent().getClassName());
		assertEquals("alarm", ring.getStringExtra("flag"));

		WakeUpSettingActivity activity = Robolectric.buildActivity(WakeUpSettingActivity.class, ring).setup().get();
		// The player is held in the private field "mp", so reflection is the way to check that it
		// plays.
		Field field = WakeUpSettingActivity.class.getDeclaredField("mp");
		field.setAccessible(true);
		MediaPlayer mp = (MediaPlayer) field.get(activity);
		assertTrue(mp.isPlaying());
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals(app.getString(R.string.alarm_title), shadowOf(posted.get(0)).getContentTitle());
		// Ringing re-arms the next occurrence, computed the same way from the saved hour, minute
		// and days.
		assertEquals(ToolUtil.calculateAlarm(6, 45, new DaysOfWeek(0x7f)), alarmOf("wake_up").getTriggerAtMs());

		// The negative button of the alarm dialog stops the player and finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mp.isPlaying());
		assertTrue(activity.isFinishing());

		// backing out of the alarm closes it too, and the ring's player goes with the screen
		ActivityController<WakeUpSettingActivity> again = Robolectric.buildActivity(WakeUpSettingActivity.class, ring).setup();
		// The second screen has its own player, read again through the same field.
		mp = (MediaPlayer) field.get(again.get());
		// Cancelling the dialog, as the back key would, must also finish the screen.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(again.get().isFinishing());
		// Running the rest of the lifecycle through destroy must release the player, which leaves
		// its shadow in the END state.
		again.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}

	@Test
	public void localNotifyOnlyWhenNoScreenIsInFront() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(app, AlarmReceiver.class).putExtra("intent_type", "local_notify");
		// Any activity set as the front screen makes the receiver skip the notification.
		MyApplication.mTopActivity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		new AlarmReceiver().onReceive(app, intent);
		assertEquals(0, shadowOf(manager).size());
		MyApplication.mTopActivity = null;
		new AlarmReceiver().onReceive(app, intent);
		// With no screen in front, the receiver posts one notification and stores "local_notify"
		// as true.
		assertEquals(1, shadowOf(manager).size());
		assertTrue(prefs.getBoolean("local_notify", false));
	}
}
