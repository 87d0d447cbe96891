/*
 * Hosts a SettingFragment inside R.id.main_layout, handing it the caller's "bundle" extra as its
 * arguments; that extra is null when the caller sent none.
 */
package com.ximalaya.subting.android.activity.setting;

import android.os.Bundle;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseFragmentActivity;
import com.ximalaya.subting.android.fragment.setting.SettingFragment;

/**
 * 设置
 */
public class SettingActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_album_all);
		initUI();
	}

	private void initUI() {
		SettingFragment mSettingFragment = new SettingFragment();
		mSettingFragment.setArguments(this.getIntent().getBundleExtra("bundle"));
		pushFragments(mSettingFragment, R.id.main_layout);
	}
}
