/*
 * Keeps one app-wide environment, set by init, holding the application context, the package name
 * and the version code, and offers an MD5 hex helper, the locale's country and delayed main-thread
 * posting. The static accessors context() and getCountryCode() dereference the stored env, so init
 * must run before them.
 */
package com.android.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;

/**
 * The app's environment, started once by the app with {@link #init(Context)}.
 */
public final class SdkEnv {
	public final Context context;
	public final String packageName;
	public final int versionCode;

	private static SdkEnv env;

	private SdkEnv(Context context) {
		this.context = context;
		packageName = context.getPackageName();
		// Stays 0 when the package info lookup throws, so construction never fails on it.
		int code = 0;
		try {
			code = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		versionCode = code;
	}

	/**
	 * Each call replaces the previous environment.
	 */
	public static void init(Context context) {
		env = new SdkEnv(context.getApplicationContext());
	}

	public static SdkEnv env() {
		return env;
	}

	public static Context context() {
		return env.context;
	}

	// lower-case hex md5 of the text's UTF-8 bytes
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask makes the byte unsigned, so -1 prints "ff" rather than a sign-extended
				// value; each of MD5's 16 bytes gives two digits, 32 in all.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// Checked failures, such as a missing algorithm or encoding, surface as an unchecked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	// the country of the device's locale, e.g. "US"
	public static String getCountryCode() {
		// Takes the first locale of the configuration's list.
		return env.context.getResources().getConfiguration().getLocales().get(0).getCountry();
	}

	public static void postDelay(Runnable task, long delayMs) {
		// The task runs on the main thread once delayMs has passed.
		new Handler(Looper.getMainLooper()).postDelayed(task, delayMs);
	}
}
