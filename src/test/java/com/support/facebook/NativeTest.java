/*
 * Tests the Native loader under Robolectric, where the stub NativeAd answers each load as a queued
 * main-looper task, so loads finish only when the looper idles. Each test loads SdkConfig from the
 * app's assets, takes the first slot of the "main" placement and changes its id or realTime before
 * or between loads; the tests expect the loader to read those fields when it loads. An empty id
 * makes the stub answer an error, and any other id gives an ad titled "Ad " plus the id.
 */
package com.support.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.common.SdkEnv;
import com.support.google.R;
import com.support.google.SdkConfig;
import com.support.google.ads.AdItem;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {
	private Application app;
	private SdkConfig.NativeConfig.NativeSlot slot;
	/**
	 * JUnit makes a new instance per test, so each test starts with a fresh loader and fresh
	 * counters.
	 */
	private final Native loader = new Native();
	private final ArrayList<View> loaded = new ArrayList<View>();
	private int fails;
	private final AdItem.Listener listener = new AdItem.Listener() {
		@Override
		public void onNativeAdLoadSuccess(View view) {
			loaded.add(view);
		}

		@Override
		public void onNativeAdLoadFails() {
			fails++;
		}
	};

	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		SdkEnv.init(app);
		SdkConfig config = new SdkConfig();
		config.load(app);
		slot = config.nativePlacements.get("main").slots.get(0);
	}

	private void start() {
		loader.initLoad(app, "main", slot.slotId, slot, true);
	}

	private static void idle() {
		// Runs the queued main-looper tasks, where the stub delivers load results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void cacheFillsToCountAndNextAdRequestsAReplacement() {
		start();
		// Nothing is ready yet because the stub answers only when the looper runs.
		assertFalse(loader.hasAd());
		idle();
		// Matches the slot's count of 2 from the config asset.
		assertEquals(2, loader.getReadyCount());
		assertTrue(loader.hasAd());

		AdItem ad = loader.nextAd();
		assertEquals("Ad na_placement", ad.getTitle());
		assertEquals(1, loader.getReadyCount());
		idle();
		// Taking one ad drops the count to 1; the replacement load brings it back to 2 once the
		// looper idles.
		assertEquals(2, loader.getReadyCount());
	}

	@Test
	public void anErrorLeavesNothingReadyAndRefreshLoadsAgain() {
		// An empty placement id makes the stub answer an error.
		slot.id = "";
		start();
		idle();
		assertFalse(loader.hasAd());

		slot.id = "na_placement";
		// The refresh runs with the id restored, so both ads load.
		loader.refresh();
		idle();
		assertEquals(2, loader.getReadyCount());
	}

	@Test
	public void realTimeSlotIsNotPreloaded() {
		slot.realTime = true;
		start();
		idle();
		// A real-time slot loads nothing into the cache on start.
		assertFalse(loader.hasAd());
	}

	@Test
	public void realTimeLoadGivesABoundViewThenRebindsTheOldOneAndIgnoresTheTimeout() {
		slot.realTime = true;
		start();
		loader.loadRealTime(R.layout.native_ad, null, listener);
		idle();
		View view = loaded.get(0);
		assertEquals("Ad na_placement", text(view, R.id.ad_title));

		slot.id = "other_placement";
		// Passing the earlier view asks the loader to rebind it, so the same view comes back with
		// the new ad's texts.
		loader.loadRealTime(R.layout.native_ad, view, listener);
		idle();
		assertSame(view, loaded.get(1));
		assertEquals("Ad other_placement", text(view, R.id.ad_title));

		// Advancing the clock by the slot's timeout checks that no late failure or extra success
		// follows the load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slot.timeoutMs));
		assertEquals(2, loaded.size());
		assertEquals(0, fails);
	}

	@Test
	public void realTimeErrorReportsFailureOnce() {
		slot.realTime = true;
		slot.id = "";
		start();
		loader.loadRealTime(R.layout.native_ad, null, listener);
		// The stub's error and the timeout both come due here, yet exactly one failure is
		// expected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slot.timeoutMs));
		assertEquals(1, fails);
		assertTrue(loaded.isEmpty());
	}

	@Test
	public void viewsShowTheAdAndReleaseClearsThem() {
		start();
		idle();
		AdItem ad = loader.nextAd();
		final ArrayList<View> styled = new ArrayList<View>();
		AdItem.ViewStyle style = new AdItem.ViewStyle() {
			@Override
			public void apply(View view) {
				styled.add(view);
			}
		};

		View view = loader.createView(R.layout.native_ad, false, ad, style);
		assertEquals("An ad for placement na_placement", text(view, R.id.ad_body));
		// Without a button the action view is hidden.
		assertEquals(View.GONE, view.findViewById(R.id.ad_action).getVisibility());
		assertSame(view, styled.get(0));

		LinearLayout parent = new LinearLayout(app);
		View inGroup = loader.createViewInGroup(R.layout.native_ad, parent, true, ad, null);
		assertSame(parent, inGroup.getParent());
		// "Install" is the stub's call to action.
		assertEquals("Install", text(inGroup, R.id.ad_action));

		loader.releaseView(inGroup);
		// Releasing the view clears its title text.
		assertEquals("", text(inGroup, R.id.ad_title));
	}
}
