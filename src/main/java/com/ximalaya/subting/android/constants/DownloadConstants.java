package com.ximalaya.subting.android.constants;

public class DownloadConstants {

	/**
	 * Outcome of queueing downloads; getName() is the text shown to the user.
	 */
	public enum InsertResult {
		ENUM_SUCCESS("已加入下载队列"),
		ENUM_NO_SDCARD("没有检测到SD卡，无法下载"),
		ENUM_NONE_NETWORK("没有可用网络，请连接网络后再下载"),
		ENUM_INVALID_URL("下载地址无效"),
		ENUM_DUMP_TASK("已在下载列表中"),
		ENUM_SAVE_FAILED("加入下载列表失败"),
		ENUM_EMPTY_LIST("没有可下载的声音");

		/**
		 * The text shown to the user, not the constant's name().
		 */
		private final String name;

		InsertResult(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
