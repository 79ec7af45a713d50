/*
 * Runs the app's steps in order: init SdkEnv, load the shared config, preload the first "main"
 * slot, idle the main looper so the stub answers, show the next ad in a view with a button, then
 * ask for one real-time load. The real-time listener prints only when the looper idles again at
 * the end.
 */
package com.support.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.common.SdkEnv;
import com.support.facebook.Native;
import com.support.google.ads.AdItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: plays the app's part under Robolectric and prints what the app sees.
 * Run it with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		SdkEnv.init(app);
		// Uses the shared instance, where the tests build their own SdkConfig.
		SdkConfig config = SdkConfig.getInstance();
		config.load(app);
		System.out.println("group: " + config.currentGroup.name + ", app id " + config.appId);

		SdkConfig.NativeConfig.NativeSlot slot = config.nativePlacements.get("main").slots.get(0);
		System.out.println("slot: main/" + slot.key + " placement " + slot.id + ", count " + slot.count);
		Native ads = new Native();
		ads.initLoad(app, "main", slot.slotId, slot, true);
		// Without this idle the ready count printed below would be 0, since the stub answers loads
		// on the looper.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("ready: " + ads.getReadyCount());

		// Passing a null style skips styling.
		View view = ads.createView(R.layout.native_ad, true, ads.nextAd(), null);
		System.out.println("shown: " + text(view, R.id.ad_title) + " / " + text(view, R.id.ad_body));

		ads.loadRealTime(R.layout.native_ad, null, new AdItem.Listener() {
			@Override
			public void onNativeAdLoadSuccess(View view) {
				System.out.println("real time: loaded " + text(view, R.id.ad_title));
			}

			@Override
			public void onNativeAdLoadFails() {
				System.out.println("real time: failed");
			}
		});
		// Delivers the real-time result, so one of the listener's two lines prints here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
