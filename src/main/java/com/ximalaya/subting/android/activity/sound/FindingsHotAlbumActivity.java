/*
 * Places an AlbumListFragment, built with its no-argument constructor, into main_layout and gives
 * it the intent's "bundle" extra as arguments. The category screen differs: it passes already
 * loaded albums to the constructor instead.
 */
package com.ximalaya.subting.android.activity.sound;

import android.os.Bundle;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseFragmentActivity;
import com.ximalaya.subting.android.fragment.sound.AlbumListFragment;

/**
 * 热门专辑
 */
public final class FindingsHotAlbumActivity extends BaseFragmentActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_findings_hot_album);
		AlbumListFragment fragment = new AlbumListFragment();
		fragment.setArguments(getIntent().getBundleExtra("bundle"));
		pushFragments(fragment,R.id.main_layout);
	}

}
