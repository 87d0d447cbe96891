/*
 * Hosts a SoundInAlbumFragment in main_layout, using the same act_album_all layout as the
 * album-all screen. It forwards the intent's "bundle" extra unchanged as the fragment's arguments,
 * so everything the fragment needs must travel in that Bundle.
 */
package com.ximalaya.subting.android.activity.sound;

import android.os.Bundle;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseFragmentActivity;
import com.ximalaya.subting.android.fragment.sound.SoundInAlbumFragment;

/**
 * 获取专辑的全部声音
 */
public class SoundInAlbumActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_album_all);

		initUI();
	}
	private void initUI(){
		SoundInAlbumFragment fragment = new SoundInAlbumFragment();
		fragment.setArguments(getIntent().getBundleExtra("bundle"));
		pushFragments(fragment,R.id.main_layout);
	}
}
