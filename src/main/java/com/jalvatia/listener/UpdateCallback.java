/*
 * JalvaTia.requestInfo posts onDataGenerated, with its AppInfo, on the main thread.
 */
package com.jalvatia.listener;

import com.jalvatia.AppInfo;
import com.jalvatia.exception.PBException;

/**
 * Result of JalvaTia.requestInfo.
 */
public interface UpdateCallback {

	void onFailed(PBException exception);

	void onDataGenerated(AppInfo appInfo);
}
