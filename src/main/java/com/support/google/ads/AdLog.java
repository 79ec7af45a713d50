/*
 * Info-level ad logging under the tag "AdLog"; join glues parts with colons, e.g.
 * "load-success:name:id".
 */
package com.support.google.ads;

import android.util.Log;

public final class AdLog {
	private static final String TAG = "AdLog";

	public static void log(String type, String action, String detail) {
		Log.i(TAG, type + action + " " + detail);
	}

	public static String join(String... parts) {
		return String.join(":", parts);
	}
}
