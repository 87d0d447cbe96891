/*
 * Lets the user switch a sleep timer on or off and pick how long until playback stops. Row 0 holds
 * the switch; the other rows are exclusive duration choices. Every row carries the selected index,
 * so row 0 alone holds the final state. finish() saves that state and then schedules, keeps or
 * cancels the AlarmManager broadcast that AlarmReceiver turns into a pause.
 */
package com.ximalaya.subting.android.activity.setting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.adapter.setting.PlanTerminateAdapter;
import com.ximalaya.subting.android.model.setting.WeekDay;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.setting.CornerListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 睡眠定时终止播放设置
 */
public class PlanTerminateActivity extends BaseActivity {

	private PlanTerminateAdapter mAdapter;
	private List<WeekDay> list;
	private CornerListView mListView;
	// The timer as the screen opened; an unchanged running timer keeps the time it was set for.
	private boolean openedOn;
	private int openedIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repeatsetting_layout);
		initUI();
	}

	private void initUI() {
		retButton = (ImageView) findViewById(R.id.back_img);
		topTextView = (TextView) findViewById(R.id.top_tv);
		nextButton = (ImageView) findViewById(R.id.next_img);

		topTextView.setText(getString(R.string.sleep_delay_title));
		nextButton.setImageResource(R.drawable.bg_done_btn_selector);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
		layoutParams.rightMargin = ToolUtil.dp2px(this, 10.0F);
		nextButton.setLayoutParams(layoutParams);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		retButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		list = new ArrayList<WeekDay>();
		String delayDaysStrings[] = getResources().getStringArray(R.array.sleep_delay_list);
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(this);
		// The index defaults to 0 and the switch to off when the keys are absent; every row gets
		// the stored index, but only row 0 gets the switch state.
		int index = sp.getInt("delay_minutes_index", 0);
		
		boolean isSwitched_On = false;
		if(sp.contains("is_delay_opend"))
			isSwitched_On = sp.getBoolean("is_delay_opend", false);
		openedOn = isSwitched_On;
		openedIndex = index;
		for (int i = 0; i < delayDaysStrings.length; i++) {
			WeekDay wd = new WeekDay();
			if(i == 0)
				wd.setSwitchOn(isSwitched_On);
			wd.setName(delayDaysStrings[i]);
			wd.setIndexSelected(index);
			wd.setSelected(index == i ? true : false);
			list.add(wd);
		}
		mListView = (CornerListView) findViewById(R.id.repeat_setting_list);
		
		mAdapter = new PlanTerminateAdapter(this, list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps on row 0 and on the already-selected row are ignored; otherwise every row
				// takes the new index and only the tapped row is selected. For example, tapping
				// row 3 sets indexSelected 3 on all rows, which finish() later reads from row 0.
				PlanTerminateAdapter.ViewHolder item = (PlanTerminateAdapter.ViewHolder) view.getTag();
			    if(position <= 0)
			    	return ;
			    if(list.get(position).isSelected())
			    	return ;
			    
			    if(position > 0) {
			    	for(int i = 0; i < list.size(); i++) {
			    		list.get(i).setIndexSelected(position);
			    		if(i == position) {
			    			list.get(i).setSelected(true);
			    		} else {
			    			list.get(i).setSelected(false);
			    		}
			    	}
			    	mAdapter.refreshUI();
			    }
			    
			}
		});

	}

	/**
	 * Writes the switch state at once, but finish() overwrites this key from row 0's isSwitchOn().
	 */
	public void saveWakeupSwitch(boolean isOn) {
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(this);
		sp.saveBoolean("is_delay_opend", isOn);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * time in minutes, 多少分钟之后
	 */
	private void doAction(int time) {
		// Nothing is scheduled for zero or negative minutes; otherwise an RTC_WAKEUP alarm fires
		// at the current time plus that many minutes.
		if (time > 0) {
			Intent intent = new Intent(this, AlarmReceiver.class);
			intent.putExtra("intent_type", "sleep_termination");
			// Request code 0 with an intent to AlarmReceiver, so AlarmManager.set replaces any
			// earlier sleep alarm built from an equal PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			//计划在某段时间之后执行
			Calendar calNow = Calendar.getInstance();
			//设置时间戳
			calNow.setTimeInMillis(System.currentTimeMillis());
			calNow.add(Calendar.MINUTE, time);
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, calNow.getTimeInMillis(), pendingIntent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so that finish() saves and schedules exactly as the buttons do.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		if(list.size() >= 0) {
			SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(this);
			// The alarm is rescheduled only when the switch is on, the index is above 0, and
			// either the switch was off at opening or the index changed. For example, opening and
			// closing with the switch on and index 2 keeps the original alarm time. The cancel
			// intent has no extras, but extras don't count when PendingIntents are matched, so it
			// cancels the one set in doAction.
			sp.saveBoolean("is_delay_opend", list.get(0).isSwitchOn());
			sp.saveInt("delay_minutes_index", list.get(0).getIndexSelected());
			
			if(list.get(0).isSwitchOn() && list.get(0).getIndexSelected() > 0) {
				if (!openedOn || openedIndex != list.get(0).getIndexSelected())
					doAction(ToolUtil.getDelayMinutes(list.get(0).getIndexSelected()));
			} else
				((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0));
		}

		super.finish();
	}
}
