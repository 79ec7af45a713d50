/*
 * Stand-in for the Facebook Audience Network SDK's native ad, which is not served here: no ad
 * service is asked. A load answers later on the main thread: an empty placement id answers an
 * error, any other id a loaded ad whose texts are made from that id.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAd {
	// what a load fetches
	public enum MediaCacheFlag {
		ALL
	}

	private static final int NO_FILL = 1001;

	private final String placementId;
	private String title;
	private String body;
	private String callToAction;

	// told of the load's outcome
	public AdListener adListener;
	// told of clicks on the loaded ad
	public AdListener clickListener;

	public NativeAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	/**
	 * The flag is ignored and no network is asked, unlike the SDK's load.
	 */
	public void loadAd(MediaCacheFlag what) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (placementId == null || placementId.isEmpty()) {
					adListener.onError(new AdError(NO_FILL, "No fill"));
				} else {
					title = "Ad " + placementId;
					body = "An ad for placement " + placementId;
					callToAction = "Install";
					adListener.onAdLoaded();
				}
			}
		});
	}

	public String getAdTitle() {
		return title;
	}

	public String getAdBody() {
		return body;
	}

	public String getAdCallToAction() {
		return callToAction;
	}
}
