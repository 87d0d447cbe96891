package com.ximalaya.subting.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.download.DownloadFragmentGroup;
import com.ximalaya.subting.android.fragment.recommendedapp.RecommendedAppFragmentGroup;
import com.ximalaya.subting.android.fragment.setting.SettingFragment;
import com.ximalaya.subting.android.fragment.sound.AlbumAllFragment;
import com.ximalaya.subting.android.fragment.sound.CollectHistoryFragment;
import com.ximalaya.subting.android.fragment.sound.SoundInAlbumFragment;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;

/**
 * 主界面：底部标签切换首页内容、收藏/历史、下载、应用推荐和设置。
 * Each tab's fragment is made on its first selection and then shown or hidden; pushed pages
 * (an album's downloads) go into download_layout on the back stack, which onBack() pops.
 */
public class MainTabActivity extends BaseFragmentActivity {

	private Fragment currentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main_tab);
		initCommon();
		// The base class starts and stops playAnimation, so the button shows that very drawable.
		nextButton.setImageDrawable(playAnimation);
		RadioGroup tabs = (RadioGroup) findViewById(R.id.main_radiogroup);
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showTab(checkedId);
			}
		});
		tabs.check(R.id.main_tab_home);
	}

	private Fragment createTab(int tabId) {
		if (tabId == R.id.main_tab_collect) {
			return new CollectHistoryFragment();
		} else if (tabId == R.id.main_tab_download) {
			return new DownloadFragmentGroup(getSupportFragmentManager());
		} else if (tabId == R.id.main_tab_recommend) {
			return new RecommendedAppFragmentGroup();
		} else if (tabId == R.id.main_tab_setting) {
			return new SettingFragment();
		}
		return createHomeFragment();
	}

	/** 首页内容由 content_type 决定 */
	private Fragment createHomeFragment() {
		switch (AppDataModelManage.getInstance().getType()) {
		case 2:
			return new AlbumAllFragment();
		default:
			return new SoundInAlbumFragment();
		}
	}

	private void showTab(int tabId) {
		FragmentManager manager = getSupportFragmentManager();
		onBack();
		String tag = String.valueOf(tabId);
		Fragment fragment = manager.findFragmentByTag(tag);
		FragmentTransaction ft = manager.beginTransaction();
		if (currentFragment != null) {
			ft.hide(currentFragment);
		}
		if (fragment == null) {
			fragment = createTab(tabId);
			ft.add(R.id.main_content, fragment, tag);
		} else {
			ft.show(fragment);
		}
		ft.commitAllowingStateLoss();
		currentFragment = fragment;
	}

	/** 返回上一层：弹出 download_layout 中压入的页面 */
	public void onBack() {
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			onBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (currentFragment != null) {
			currentFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
