/*
 * Stand-in for the QQ connect SDK's error (com.tencent.tauth), a closed share SDK.
 */
package com.tencent.tauth;

public class UiError {
	public int errorCode;
	public String errorMessage;

	public UiError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
