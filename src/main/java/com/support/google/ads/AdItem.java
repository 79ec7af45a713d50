package com.support.google.ads;

import android.view.View;

/**
 * One loaded ad, with the texts a native ad view shows.
 */
public interface AdItem {
	/**
	 * Outcome of AdLoader.loadRealTime.
	 */
	interface Listener {
		/**
		 * The view the ad was bound to.
		 */
		void onNativeAdLoadSuccess(View view);

		void onNativeAdLoadFails();
	}

	// applied to a native ad view once the ad is bound to it
	interface ViewStyle {
		void apply(View view);
	}

	String getTitle();

	String getBody();

	String getCallToAction();
}
