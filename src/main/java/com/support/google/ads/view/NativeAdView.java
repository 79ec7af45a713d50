/*
 * Fills a native ad layout from an AdItem: create inflates the layout into a new frame and binds
 * it, createInGroup also adds it to a parent, and release clears the texts. The layout must hold
 * ad_title, ad_body and ad_action as TextViews, or the lookups and casts in showTexts fail.
 */
package com.support.google.ads.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.support.google.R;
import com.support.google.ads.AdItem;

/**
 * Shows one native ad in a layout holding the views ad_title, ad_body and ad_action.
 */
public class NativeAdView extends FrameLayout {
	private AdItem ad;

	public NativeAdView(Context context) {
		super(context);
	}

	public static NativeAdView create(Context context, int layout, boolean button, AdItem ad, AdItem.ViewStyle style) {
		NativeAdView view = new NativeAdView(context);
		// Attaching the inflated layout to this frame lets bind find the text views right after.
		LayoutInflater.from(context).inflate(layout, view, true);
		view.bind(ad, button, style);
		return view;
	}

	public static NativeAdView createInGroup(Context context, ViewGroup parent, int layout, boolean button, AdItem ad,
			AdItem.ViewStyle style) {
		NativeAdView view = create(context, layout, button, ad, style);
		parent.addView(view);
		return view;
	}

	public void bind(AdItem ad, boolean button, AdItem.ViewStyle style) {
		this.ad = ad;
		showTexts(ad.getTitle(), ad.getBody(), ad.getCallToAction());
		// With no button the action view is GONE and takes no space, though its text is still set.
		findViewById(R.id.ad_action).setVisibility(button ? VISIBLE : GONE);
		// Applied last, so the style sees the filled texts and the action's visibility.
		if (style != null) {
			style.apply(this);
		}
	}

	public void release() {
		ad = null;
		// Null text shows as an empty string in a TextView.
		showTexts(null, null, null);
	}

	private void showTexts(String title, String body, String action) {
		((TextView) findViewById(R.id.ad_title)).setText(title);
		((TextView) findViewById(R.id.ad_body)).setText(body);
		((TextView) findViewById(R.id.ad_action)).setText(action);
	}
}
