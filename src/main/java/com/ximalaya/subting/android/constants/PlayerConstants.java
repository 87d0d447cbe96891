/*
 * Holds broadcast action strings, an intent extra key, and several groups of int codes for player
 * state, play mode, network recovery, a simple player status, a progress scale and the list a
 * track is played from, plus two application id strings.
 */
package com.ximalaya.subting.android.constants;

/**
 * 播放常量
 */
public final class PlayerConstants {
	
	/**
	 * Action values use the com.ximalaya.ting.android.action prefix, which differs from this
	 * class's package; senders and receivers must use these exact strings.
	 */
	public static final String ACTION_PLAY_START = "com.ximalaya.ting.android.action.ACTION_PLAY_START";
	public static final String ACTION_PLAY_PAUSE = "com.ximalaya.ting.android.action.ACTION_PLAY_PAUSE";
	public static final String ACTION_PLAY_COMPLETED = "com.ximalaya.ting.android.action.ACTION_PLAY_COMPLETED";
	public static final String ACTION_PLAY_NEXT = "com.ximalaya.ting.android.action.ACTION_PLAY_NEXT";
	public static final String ACTION_PLAY_CHANGE_SOUND = "com.ximalaya.ting.android.action.ACTION_PLAY_CHANGE_SOUND";
	public static final String ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE = "com.ximalaya.ting.android.action.ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE";
	/**
	 * The value ends in ACTION_NOTIFICATION_NEXT rather than the constant's name, so match on the
	 * constant and not on a spelled-out string.
	 */
	public static final String ACTION_NOTIFICATION_PLAY_NEXT = "com.ximalaya.ting.android.action.ACTION_NOTIFICATION_NEXT";
	public static final String ACTION_NOTIFICATION_DO_NOTHING = "com.ximalaya.ting.android.action.ACTION_NOTIFICATION_DO_NOTHING";
	
	public static final String INTENT_KEY_PLAY_INDEX = "play_index";
	

	// player status
	public static final int IDLE = 0; 
	/**
	 * State codes run from IDLE at 0 to RELEASED at 9 in the order listed, with no gaps.
	 */
	public static final int INITIALIZED = 1;
	public static final int PREPARING = 2;
	public static final int PREPARED = 3;
	public static final int STARTED = 4;
	public static final int PAUSED = 5;
	public static final int STOPPED = 6;
	public static final int PLAYBACK_COMPLETED = 7;
	public static final int FAILED = 8;
	public static final int RELEASED = 9;
	

	// play mode
	public static final int PLAY_MODE_LIST = 0;
	public static final int PLAY_MODE_SINGLE = 1;
	public static final int PLAY_MODE_RANDOM = 2;
	
	/**
	 * Groups reuse the same values: 0 is IDLE, PLAY_MODE_LIST, ORDINARY_PLAY, PLAYER_STATUS_IDLE
	 * and PLAY_FROM_LIST_NONE, so a code has meaning only within its own group.
	 */
	public static final int ORDINARY_PLAY = 0;
	
	public static final int NETWORK_DISCONNECTED = 1;
	public static final int NETWORK_RECONNECTED_TO_REPLAY = 2;
	public static final int NETWORK_RECONNECTED_PREPARED = 3;	
	
	/**
	 * A three-value status kept apart from the ten state codes above; PLAYER_STATUS_STOP is 2,
	 * while STOPPED there is 6.
	 */
	public static final int PLAYER_STATUS_IDLE = 0;
	public static final int PLAYER_STATUS_PLAYING = 1;
	public static final int PLAYER_STATUS_STOP = 2;
	
	public static final int PLAYER_PROGRESS_MAX = 1000;
	
	/**
	 * Source list codes run from 0 to 14 without gaps across the blank line below, so the next
	 * free code is 15.
	 */
	public static final int PLAY_FROM_LIST_NONE = 0;
	public static final int PLAY_FROM_LIST_FEED = 1;
	public static final int PLAY_FROM_LIST_DOWNLOAD = 2;
	public static final int PLAY_FROM_LIST_ALBUM = 3;
	public static final int PLAY_FROM_LIST_PERSONAL = 4;
	public static final int PLAY_FROM_LIST_FINDING_HOT = 5;
	public static final int PLAY_FROM_LIST_MY_LIKES = 6;
	public static final int PLAY_FROM_LIST_NEW_THINGS = 7;
	public static final int PLAY_FROM_LIST_COMMENTS = 8;
	public static final int PLAY_FROM_LIST_FOLLOW = 9;
	public static final int PLAY_FROM_LIST_HISTORY = 10;
	
	public static final int PLAY_FROM_LIST_SEARCH = 11;
	public static final int PLAY_FROM_LIST_FOCUS = 12;
	public static final int PLAY_FROM_LIST_OTHER = 13;
	public static final int PLAY_FROM_LIST_MINE = 14;
	/***************** application id *************************/
	// QQ
	public static final String APP_ID_QQ = "YOUR_QQ_APP_ID";
	/**
	 * weChat ID
	 */
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
}
