package com.android.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's file cache, in its private files folder or, when asked, its external one, and the
 * reader of its bundled assets.
 */
public final class SdkCache {
	/**
	 * The one shared instance; the class keeps no other state.
	 */
	private static final SdkCache instance = new SdkCache();

	public static SdkCache cache() {
		return instance;
	}

	// the whole stream as UTF-8 text, or null when it can't be read
	public static String readText(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Reads until read gives -1, the end of the stream.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// The stream passed in is always closed here, even after a read failure, so
				// callers must not use it again; close errors are dropped.
				in.close();
			} catch (IOException e) {
			}
		}
	}

	private File file(String name, boolean external) {
		// SdkEnv.init must have run first, else this throws NullPointerException.
		Context context = SdkEnv.context();
		return new File(external ? context.getExternalFilesDir(null) : context.getFilesDir(), name);
	}

	public boolean has(String name, boolean external) {
		return file(name, external).exists();
	}

	public void cache(String name, byte[] data, boolean external) {
		// Replaces any file of that name; a failed write is only printed, so callers cannot tell
		// it failed.
		try (FileOutputStream out = new FileOutputStream(file(name, external))) {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// the cached file's text, or the bundled asset's when asset is true; null when it can't be read
	public String readText(String name, boolean asset, boolean external) {
		try {
			InputStream in = asset ? SdkEnv.context().getAssets().open(name)
				: new FileInputStream(file(name, external));
			// readText(InputStream) closes the stream, so it is not closed here.
			return readText(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// the text as it is stored
	public String readSecureText(String name, boolean asset, boolean external) {
		return readText(name, asset, external);
	}
}
