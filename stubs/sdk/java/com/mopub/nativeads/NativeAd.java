// Stand-in for the MoPub SDK's native ad (com.mopub.nativeads.NativeAd): the ad's data, made from
// its ad unit id, and the listener told of its impression and clicks.
package com.mopub.nativeads;

import android.graphics.Bitmap;
import android.view.View;

public class NativeAd {

	public interface MoPubNativeEventListener {
		void onImpression(View view);
		void onClick(View view);
	}

	final MoPubStaticNativeAdRenderer mRenderer;
	final String mTitle;
	final String mText;
	final String mCallToAction;
	final Bitmap mImage;
	final Bitmap mPrivacyIcon;
	private MoPubNativeEventListener mListener;
	private boolean mImpressed;

	NativeAd(String adUnitId, MoPubStaticNativeAdRenderer renderer) {
		mRenderer = renderer;
		mTitle = "Ad " + adUnitId;
		mText = "A native ad for unit " + adUnitId;
		mCallToAction = "Learn More";
		mImage = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		mImage.eraseColor(0xFF000000 | (adUnitId.hashCode() & 0x7F7F7F));
		mPrivacyIcon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		mPrivacyIcon.eraseColor(0xFF808080);
	}

	public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
		mListener = listener;
	}

	// The impression counts once, when the ad view first reaches a window; every tap is a click.
	void prepare(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClick(v);
				}
			}
		});
		// Unlike the MoPub SDK, which waits for half the view to show for a second.
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				if (mListener != null && !mImpressed) {
					mImpressed = true;
					mListener.onImpression(v);
				}
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
			}
		});
	}
}
