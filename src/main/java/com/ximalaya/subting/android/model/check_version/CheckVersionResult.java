package com.ximalaya.subting.android.model.check_version;

/**
 * Answer of mobile/version. An empty version means there is no update.
 */
public class CheckVersionResult {
	public int ret;
	public String msg;
	public String version;
	public boolean forceUpdate;
	public String download;//APK地址

	public CheckVersionResult() {
	}
}
