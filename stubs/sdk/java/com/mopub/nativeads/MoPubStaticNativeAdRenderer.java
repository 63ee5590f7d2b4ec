// Stand-in for the MoPub SDK's static native ad renderer (com.mopub.nativeads.MoPubStaticNativeAdRenderer):
// inflates the binder's layout and fills its views from the ad.
package com.mopub.nativeads;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class MoPubStaticNativeAdRenderer {

	private final ViewBinder mViewBinder;

	public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
		mViewBinder = viewBinder;
	}

	View createAdView(Context context, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(mViewBinder.mLayoutId, parent, false);
	}

	void renderAdView(View view, NativeAd ad) {
		setText(view, mViewBinder.mTitleId, ad.mTitle);
		setText(view, mViewBinder.mTextId, ad.mText);
		setText(view, mViewBinder.mCallToActionId, ad.mCallToAction);
		setImage(view, mViewBinder.mMainImageId, ad.mImage);
		// The icon shows the main image here; the MoPub SDK loads the ad's own icon image.
		setImage(view, mViewBinder.mIconImageId, ad.mImage);
		setImage(view, mViewBinder.mPrivacyInformationIconImageId, ad.mPrivacyIcon);
	}

	// Ids the binder leaves unset (0) or the layout lacks are skipped.
	private static void setText(View view, int id, String text) {
		View target = id == 0 ? null : view.findViewById(id);
		if (target instanceof TextView) {
			((TextView) target).setText(text);
		}
	}

	private static void setImage(View view, int id, Bitmap bitmap) {
		View target = id == 0 ? null : view.findViewById(id);
		if (target instanceof ImageView) {
			((ImageView) target).setImageBitmap(bitmap);
		}
	}
}
