/*
 * Hosts an AlbumAllFragment in the main_layout container. The fragment gets the Bundle stored
 * under the intent extra "bundle" as its arguments, and all album behaviour lives in that
 * fragment.
 */
package com.ximalaya.subting.android.activity.sound;

import android.os.Bundle;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseFragmentActivity;
import com.ximalaya.subting.android.fragment.sound.AlbumAllFragment;

/**
 * 获取专辑的全部声音
 */
public class AlbumAllActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_album_all);

		initUI();
	}
	private void initUI(){
		AlbumAllFragment fragment = new AlbumAllFragment();
		fragment.setArguments(getIntent().getBundleExtra("bundle"));
		pushFragments(fragment,R.id.main_layout);
	}
}
