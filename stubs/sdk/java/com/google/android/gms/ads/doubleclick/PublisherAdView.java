// Stand-in for Google Ad Manager's banner view (com.google.android.gms.ads.doubleclick.PublisherAdView):
// a load shows a plain ad of the first size, made from the ad unit id, or fails when the device
// has no network.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {

	// The code the failure callback gets when there is no network.
	private static final int ERROR_CODE_NETWORK_ERROR = 2;

	private AdSize[] mAdSizes;
	private String mAdUnitId;
	private AdListener mAdListener;

	public PublisherAdView(Context context) {
		super(context);
	}

	public void setAdSizes(AdSize... adSizes) {
		mAdSizes = adSizes;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	/**
	 * The request is ignored; unlike the SDK, which throws when the ad size or ad unit id is
	 * unset, nothing is checked before posting.
	 */
	public void loadAd(PublisherAdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// With no listener set, nothing is shown, unlike the SDK, which loads the ad
				// either way.
				if (mAdListener == null) {
					return;
				}
				NetworkInfo info = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if (info == null || !info.isConnected()) {
					mAdListener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
					return;
				}
				float density = getResources().getDisplayMetrics().density;
				TextView ad = new TextView(getContext());
				ad.setText("Ad: " + mAdUnitId);
				ad.setGravity(Gravity.CENTER);
				ad.setTextColor(Color.WHITE);
				ad.setBackgroundColor(0xFF000000 | (String.valueOf(mAdUnitId).hashCode() & 0x7F7F7F));
				ad.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mAdListener.onAdOpened();
					}
				});
				removeAllViews();
				addView(ad, new LayoutParams((int) (mAdSizes[0].getWidth() * density), (int) (mAdSizes[0].getHeight() * density), Gravity.CENTER_HORIZONTAL));
				mAdListener.onAdLoaded();
			}
		});
	}

	public void destroy() {
		mAdListener = null;
		removeAllViews();
	}
}
