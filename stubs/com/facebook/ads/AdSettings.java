/*
 * Stand-in for the Facebook Audience Network SDK's ad settings, which are not served here: the
 * members the library calls, nothing more.
 */
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {
	private static final Set<String> testDevices = new HashSet<String>();

	public static void addTestDevice(String deviceHash) {
		testDevices.add(deviceHash);
	}
}
