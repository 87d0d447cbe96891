package com.jalvatia.exception;

/**
 * Error reported by the SDK. The code tells the cause: -300 transport failure, -400 AdMob missing
 * or failed, -500 empty reply, -600 no ad ("ad close"), -700 platform too old, -800 close-button
 * drawable missing; other values are error codes sent by the ad server.
 */
public class PBException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public PBException(int errorCode) {
		// The message carries only the code. getErrorCode gives it as a number.
		super("JalvaTia error " + errorCode);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
