package com.ximalaya.subting.android.adapter;

import android.widget.BaseAdapter;

import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.PlayListControl;

/**
 * Base of the track lists whose rows mark the track that is playing now.
 */
public abstract class BaseListAdapter extends BaseAdapter {

	/**
	 * True only when a current sound exists and its trackId matches; a null current sound means
	 * nothing is playing.
	 */
	public boolean isPlaying(long trackId) {
		// Read fresh on each call: a row shows the playing track only as of its last bind.
		SoundInfo curSound = PlayListControl.getPlayListManager().getCurSound();
		return curSound != null && trackId == curSound.trackId;
	}
}
