/*
 * Lets the user pick the weekdays for a repeating timer, stored as one int under
 * "repeat_week_days". Rows are built from repeat_list, and DaysOfWeek.isSet decides which rows
 * start selected. RepeatSettingAdapter holds the list while the screen is open. On finish the list
 * is folded back through DaysOfWeek.getRepeatDays and saved only if it changed.
 */
package com.ximalaya.subting.android.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.adapter.setting.RepeatSettingAdapter;
import com.ximalaya.subting.android.model.setting.DaysOfWeek;
import com.ximalaya.subting.android.model.setting.WeekDay;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.view.setting.CornerListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 定时重复选择
 * 
 */
public class RepeatSettingActivity extends BaseActivity {

	private RepeatSettingAdapter repeatSettingAdapter;
	private List<WeekDay> list;
	private CornerListView repeatListView;
	private Context mCt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repeatsetting_layout);
		mCt = getApplicationContext();
		initUI();
	}

	private void initUI() {
		retButton = (ImageView) findViewById(R.id.back_img);
		retButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		topTextView = (TextView) findViewById(R.id.top_tv);
		topTextView.setText(getString(R.string.repeat_setting_title));
		nextButton = (ImageView) findViewById(R.id.next_img);
		nextButton.setVisibility(View.INVISIBLE);

		list = new ArrayList<WeekDay>();
		String repeatStrings[] = getResources().getStringArray(R.array.repeat_list);
		// The stored value defaults to 0 when absent; row i starts selected when DaysOfWeek.isSet
		// reports day i set in it.
		int repeatDays = SharedPreferencesUtil.getInstance(mCt).getInt("repeat_week_days", 0);
		for (int i = 0; i < repeatStrings.length; i++) {
			WeekDay wd = new WeekDay();
			wd.setName(repeatStrings[i]);
			boolean set = DaysOfWeek.isSet(repeatDays, i);
			wd.setSelected(set);
			list.add(wd);
		}
		repeatListView = (CornerListView) findViewById(R.id.repeat_setting_list);
		repeatSettingAdapter = new RepeatSettingAdapter(this, list);
		repeatListView.setAdapter(repeatSettingAdapter);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs finish() so the selection is saved, then still passes the key to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		// Only a changed value is written, together with "is_repeat_modified" true; a repeated
		// call finds the stored value equal and writes nothing. Result code 0 is returned either
		// way.
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(mCt);
		int orig = sp.getInt("repeat_week_days", 0);
		int repeatDays = DaysOfWeek.getRepeatDays(list);
		if (repeatDays != orig) {
			sp.saveInt("repeat_week_days", repeatDays);
			sp.saveBoolean("is_repeat_modified", true);
		}
		this.setResult(0);
		super.finish();
	}

}
