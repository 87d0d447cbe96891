/*
 * Snapshot that savePlayList serializes to JSON and readPlayList parses back to restore the queue
 * state.
 */
package com.ximalaya.subting.android.service.play;

import com.ximalaya.subting.android.model.sound.SoundInfo;

import java.util.List;

/**
 * 存储上次听过的记录
 *
 */

public class PlayListRecord {

    public List<SoundInfo> playlist;

    public String curPlaySrc;

    public int curIndex;

    public int lastPlayPositon;

    public PlayListRecord() {
    }
}
