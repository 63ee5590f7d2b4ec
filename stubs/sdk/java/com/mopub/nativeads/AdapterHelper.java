// Stand-in for the MoPub SDK's adapter helper (com.mopub.nativeads.AdapterHelper): gives the view
// of a loaded native ad, inflated and filled by its renderer.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class AdapterHelper {

	private final Context mContext;

	// Start and interval place ads among list rows; callers here place the view themselves.
	public AdapterHelper(Context context, int start, int interval) {
		mContext = context;
	}

	public View getAdView(View convertView, ViewGroup parent, NativeAd nativeAd) {
		View view = convertView != null ? convertView : nativeAd.mRenderer.createAdView(mContext, parent);
		nativeAd.mRenderer.renderAdView(view, nativeAd);
		nativeAd.prepare(view);
		return view;
	}
}
