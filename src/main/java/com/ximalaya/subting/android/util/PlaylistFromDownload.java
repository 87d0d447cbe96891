package com.ximalaya.subting.android.util;

import com.ximalaya.subting.android.model.sound.SoundInfo;

import java.util.List;

/**
 * A play list built from downloads, with the index of the track to start.
 */
public class PlaylistFromDownload {
	public int index;
	public List<SoundInfo> soundsList;

	public PlaylistFromDownload(int index, List<SoundInfo> soundsList) {
		// The list is kept as passed, so later changes by the caller show here.
		this.index = index;
		this.soundsList = soundsList;
	}
}
