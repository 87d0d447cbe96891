package com.ximalaya.subting.android;

import android.os.Environment;

/**
 * App-wide addresses and directories. None of the fields is final: the settings screen switches the
 * two server addresses, and runs point the addresses and mainUrl at another server before the
 * launcher starts. UrlConstants copies SERVER_NET_ADDRESS into its own finals when it is first
 * loaded, so those URLs keep the address that was set at that moment.
 */
public class AppConstants {

	/**
	 * API server, ending in "/".
	 */
	public static String SERVER_NET_ADDRESS = "http://mobile.audio-host.example/";

	/**
	 * Content server of the sub apps (albums, tracks, ads), ending in "/".
	 */
	public static String SERVER_NET_ADDRESS_NALI = "http://app.audio-partner.example/";

	/**
	 * APK of the main app ("ting_new"), downloaded by UpdateService.
	 */
	public static String mainUrl = "http://mobile.audio-host.example/download/ting_new.apk";

	/**
	 * Prefix of the device cookie's name.
	 */
	public static String environmentId = "1";

	/**
	 * Folder of the app on the external storage; the folders below live in it.
	 */
	private static final String APP_DIR = Environment.getExternalStorageDirectory().getPath() + "/ting";

	/**
	 * Downloaded audio, one file per track named md5(playUrl64).
	 */
	public static String DOWNLOAD_DIR = APP_DIR + "/download";

	/**
	 * Download folder on the primary (built-in) storage.
	 */
	public static String INTERNAL_DOWNLOAD_DIR = DOWNLOAD_DIR;

	/**
	 * Image cache.
	 */
	public static String CACHE_DIR = APP_DIR + "/images";

	/**
	 * Cache of the audio being streamed (.chunk / .index files).
	 */
	public static String INCOM_AUDIO_FILE_DIRECTORY = APP_DIR + "/incomaudio";

	/**
	 * Downloaded APKs.
	 */
	public static String UPDATE_DIR = APP_DIR + "/update";
}
