package com.support.google.ads;

import android.content.Context;
import android.view.View;

import com.support.google.SdkConfig;

/**
 * Loads ads for one configured slot, either into a cache or one at a time in real time.
 */
public interface AdLoader {
	void initLoad(Context context, String key, String slotId, SdkConfig.NativeConfig.NativeSlot cfg, boolean first);

	AdItem nextAd();

	int getReadyCount();

	boolean hasAd();

	void refresh();

	/**
	 * When old is not null, it is bound again rather than a new view being built; the listener
	 * hears success or failure.
	 */
	void loadRealTime(int layoutId, View old, AdItem.Listener listener);

	/**
	 * When button is false, the call-to-action view is hidden.
	 */
	View createView(int layout, boolean button, AdItem ad, AdItem.ViewStyle style);

	void releaseView(View ad);
}
