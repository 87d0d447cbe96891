package com.jalvatia.config2;

/**
 * A parsed reply of the ad server, handed to AdEventListener.onResult.
 */
public abstract class AdResponse {

	/**
	 * Fills this object from the reply body.
	 */
	public abstract void parse(String body);
}
