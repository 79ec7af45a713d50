/*
 * Stand-in for the Facebook Audience Network SDK's ad error, which is not served here: the
 * members the library calls, nothing more.
 */
package com.facebook.ads;

public class AdError {
	public final int errorCode;
	public final String errorMessage;

	public AdError(int code, String message) {
		errorCode = code;
		errorMessage = message;
	}
}
