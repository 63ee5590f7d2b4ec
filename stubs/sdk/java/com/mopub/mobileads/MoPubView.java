// Stand-in for the MoPub SDK's banner view (com.mopub.mobileads.MoPubView): a load shows a plain
// banner made from the ad unit id, or fails when the device has no network.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MoPubView extends FrameLayout {

	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);
		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
		void onBannerClicked(MoPubView banner);
		void onBannerExpanded(MoPubView banner);
		void onBannerCollapsed(MoPubView banner);
	}

	private String mAdUnitId;
	private BannerAdListener mBannerAdListener;

	public MoPubView(Context context) {
		super(context);
	}

	// Layouts inflate the banner.
	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setBannerAdListener(BannerAdListener listener) {
		mBannerAdListener = listener;
	}

	public void loadAd() {
		// Answers come later on the main looper, as the SDK's network answers do.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// With no listener set, nothing is shown, unlike the SDK, which loads the banner
				// regardless.
				if (mBannerAdListener == null) {
					return;
				}
				NetworkInfo info = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if (info == null || !info.isConnected()) {
					mBannerAdListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_CONNECTION);
					return;
				}
				TextView banner = new TextView(getContext());
				banner.setText("Ad: " + mAdUnitId);
				banner.setGravity(Gravity.CENTER);
				banner.setTextColor(Color.WHITE);
				banner.setBackgroundColor(0xFF000000 | (String.valueOf(mAdUnitId).hashCode() & 0x7F7F7F));
				banner.setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
				// A tap only tells the listener, and nothing opens, unlike a banner click in the
				// SDK.
				banner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mBannerAdListener.onBannerClicked(MoPubView.this);
					}
				});
				removeAllViews();
				addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				mBannerAdListener.onBannerLoaded(MoPubView.this);
			}
		});
	}

	public void destroy() {
		mBannerAdListener = null;
		removeAllViews();
	}
}
