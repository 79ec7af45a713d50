/*
 * Stand-in for the Facebook Audience Network SDK's ad listener, which is not served here: the
 * members the library calls, nothing more.
 */
package com.facebook.ads;

public interface AdListener {
	// the loaded ad was clicked
	void onAdClicked();

	void onAdLoaded();

	void onError(AdError error);
}
