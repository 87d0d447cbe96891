/*
 * Edits a wake-up alarm, with an on/off switch, a repeat-days row, a time row and a fixed ring
 * row, all saved through SharedPreferencesUtil. Picking a new time or returning from the repeat
 * screen calls setAlarm. setAlarm re-registers the AlarmManager broadcast only when a saved
 * "modified" flag says the time or days changed. When opened with the extra flag "alarm", the same
 * screen instead rings, posts a notification, schedules the next alarm and shows a dialog that
 * closes it.
 */
package com.ximalaya.subting.android.activity.setting;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.adapter.setting.WakeAdapter;
import com.ximalaya.subting.android.model.setting.DaysOfWeek;
import com.ximalaya.subting.android.model.setting.SettingInfo;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.setting.CornerListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WakeUpSettingActivity extends BaseActivity implements
		TimePickerDialog.OnTimeSetListener {
	private CornerListView wakeListView;
	private List<SettingInfo> list;
	private WakeAdapter wakeAdapter;
	private Context mContext;
	private int alarmHour;
	private int alarmMinute;
	private AlarmManager malarm;
	private MediaPlayer mp;
	/**
	 * True only when the launching intent's extras carry "flag" equal to "alarm"; it decides in
	 * initUI whether this opening rings.
	 */
	private boolean isAlarm = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wakeupsetting_layout);
		mContext = getApplicationContext();
		getParentInfo();
		initUI();
	}

	private void getParentInfo() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String intentType = bundle.getString("flag");
			if ("alarm".equals(intentType)) {
				isAlarm = true;
			}
		}
	}

	private void initUI() {
		malarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmHour = 0;
		alarmMinute = 0;
		retButton = (ImageView) findViewById(R.id.back_img);
		topTextView = (TextView) findViewById(R.id.top_tv);
		nextButton = (ImageView) findViewById(R.id.next_img);
		nextButton.setVisibility(View.INVISIBLE);
		retButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		topTextView.setText(getString(R.string.wakeup_title));
		list = new ArrayList<SettingInfo>();

		String itemsWake[] = getResources().getStringArray(R.array.wake_list);

		boolean isOn = SharedPreferencesUtil.getInstance(mContext).getBoolean(
				"isOnForWake", false);

		// Exactly four rows are built from the wake_list array, which must hold at least four
		// entries; only row 0 carries the saved switch state.
		for (int i = 0; i < 4; i++) {
			SettingInfo info = new SettingInfo();
			if (i == 0) {
				info.setSetting(isOn);
			}
			info.setNameWake(itemsWake[i]);
			if (i == 3) {
				info.setTextWake("默认");
			} else if (i == 2) {
				info.setTextWake(getTime());
			} else if (i == 1) {
				info.setTextWake(getRepeat());
			} else {
				info.setTextWake("");
			}
			list.add(info);
		}

		wakeListView = (CornerListView) findViewById(R.id.wakeup_list);
		wakeAdapter = new WakeAdapter(this, list);
		wakeListView.setAdapter(wakeAdapter);
		wakeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				switch (arg2) {
				case 0:
					break;
				case 1:
					Intent rpIntent = new Intent();
					rpIntent.setClass(WakeUpSettingActivity.this,
							RepeatSettingActivity.class);
					startActivityForResult(rpIntent, 0);
					break;

				// The picker opens at the saved time, or at the current time when none is saved
				// yet, in 24-hour mode.
				case 2:
					SharedPreferencesUtil spu = SharedPreferencesUtil
							.getInstance(mContext);
					if (spu.contains("alarm_hour")
							&& spu.contains("alarm_minute")) {
						alarmHour = spu.getInt("alarm_hour", 0);
						alarmMinute = spu.getInt("alarm_minute", 0);
					} else {
						Calendar c = Calendar.getInstance();
						alarmHour = c.get(Calendar.HOUR_OF_DAY);
						alarmMinute = c.get(Calendar.MINUTE);
					}
					new TimePickerDialog(WakeUpSettingActivity.this,
							WakeUpSettingActivity.this, alarmHour,
							alarmMinute, true).show();
					break;
				case 3:
					break;
				}
			}

		});

		// Ringing mode: the player is created before onActivityStart uses it, and either button
		// stops the ring and closes the screen.
		if (isAlarm) {
			mp = MediaPlayer.create(this, R.raw.ring);
			onActivityStart();
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle("闹铃")
					.setMessage("叫我起床闹钟")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (mp.isPlaying()) {
										mp.stop();
									}
									finish();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (mp.isPlaying()) {
										mp.stop();
									}
									finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Backing out of the alarm closes it as 取消 does; onDestroy
							// releases the player, which stops the ring.
							finish();
						}
					}).show();
		}
	}

	@Override
	protected void onDestroy() {
		// The ring's player is released with the screen, whichever way the screen closed.
		if (mp != null) {
			mp.release();
		}
		super.onDestroy();
	}

	public void saveWakeupSwitch(boolean isOn) {
		SharedPreferencesUtil.getInstance(mContext).saveBoolean("isOnForWake",
				isOn);
		wakeAdapter.notifyDataSetChanged();
	}

	/**
	 * Starts the ring, posts the alarm notification and asks ToolUtil to schedule the following
	 * alarm, so a repeating alarm keeps firing.
	 */
	private void onActivityStart() {
		mp.start();
		ToolUtil.makeNotification(mContext, mContext.getString(R.string.alarm_ticker), mContext.getString(R.string.alarm_title), mContext.getString(R.string.alarm_content));
		ToolUtil.setNextAlarm(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the repeat screen; its summary is reread from preferences.
		if (requestCode == 0) {
			list.get(1).setTextWake(getRepeat());
			wakeAdapter.notifyDataSetChanged();
		}
		// Runs for every result, so a change saved on the repeat screen is applied as soon as the
		// user returns.
		setAlarm();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		SharedPreferencesUtil spu = SharedPreferencesUtil.getInstance(mContext);
		int oldHour = spu.getInt("alarm_hour", 0);
		int oldMinute = spu.getInt("alarm_minute", 0);
		if (hourOfDay == oldHour && minute == oldMinute) {
			return;
		}
		spu.saveInt("alarm_hour", hourOfDay);
		spu.saveInt("alarm_minute", minute);
		spu.saveBoolean("is_time_modified", true);
		setAlarm();
		list.get(2).setTextWake(toTime(hourOfDay, minute));
		wakeAdapter.notifyDataSetChanged();
	}

	/**
	 * Joins the names of the set days in bit order from 0 to 6, e.g. bits 0 and 2 give the names
	 * for cases 0 and 2.
	 */
	private String getRepeat() {
		SharedPreferencesUtil spu = SharedPreferencesUtil.getInstance(mContext);
		int setDay = spu.getInt("repeat_week_days", 0);
		String str = "";
		for (int i = 0; i < 7; i++) {
			if (DaysOfWeek.isSet(setDay, i)) {
				switch (i) {
				case 0:
					str += "星期一";
					break;
				case 1:
					str += "星期二";
					break;
				case 2:
					str += "星期三";
					break;
				case 3:
					str += "星期四";
					break;
				case 4:
					str += "星期五";
					break;
				case 5:
					str += "星期六";
					break;
				case 6:
					str += "星期日";
					break;
				}
			}
		}
		// These three exact masks replace the joined names with a single label; any other mask
		// keeps the list.
		if (setDay == 0x1f) {
			str = "工作日";
		} else if (setDay == 0x60) {
			str = "周末";
		} else if (setDay == 0x7f) {
			str = "每天";
		} else {
			// Each day name is three characters, so six characters keep two names; three or more
			// days show as two names plus "...".
			if (str.length() > 6) {
				str = str.substring(0, 6) + "...";
			}
		}
		return str;
	}

	private String getTime() {
		SharedPreferencesUtil spu = SharedPreferencesUtil.getInstance(mContext);
		if (spu.contains("alarm_hour") && spu.contains("alarm_minute")) {
			int hour = spu.getInt("alarm_hour", 0);
			int minute = spu.getInt("alarm_minute", 0);
			return toTime(hour, minute);
		}
		return "";
	}

	/**
	 * Zero-pads both parts, e.g. 7 and 5 become "07:05".
	 */
	private String toTime(int hour, int minute) {
		return String.format("%02d", hour) + ":" + String.format("%02d", minute);
	}

	/**
	 * Public so code holding this activity can re-apply the saved alarm; it does nothing unless a
	 * modified flag is set.
	 */
	public void setAlarm() {
		SharedPreferencesUtil spu = SharedPreferencesUtil.getInstance(mContext);
		boolean isRepeatModified = spu.getBoolean("is_repeat_modified", false);
		boolean isTimeModified = spu.getBoolean("is_time_modified", false);
		if (isRepeatModified || isTimeModified) {
			Intent intent = new Intent(this, AlarmReceiver.class);
			intent.putExtra("intent_type", "wake_up");
			// The same intent and request code match any earlier wake-up PendingIntent, so cancel
			// removes the alarm that was set before; the sleep timer keeps request code 0.
			PendingIntent sender = PendingIntent
					.getBroadcast(this, ToolUtil.REQUEST_CODE_WAKE_UP, intent, 0);
			malarm.cancel(sender);
			// The old alarm is already cancelled here; with no saved time the method returns with
			// no alarm and leaves both flags set.
			int hour = spu.getInt("alarm_hour", -1);
			int minute = spu.getInt("alarm_minute", -1);
			int setDay = spu.getInt("repeat_week_days", 0);
			if (hour < 0 || minute < 0) {
				return;
			}
			DaysOfWeek dow = new DaysOfWeek(setDay);
			long firstime = ToolUtil.calculateAlarm(hour, minute, dow);
			malarm.set(AlarmManager.RTC_WAKEUP, firstime, sender);
			Toast.makeText(this, "闹钟设置成功", Toast.LENGTH_SHORT).show();
			// The flags are cleared only after a successful set, so the next call does nothing
			// until the time or days change again.
			spu.saveBoolean("is_repeat_modified", false);
			spu.saveBoolean("is_time_modified", false);
		}
	}
}
