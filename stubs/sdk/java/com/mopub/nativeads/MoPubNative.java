// Stand-in for the MoPub SDK's native ad loader (com.mopub.nativeads.MoPubNative): a request
// answers with an ad for the ad unit, or fails when the device has no network.
package com.mopub.nativeads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class MoPubNative {

	public interface MoPubNativeNetworkListener {
		void onNativeLoad(NativeAd nativeAd);
		void onNativeFail(NativeErrorCode errorCode);
	}

	private final Context mContext;
	private final String mAdUnitId;
	private final MoPubNativeNetworkListener mListener;
	private MoPubStaticNativeAdRenderer mRenderer;

	public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
		mContext = context;
		mAdUnitId = adUnitId;
		mListener = listener;
	}

	public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
		mRenderer = renderer;
	}

	public void makeRequest() {
		// Answers come later on the main looper, as the SDK's network answers do.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				NetworkInfo info = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if (info == null || !info.isConnected()) {
					mListener.onNativeFail(NativeErrorCode.CONNECTION_ERROR);
				} else {
					mListener.onNativeLoad(new NativeAd(mAdUnitId, mRenderer));
				}
			}
		});
	}
}
