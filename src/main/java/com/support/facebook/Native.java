/*
 * Keeps a cache of Facebook native ads for one configured slot and hands them out, or loads a
 * single ad on demand when the slot is real-time. initLoad stores the slot settings and, for
 * cached slots on the first call, issues requests. Each request sits in pendingAds until
 * onAdFinished moves a successful one into readyAds. nextAd takes the oldest ready ad and requests
 * a replacement right away, while getReadyCount and refresh restart preloading once both
 * collections are empty. loadRealTime skips the cache and reports exactly one outcome to its
 * listener, racing the load against a timeout.
 */
package com.support.facebook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.common.SdkEnv;
import com.android.common.SdkLog;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.support.google.SdkConfig;
import com.support.google.ads.AdItem;
import com.support.google.ads.AdLog;
import com.support.google.ads.AdLoader;
import com.support.google.ads.view.NativeAdView;

import java.util.ArrayList;
import java.util.HashMap;

public class Native implements AdLoader {

	// Shared between the load callbacks and the timeout so only the first outcome is reported
	private final class LoadState {
		boolean done;
	}

	String slotId;
	String slotName;
	SdkConfig.NativeConfig.NativeSlot slotConfig;
	Context context;

	/**
	 * Loaded ads in arrival order; nextAd consumes from the front.
	 */
	final ArrayList<AdItem> readyAds = new ArrayList<AdItem>();
	/**
	 * Used as a set of in-flight requests; the Boolean value is never read here.
	 */
	final HashMap<AdItem, Boolean> pendingAds = new HashMap<AdItem, Boolean>();

	@Override
	public void initLoad(Context context, String key, String slotId, SdkConfig.NativeConfig.NativeSlot cfg, boolean first) {
		this.slotId = slotId;
		slotName = key;
		slotConfig = cfg;
		this.context = context;

		AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");

		// Real-time slots never preload; cached slots preload only when first is true.
		if (!cfg.realTime) {
			if (first) {
				preload("create");
			} else {
				SdkLog.log("Native#fb cache false");
			}
		} else {
			SdkLog.log("Native#fb real time");
		}

	}

	private void preload(String reason) {
		SdkLog.log("Native#fb start " + slotName + " - " + reason);
		AdLog.log("AD_Native - ", AdLog.join("load-start", slotName, slotId), reason
				+ " - ");
		// request enough ads to fill the cache up to the configured count
		int readyCnt = readyAds.size();
		// With count 3 and one ready ad, two requests go out; when ready already meets count the
		// difference is zero or negative and the loop does nothing.
		int pendingCnt = slotConfig.count - readyCnt;
		for (int i = 0; i < pendingCnt; ++i) {
			requestOne();
		}
	}

	private void requestOne() {
		NativeAd ad = new NativeAd(context, slotConfig.id);
		FacebookAd fbAd = new FacebookAd(slotId, slotName, slotConfig, ad, this);
		ad.loadAd(NativeAd.MediaCacheFlag.ALL);
		pendingAds.put(fbAd, true);
	}

	public void onAdFinished(FacebookAd fbAd, int result) {
		pendingAds.remove(fbAd);
		// Result 0 means success; any other result only removes the request from pendingAds.
		if (result == 0) {
			readyAds.add(fbAd);
		}
	}

	@Override
	public AdItem nextAd() {
		// readyAds must not be empty, since remove(0) throws IndexOutOfBoundsException; hasAd
		// tells callers whether an ad is available.
		AdItem ret = readyAds.remove(0);
		requestOne();
		return ret;
	}

	@Override
	public int getReadyCount() {
		int readyCnt = readyAds.size();
		// Preloading restarts only when nothing is ready and nothing is in flight, so repeated
		// calls during a load send no duplicate requests.
		if (readyCnt == 0) {
			if (pendingAds.size() == 0) {
				preload("size");
			}
		}
		return readyCnt;
	}

	@Override
	public boolean hasAd() {
		return readyAds.size() > 0;
	}

	@Override
	public void refresh() {
		getReadyCount();
	}

	@Override
	public void loadRealTime(final int layoutId, final View old, final AdItem.Listener listener) {
		SdkLog.log("Native#facebook start load");
		AdLog.log("AD_Native - ", AdLog.join("load-start", slotName, slotId, "realtime"), " - ");
		// One flag is shared by success, error and timeout; whichever runs first sets it, and the
		// others return without calling the listener again.
		final LoadState state = new LoadState();
		final NativeAd ad = new NativeAd(SdkEnv.context(), slotConfig.id);
		ad.adListener = new AdListener() {

			@Override
			public void onAdClicked() {
			}

			@Override
			public void onAdLoaded() {
				AdLog.log("AD_Native - ", AdLog.join("load-success", slotName, slotId, "realtime"),
						("valid? " + !state.done) + " - ");
				if (!state.done) {
					state.done = true;
					SdkLog.log("Native#fb ok");
					FacebookAd fbAd = new FacebookAd(slotId, slotName, slotConfig, ad);
					ad.clickListener = fbAd;
					View view = old;
					// A reused view is released and rebound in place, so old must be a
					// NativeAdView or the cast fails.
					if (old != null) {
						releaseView(old);
						((NativeAdView) old).bind(fbAd, true, null);
					} else {
						view = NativeAdView.create(SdkEnv.context(), layoutId, true, fbAd, null);
					}
					listener.onNativeAdLoadSuccess(view);
				}
			}

			@Override
			public void onError(AdError error) {
				SdkLog.log("Native#fb error: " + error.errorMessage);
				AdLog.log("AD_Native - ", AdLog.join("load-fails", slotName, slotId, "realtime"), error.errorCode
						+ " - ");
				if (!state.done) {
					state.done = true;
					listener.onNativeAdLoadFails();
				}
			}
		};

		ad.loadAd(NativeAd.MediaCacheFlag.ALL);

		// timeoutMs is the slot's timeout in seconds times 1000, so a slot without that setting
		// gives up after 10000 ms.
		SdkEnv.postDelay(new Runnable() {

			@Override
			public void run() {
				if (!state.done) {
					SdkLog.log("Native#fb timeout");
					state.done = true;
					listener.onNativeAdLoadFails();
				}
			}
		}, slotConfig.timeoutMs);
	}

	@Override
	public View createView(int layout, boolean button, AdItem ad, final AdItem.ViewStyle style) {
		return NativeAdView.create(SdkEnv.env().context, layout, button, ad, style);
	}

	public View createViewInGroup(int layout, ViewGroup parent, boolean button, AdItem ad, final AdItem.ViewStyle style) {
		return NativeAdView.createInGroup(SdkEnv.env().context, parent, layout, button, ad, style);
	}

	@Override
	public void releaseView(View ad) {
		// Views of other types are ignored.
		if (ad instanceof NativeAdView) {
			((NativeAdView) ad).release();
		}
	}

}
