/*
 * Stand-in for the Facebook Audience Network SDK's ad error, which is not served here: the
 * members the library calls, nothing more.
 */
package com.facebook.ads;

public class c {
	// the error's code
	public final int h;
	// the error's message
	public final String i;

	public c(int code, String message) {
		h = code;
		i = message;
	}
}
