package com.jalvatia.listener;

/**
 * Told when a fetched configuration (remote config or app info) has been applied.
 */
public interface ConfigListener {

	/**
	 * Has no arguments. The applied values are read from JalvaTia afterwards, as requestInfo reads
	 * appInfo.
	 */
	void onComplete();
}
