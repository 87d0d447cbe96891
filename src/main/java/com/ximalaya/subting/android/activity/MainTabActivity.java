/*
 * Tabs are switched only through showTab, which the RadioGroup listener calls for each check and
 * which finds a tab's fragment by its id used as a tag. The home fragment's class follows the
 * app's content type. For type 5 a category must first be loaded in the background. Until then no
 * home fragment exists and currentFragment stays null. Activity results go to whichever fragment
 * showTab made current last.
 */
package com.ximalaya.subting.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.download.DownloadFragmentGroup;
import com.ximalaya.subting.android.fragment.recommendedapp.RecommendedAppFragmentGroup;
import com.ximalaya.subting.android.fragment.setting.SettingFragment;
import com.ximalaya.subting.android.fragment.sound.AlbumAllFragment;
import com.ximalaya.subting.android.fragment.sound.CategoryTagChlidFragment;
import com.ximalaya.subting.android.fragment.sound.CategoryTagParentFragment;
import com.ximalaya.subting.android.fragment.sound.CollectHistoryFragment;
import com.ximalaya.subting.android.fragment.sound.PeopleListFragment;
import com.ximalaya.subting.android.fragment.sound.SoundInAlbumFragment;
import com.ximalaya.subting.android.model.category.CategoryChlidModel;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.HashMap;

/**
 * 主界面：底部标签切换首页内容、收藏/历史、下载、应用推荐和设置。
 * Each tab's fragment is made on its first selection and then shown or hidden; pushed pages
 * (an album's downloads) go into download_layout on the back stack, which onBack() pops.
 */
public class MainTabActivity extends BaseFragmentActivity {

	/**
	 * The fragment showTab made visible last. It is null while the type-5 home is still loading,
	 * so the next switch has nothing to hide.
	 */
	private Fragment currentFragment;
	private RadioGroup tabs;
	/** 类型5首页的分类（根地址给出标签和分类号），加载后才建首页 */
	private CategoryChlidModel homeCategory;
	/**
	 * The "category_id" of the root answer, handed to the home fragment together with
	 * homeCategory.
	 */
	private int homeCategoryId;
	/**
	 * Set and cleared on the main thread only; keeps a second load from starting while one runs.
	 */
	private boolean loadingHomeCategory = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main_tab);
		initCommon();
		// The base class starts and stops playAnimation, so the button shows that very drawable.
		nextButton.setImageDrawable(playAnimation);
		tabs = (RadioGroup) findViewById(R.id.main_radiogroup);
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showTab(checkedId);
			}
		});
		// Checking the home tab fires the listener, so the first tab is built through showTab too.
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
		// Every id not matched above, main_tab_home included, gets the home fragment.
		return createHomeFragment();
	}

	/**
	 * 首页内容由 content_type 决定：1 主播列表，2 一位主播的专辑，3（缺省）一张专辑的声音，4 分类列表，
	 * 5 一个分类的标签。类型5的分类先从根地址加载，加载完前返回 null。
	 */
	private Fragment createHomeFragment() {
		switch (AppDataModelManage.getInstance().getType()) {
		case 1:
			return new PeopleListFragment();
		case 2:
			return new AlbumAllFragment();
		case 4:
			return new CategoryTagParentFragment();
		case 5:
			if (homeCategory == null) {
				loadHomeCategory();
				// With null, showTab adds nothing; onPostExecute calls showTab again once the
				// category is in.
				return null;
			}
			return new CategoryTagChlidFragment(homeCategory, homeCategoryId);
		default:
			return new SoundInAlbumFragment();
		}
	}

	/** 加载类型5首页的分类；成功后若首页标签仍被选中就显示它，失败时再次选中首页会重试 */
	private void loadHomeCategory() {
		// Selecting home again during a load just waits for that load.
		if (loadingHomeCategory) {
			return;
		}
		if (!ToolUtil.isConnectToNetwork(this)) {
			Toast.makeText(this, "无网络连接", Toast.LENGTH_SHORT).show();
			return;
		}
		loadingHomeCategory = true;
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				// The address is the content server followed by the app's id, for example
				// SERVER_NET_ADDRESS_NALI plus "12".
				String url = AppConstants.SERVER_NET_ADDRESS_NALI + AppDataModelManage.getInstance().getId();
				String result = new HttpUtil(getApplicationContext()).executeGet(url, new HashMap<String, String>());
				Logger.log("result:" + result);
				try {
					JSONObject json = JSON.parseObject(result);
					// Only ret "0" with a tags array counts; any parse failure is caught and
					// logged, and the task yields null.
					if ("0".equals(json.getString("ret")) && json.getJSONArray("tags") != null) {
						return json;
					}
				} catch (Exception e) {
					Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
				}
				return null;
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				// Cleared before the other checks, so after a failure the next home selection
				// starts a new load.
				loadingHomeCategory = false;
				if (isFinishing()) {
					return;
				}
				if (json == null) {
					Toast.makeText(MainTabActivity.this, "无网络数据", Toast.LENGTH_SHORT).show();
					return;
				}
				homeCategory = JSON.toJavaObject(json, CategoryChlidModel.class);
				homeCategoryId = json.getIntValue("category_id");
				// If another tab was chosen meanwhile, the category is kept and used when home is
				// selected again.
				if (tabs.getCheckedRadioButtonId() == R.id.main_tab_home) {
					showTab(R.id.main_tab_home);
				}
			}
		}.execute();
	}

	private void showTab(int tabId) {
		FragmentManager manager = getSupportFragmentManager();
		// Pops a pushed page so it does not stay above the tab being shown.
		onBack();
		String tag = String.valueOf(tabId);
		Fragment fragment = manager.findFragmentByTag(tag);
		FragmentTransaction ft = manager.beginTransaction();
		if (currentFragment != null) {
			ft.hide(currentFragment);
		}
		if (fragment == null) {
			fragment = createTab(tabId);
			if (fragment != null) {
				ft.add(R.id.main_content, fragment, tag);
			}
		} else {
			ft.show(fragment);
		}
		// Allows the switch even when it runs after the state was saved, such as after a late
		// load; this transaction may then not be restored.
		ft.commitAllowingStateLoss();
		// RadioGroup.check() reports the change twice: the second call must find this tab's fragment
		manager.executePendingTransactions();
		currentFragment = fragment;
	}

	/** 返回上一层：弹出 download_layout 中压入的页面 */
	public void onBack() {
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onBackPressed() {
		// Back pops a pushed page first; only with an empty back stack does the activity handle it
		// as usual.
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
