package com.jalvatia.listener;

import com.jalvatia.exception.PBException;

/**
 * Receives the raw reply body of a request, or the error that replaced it.
 */
public interface ResponseListener {

	/**
	 * The body as received, before any parsing.
	 */
	void onReturn(String result);

	void onReturnError(PBException exception);
}
