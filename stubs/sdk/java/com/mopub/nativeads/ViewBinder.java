// Stand-in for the MoPub SDK's view binder (com.mopub.nativeads.ViewBinder): which layout a native
// ad inflates and which of its views show the ad's title, text, call to action and images.
package com.mopub.nativeads;

public final class ViewBinder {

	final int mLayoutId;
	final int mMainImageId;
	final int mIconImageId;
	final int mTitleId;
	final int mTextId;
	final int mCallToActionId;
	final int mPrivacyInformationIconImageId;

	private ViewBinder(Builder builder) {
		mLayoutId = builder.mLayoutId;
		mMainImageId = builder.mMainImageId;
		mIconImageId = builder.mIconImageId;
		mTitleId = builder.mTitleId;
		mTextId = builder.mTextId;
		mCallToActionId = builder.mCallToActionId;
		mPrivacyInformationIconImageId = builder.mPrivacyInformationIconImageId;
	}

	/**
	 * This builder offers no extras for further views, unlike the SDK's, which has addExtra and
	 * addExtras.
	 */
	public static final class Builder {
		private final int mLayoutId;
		private int mMainImageId;
		private int mIconImageId;
		private int mTitleId;
		private int mTextId;
		private int mCallToActionId;
		private int mPrivacyInformationIconImageId;

		public Builder(int layoutId) {
			mLayoutId = layoutId;
		}

		public Builder mainImageId(int id) {
			mMainImageId = id;
			return this;
		}

		public Builder iconImageId(int id) {
			mIconImageId = id;
			return this;
		}

		public Builder titleId(int id) {
			mTitleId = id;
			return this;
		}

		public Builder textId(int id) {
			mTextId = id;
			return this;
		}

		public Builder callToActionId(int id) {
			mCallToActionId = id;
			return this;
		}

		public Builder privacyInformationIconImageId(int id) {
			mPrivacyInformationIconImageId = id;
			return this;
		}

		public ViewBinder build() {
			return new ViewBinder(this);
		}
	}
}
