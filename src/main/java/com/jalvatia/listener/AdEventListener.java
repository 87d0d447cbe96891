package com.jalvatia.listener;

import com.jalvatia.config2.AdResponse;
import com.jalvatia.exception.PBException;

/**
 * Receives a parsed ad reply (an AdConfig) or the error that replaced it.
 */
public interface AdEventListener {

	/**
	 * JalvaTia.request passes an AdConfig here.
	 */
	void onResult(AdResponse result);

	void onError(PBException exception);
}
