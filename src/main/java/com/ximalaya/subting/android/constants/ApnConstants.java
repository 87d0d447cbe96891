/*
 * Holds int codes and string keys for upgrade prompts, download results, push settings, device and
 * XMPP details, notifications and broadcast actions; the class has no behaviour.
 */
package com.ximalaya.subting.android.constants;

/**
 *  通知常量
 */
public class ApnConstants {

	/**
	 * No two of the upgrade and download codes here share a value: they are 0, 1, 2, 0xA3, 3 and
	 * 4, so one int can carry any of them.
	 */
	public static final int UPGRADE_ASK = 0;
	
	public static final int UPGRADE_FORCE = 1;
	public static final int UPGRADE_PERCENT = 2;
	
	public static final int UPGRADE_NORMAL=0xA3;
	
	public static final int DOWN_OK = 3;
	public static final int DOWN_ERROR = 4;
	
	public static final int MAX_CACHE_FOLDER_SIZE = 100;

	/**
	 * From here on most string values repeat the constant's own name; the exceptions are
	 * SHARED_PREFERENCE_NAME, PUSH_SETTING and the three org.ximalaya.client actions.
	 */
	public static final String API_KEY = "API_KEY";
	public static final String VERSION = "VERSION";
	public static final String CALLBACK_ACTIVITY_PACKAGE_NAME = "CALLBACK_ACTIVITY_PACKAGE_NAME";
	public static final String CALLBACK_ACTIVITY_CLASS_NAME = "CALLBACK_ACTIVITY_CLASS_NAME";
	
	public static final String SHARED_PREFERENCE_NAME = "client_preferences";
	
	public static final String PUSH_SETTING = "pushSetting";
	public static final String SETTINGS_NOTIFICATION_ENABLED = "SETTINGS_NOTIFICATION_ENABLED";
	public static final String SETTINGS_SOUND_ENABLED = "SETTINGS_SOUND_ENABLED";
	public static final String SETTINGS_VIBRATE_ENABLED = "SETTINGS_VIBRATE_ENABLED";
	public static final String SETTINGS_TOAST_ENABLED = "SETTINGS_TOAST_ENABLED";
	
	public static final String EMULATOR_DEVICE_ID = "EMULATOR_DEVICE_ID";
	public static final String DEVICE_ID = "DEVICE_ID";
	public static final String DEVICE_TOKEN = "DEVICE_TOKEN";
	/**
	 * XMPP_HOST through XMPP_PASSWORD are key names whose values equal those names, not the host,
	 * port or credentials themselves.
	 */
	public static final String XMPP_HOST = "XMPP_HOST";
	public static final String XMPP_PORT = "XMPP_PORT";
	public static final String XMPP_USERNAME = "XMPP_USERNAME";
	public static final String XMPP_PASSWORD = "XMPP_PASSWORD";
	
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
	public static final String NOTIFICATION_API_KEY = "NOTIFICATION_API_KEY";
	public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
	public static final String NOTIFICATION_URI = "NOTIFICATION_URI";
	public static final String NOTIFICATION_MSG_TYPE = "NOTIFICATION_MSG_TYPE";
	public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";
	
	/**
	 * These three actions carry a dotted org.ximalaya.client prefix, while the ACTION_NEW_* values
	 * below are bare names; a receiver matches only the exact string.
	 */
	public static final String ACTION_SHOW_NOTIFICATION = "org.ximalaya.client.SHOW_NOTIFICATION";
	public static final String ACTION_NOTIFICATION_CLICKED = "org.ximalaya.client.NOTIFICATION_CLICKED";
	public static final String ACTION_NOTIFICATION_CLEARED = "org.ximalaya.client.NOTIFICATION_CLEARED";
	

	public static final String ACTION_NEW_COMMENT = "ACTION_NEW_COMMENT";
	public static final String ACTION_NEW_FEED_SOUND = "ACTION_NEW_FEED_SOUND";
	public static final String ACTION_NEW_FIND_FRIEND = "ACTION_NEW_FIND_FRIEND";
	public static final String ACTION_NEW_FANS = "ACTION_NEW_FANS";
	public static final String ACTION_NEW_PRIVATE_MSG = "ACTION_NEW_PRIVATE_MSG";
	public static final String ACTION_NEW_SOUND_IN_MUST = "ACTION_NEW_SOUND_IN_MUST";

}
