/*
 * Stand-in for the Facebook Audience Network SDK's ad listener, which is not served here: the
 * members the library calls, nothing more.
 */
package com.facebook.ads;

public interface d {
	void d_();

	// the ad loaded
	void b_();

	// the ad failed to load
	void a(c error);
}
