/*
 * Writes debug messages with android.util.Log under the single tag "Sdk".
 */
package com.android.common;

import android.util.Log;

public final class SdkLog {
	private static final String TAG = "Sdk";

	public static void log(String message) {
		Log.d(TAG, message);
	}
}
