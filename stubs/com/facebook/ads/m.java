/*
 * Stand-in for the Facebook Audience Network SDK's native ad, which is not served here: no ad
 * service is asked. A load answers later on the main thread: an empty placement id answers an
 * error, any other id a loaded ad whose texts are made from that id.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class m {
	// what a load fetches; e is everything
	public enum b {
		e
	}

	private static final int NO_FILL = 1001;

	private final String placementId;
	private String title;
	private String body;
	private String callToAction;

	// told of the load's outcome
	public d a_3;
	public d b_3;

	public m(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void a(b what) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (placementId == null || placementId.isEmpty()) {
					a_3.a(new c(NO_FILL, "No fill"));
				} else {
					title = "Ad " + placementId;
					body = "An ad for placement " + placementId;
					callToAction = "Install";
					a_3.b_();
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
