package com.support.facebook;

import com.android.common.SdkLog;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.support.google.SdkConfig;
import com.support.google.ads.AdItem;
import com.support.google.ads.AdLog;

/**
 * One Facebook native ad. Given the Native loader, it listens to the ad's load and reports the
 * outcome to the loader: 0 when loaded, the error code when it fails.
 */
public class FacebookAd implements AdItem, AdListener {
	final String slotId;
	final String slotName;
	final NativeAd ad;
	private final Native loader;

	// wraps an ad that is already loaded
	public FacebookAd(String slotId, String slotName, SdkConfig.NativeConfig.NativeSlot slotConfig, NativeAd ad) {
		// Without a loader the ad's load listener is not taken, and the two load callbacks here
		// must never fire, since they call the loader.
		this(slotId, slotName, slotConfig, ad, null);
	}

	public FacebookAd(String slotId, String slotName, SdkConfig.NativeConfig.NativeSlot slotConfig, NativeAd ad, Native loader) {
		this.slotId = slotId;
		this.slotName = slotName;
		this.ad = ad;
		this.loader = loader;
		// Only a loader-owned wrapper takes over the ad's load listener.
		if (loader != null) {
			ad.adListener = this;
		}
	}

	@Override
	public void onAdClicked() {
	}

	@Override
	public void onAdLoaded() {
		AdLog.log("AD_Native - ", AdLog.join("load-success", slotName, slotId), " - ");
		// 0 is the success code the loader is given.
		loader.onAdFinished(this, 0);
	}

	@Override
	public void onError(AdError error) {
		SdkLog.log("Native#fb error: " + error.errorMessage);
		// The code goes into the detail, e.g. "AD_Native - load-fails:name:id 1001 - ".
		AdLog.log("AD_Native - ", AdLog.join("load-fails", slotName, slotId), error.errorCode + " - ");
		loader.onAdFinished(this, error.errorCode);
	}

	@Override
	public String getTitle() {
		return ad.getAdTitle();
	}

	@Override
	public String getBody() {
		return ad.getAdBody();
	}

	@Override
	public String getCallToAction() {
		return ad.getAdCallToAction();
	}
}
