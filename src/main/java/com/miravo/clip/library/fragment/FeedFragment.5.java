package com.miravo.clip.library.fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedListGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.miravo.library.utility.Network;
import com.mopub.mobileads.MoPubView;
import java.util.Map;

public class FeedFragment extends BaseWebPollingFragment implements
		General.IFadeViewCallback, IFeedModelCallback,
		IImageDownloaderCallback, INowPlayingThumbsModelPostCallback,
		IClipStreamModelCallback, IClipMaterializeModelPostCallback,
		MoPubView.BannerAdListener {

	private View mFeedFragmentView;
	private ListView mPlaylistListView;

	private View mFeaturedSectionCoverFlowView;
	private HorizontalScrollView mFeaturedCoverFlowScrollView;
	private ViewGroup mFeaturedCoverFlowHorizontalView;

	private TextView mScrollFeaturedCoverFlowRightArrow;
	private View mScrollFeaturedCoverFlowRight;

	private TextView mScrollFeaturedCoverFlowLeftArrow;
	private View mScrollFeaturedCoverFlowLeft;

	private View mPlaylistHeaderView;
	private FeedListViewAdapter mFeedListViewAdapter;
	private FeedListGridViewAdapter mFeedListGridViewAdapter;

	private boolean mThemeTiledLayout = false;
	private String mThemeBGColor = "#000000";

	private void configureFeaturedCoverFlow(LayoutInflater inflater) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		mFeaturedSectionCoverFlowView = mFeedFragmentView
				.findViewById(R.id.featured_layout_cover_flow);
		mFeaturedSectionCoverFlowView.setBackgroundDrawable(new ColorDrawable(
				Color.parseColor(mThemeBGColor)));
		mFeaturedSectionCoverFlowView.setVisibility(View.INVISIBLE);

		// configure cover flow...
		mFeaturedCoverFlowScrollView = (HorizontalScrollView) mFeaturedSectionCoverFlowView
				.findViewById(R.id.scroll);

		mFeaturedCoverFlowHorizontalView = (ViewGroup) mFeaturedSectionCoverFlowView
				.findViewById(R.id.featured);
		mFeaturedCoverFlowHorizontalView.setVisibility(View.INVISIBLE);

		mScrollFeaturedCoverFlowRight = mFeaturedSectionCoverFlowView
				.findViewById(R.id.scroll_right);
		mScrollFeaturedCoverFlowRightArrow = (TextView) mScrollFeaturedCoverFlowRight
				.findViewById(R.id.scroll_right_arrow);
		mScrollFeaturedCoverFlowRightArrow
				.setTypeface(LocalModel.getClipAppTypeface());
		mScrollFeaturedCoverFlowRightArrow.setText(getMainActivity()
				.getResources().getString(R.string.icon_chevron_left));

		mScrollFeaturedCoverFlowRightArrow.setTextSize(20);
		mScrollFeaturedCoverFlowRightArrow.setTextColor(getResources().getColor(
				R.color.color_white));
		mScrollFeaturedCoverFlowRightArrow.setAlpha(0.5f);
		mScrollFeaturedCoverFlowRightArrow.setVisibility(View.INVISIBLE);

		mScrollFeaturedCoverFlowLeft = mFeaturedSectionCoverFlowView
				.findViewById(R.id.scroll_left);
		mScrollFeaturedCoverFlowLeftArrow = (TextView) mScrollFeaturedCoverFlowLeft
				.findViewById(R.id.scroll_left_arrow);
		mScrollFeaturedCoverFlowLeftArrow
				.setTypeface(LocalModel.getClipAppTypeface());
		mScrollFeaturedCoverFlowLeftArrow.setText(getMainActivity()
				.getResources().getString(R.string.icon_chevron_right));
		mScrollFeaturedCoverFlowLeftArrow.setTextSize(20);
		mScrollFeaturedCoverFlowLeftArrow.setTextColor(getResources().getColor(
				R.color.color_white));
		mScrollFeaturedCoverFlowLeftArrow.setAlpha(0.5f);
		mScrollFeaturedCoverFlowLeftArrow.setVisibility(View.INVISIBLE);

		initializeCoverFlowState();
	}

	// Snap the cover flow to the centered item when a touch ends...
	private void initializeCoverFlowState() {

		try {
			General.Log.v();
		} catch (Exception e) {
		}

		mFeaturedCoverFlowScrollView
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View feedCellFeaturedCoverFlowView,
							MotionEvent event) {
						boolean ret = false;

						try {
							General.Log.v(String.valueOf(event.getAction()));
						} catch (Exception e) {
						}

						rescheduleAutomaticallyScrollFeaturedLeft();

						if (event.getAction() == MotionEvent.ACTION_UP
								|| event.getAction() == MotionEvent.ACTION_CANCEL) {
							int index = featureCoverFlowCurrentPosition();
							if (index >= 0) {
								featuredCoverFlowScrollTo(index);
							} // if
							ret = true;
						} // if
						return ret;
					} // onTouch
				}); // setOnTouchListener
	}

	// FeatureCoverFlow - CurrentPosition
	private int featureCoverFlowCurrentPosition() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		int ret = -1;
		int scrollX = mFeaturedCoverFlowScrollView.getScrollX();
		int center = scrollX + (mFeaturedCoverFlowScrollView.getWidth() / 2);
		int itemCount = mFeaturedCoverFlowHorizontalView.getChildCount();
		for (int index = 0; index < itemCount; index++) {
			RelativeLayout feedCellFeaturedCoverFlowView = (RelativeLayout) mFeaturedCoverFlowHorizontalView
					.getChildAt(index);
			int feedCellFeaturedCoverFlowViewScrollLeftX = feedCellFeaturedCoverFlowView
					.getLeft();
			int feedCellFeaturedCoverFlowViewScrollRightX = feedCellFeaturedCoverFlowView
					.getRight();
			if (center >= feedCellFeaturedCoverFlowViewScrollLeftX
					&& center <= feedCellFeaturedCoverFlowViewScrollRightX) {
				ret = index;
				break;
			} // if
		} // for
		return ret;
	} // featureCoverFlowCurrentPosition

	// FeatureCoverFlow - Scroll To
	private void featuredCoverFlowScrollTo(final int index) {
		try {
			General.Log.v();
		} catch (Exception e1) {
		}

		RelativeLayout feedCellFeaturedCoverFlowView = (RelativeLayout) mFeaturedCoverFlowHorizontalView
				.getChildAt(index);
		int scrollDifference = mFeaturedCoverFlowScrollView.getWidth()
				- feedCellFeaturedCoverFlowView.getWidth();
		int scrollX = feedCellFeaturedCoverFlowView.getLeft()
				- (scrollDifference / 2);

		mFeaturedCoverFlowScrollView.smoothScrollTo(scrollX, 0);

		if (index > 0) {
			mScrollFeaturedCoverFlowRightArrow.setVisibility(View.VISIBLE);
			mScrollFeaturedCoverFlowRight
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								General.Log.v();
							} catch (Exception e) {
							}
							try {
								if (view.isHapticFeedbackEnabled())
									view.performHapticFeedback(
											HapticFeedbackConstants.VIRTUAL_KEY);
							} catch (Exception e) {
								try {
									General.Log.w(e.getMessage());
								} catch (Exception e1) {
								}
							}

							rescheduleAutomaticallyScrollFeaturedLeft();

							scrollFeaturedRight();
						} // onClick
					});
		} else {
			mScrollFeaturedCoverFlowRightArrow.setVisibility(View.INVISIBLE);
			mScrollFeaturedCoverFlowRight.setOnClickListener(null);

		} // if

		if (mFeaturedCoverFlowHorizontalView.getChildCount() > (index + 1)) {
			mScrollFeaturedCoverFlowLeftArrow.setVisibility(View.VISIBLE);
			mScrollFeaturedCoverFlowLeft
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								General.Log.v();
							} catch (Exception e) {
							}
							try {
								if (view.isHapticFeedbackEnabled())
									view.performHapticFeedback(
											HapticFeedbackConstants.VIRTUAL_KEY);
							} catch (Exception e) {
								try {
									General.Log.w(e.getMessage());
								} catch (Exception e1) {
								}
							}

							rescheduleAutomaticallyScrollFeaturedLeft();

							scrollFeaturedLeft(false);
						} // onClick
					}); // setOnClickListener...
		} else {

			mScrollFeaturedCoverFlowLeftArrow.setVisibility(View.INVISIBLE);
			mScrollFeaturedCoverFlowLeft.setOnClickListener(null);

		} // if

		if (mFeaturedSectionCoverFlowView.getVisibility() == View.VISIBLE) {
			// Collect the impressions for the item that is now in the center
			// of the cover flow...

			FeedFeaturedJSONObject feedFeaturedJSONObject = (FeedFeaturedJSONObject) feedCellFeaturedCoverFlowView
					.getTag(R.id.TAG_FEATURE_JSON);
			String clipId = General.getText(feedFeaturedJSONObject, "clip-id");
			collectFeaturedImpressions(clipId, feedFeaturedJSONObject,
					(index + 1));
		} // if Featured Cover Flow is visible

	} // featuredCoverFlowScrollTo

	private void configurePlaylist(LayoutInflater inflater) {

		try {
			General.Log.v();
		} catch (Exception e) {
		}

		if (mThemeTiledLayout)
			mFeedListGridViewAdapter = new FeedListGridViewAdapter(getActivity(),
					R.id.playlist, this, mThemeBGColor);
		else
			mFeedListViewAdapter = new FeedListViewAdapter(getActivity(),
					R.id.playlist, this);

		final ImageView footer = new ImageView(getMainActivity());
		footer.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.empty_footer));
		footer.setAlpha(0);
		footer.setVisibility(View.INVISIBLE);

		mPlaylistListView = (ListView) mFeedFragmentView
				.findViewById(R.id.playlist);

		mPlaylistListView.addFooterView(footer);
		mPlaylistListView.setFooterDividersEnabled(false);

		if (isArtistFeed()) // ...artist feed
			mPlaylistListView.setDivider(new ColorDrawable(Color
					.parseColor(getMainActivity().getResources().getString(
							R.color.color_dark_gray))));
		else {
			if (mThemeTiledLayout)
				mPlaylistListView.setDivider(new ColorDrawable(Color
						.parseColor(mThemeBGColor)));
			else
				mPlaylistListView.setDivider(new ColorDrawable(Color
						.parseColor("#e7e7e7")));
		}

		mPlaylistListView.setDividerHeight(1);
		mPlaylistListView.setSmoothScrollbarEnabled(true);

		mPlaylistListView.addHeaderView(mPlaylistHeaderView, null, true);

		mPlaylistListView.getViewTreeObserver().addOnGlobalLayoutListener(
				mFeedOnGlobalLayoutListener);
		mPlaylistListView.setOnScrollListener(mFeedOnScrollListener);

		if (!mThemeTiledLayout)
			mPlaylistListView.setOnItemClickListener(mFeedOnItemClickListener);

		if (mThemeTiledLayout)
			mPlaylistListView.setAdapter(mFeedListGridViewAdapter);
		else
			mPlaylistListView.setAdapter(mFeedListViewAdapter);

		mPlaylistListView.setVisibility(View.VISIBLE);
	} // configurePlaylist

	// Open Internal Site...
	private String customURLOpenInternalSite(final String customURL) {

		try {
			General.Log.v();
		} catch (Exception e) {
		}

		String ret = null;
		try {
			Map<String, String> queryParameters = Network
					.parseAndDecodeURLArguments(customURL);
			ret = queryParameters.get("url");
			String title = queryParameters.get("title");

			String appKey;
			if (ret.contains("?")) {
				appKey = String.format("%sapp_key=%s", "&", LocalModel
						.getAppKey());
			} else {
				appKey = String.format("%sapp_key=%s", "?", LocalModel
						.getAppKey());
			} // if
			String deviceID = String.format("&device_id=%s",
					LocalModel.getDeviceId_2());
			String auth = LocalModel.getSharedPreference("authentication_token", null);
			String authToken;
			if ((auth == null) || auth.equals("guest")) {
				authToken = "";
			} else {
				authToken = String.format("&auth_token=%s", auth);
			} // if
			String apiVersion = String.format("&api_version=%s", "3.6");
			ret = String
					.format("%s%s%s%s%s", ret, appKey, deviceID, authToken, apiVersion);

			getMainActivity().openCustomURLCommandOpenSite(ret, title, false,
					false);
		} catch (Exception e) {
		} // try

		return ret;
	} // customURLOpenInternalSite

	// Open External Site...
	private String customURLOpenExternalSite(final String customURL) {

		try {
			General.Log.v();
		} catch (Exception e) {
		}

		Map<String, String> queryParameters = Network
				.parseAndDecodeURLArguments(customURL);
		String ret = queryParameters.get("url");
		String forceBrowser = queryParameters.get("browser");
		if (forceBrowser == null || !forceBrowser.toLowerCase().equals("yes")) {
			String title = queryParameters.get("title");
			getMainActivity()
					.openCustomURLCommandOpenSite(ret, title, false, true);
		} else {
			getMainActivity().openCustomURLCommandOpenSite(ret, null, true,
					false);
		} // if
		return ret;
	} // customURLOpenExternalSite

	public void feedOnItemClick(final FeedStreamJSONObject feedStreamJSONObject, View feedStreamCell,
								final int position) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		final String onClickCustomURL = General.getText(feedStreamJSONObject,
				"on-click-custom-url");

		// OPEN INTERNAL OR EXTERNAL SITE...
		final String urlCommand = Network.parseURLCommand(onClickCustomURL);
		String linkURL = null;
		if (urlCommand != null && urlCommand.contains("open-internal-site")) {

			linkURL = customURLOpenInternalSite(onClickCustomURL);
		} else if (urlCommand != null
				&& urlCommand.contains("open-external-site")) {

			linkURL = customURLOpenExternalSite(onClickCustomURL);
		} // if

		boolean onClickExternalBehavior = Boolean.valueOf(General.getText(
				feedStreamJSONObject, "on-click-external-behavior", "false"));
		if (onClickExternalBehavior) {
			getMainActivity().onClickExternalClip(feedStreamJSONObject);
			getMainActivity().eventFollowStuntLink(
					General.getText(feedStreamJSONObject, "feed-code"),
					feedStreamJSONObject,
					linkURL,
					null,
					"General Feed".toUpperCase(), String.valueOf(position));
		} // if

		boolean skipMaterialize = Boolean.valueOf(General.getText(
				feedStreamJSONObject, "skip-materialize", "false"));

		if (!skipMaterialize) {
			BusyView.Show(getMainActivity(), mBusyViewOnDismissListener);
			String clipId = General.getText(feedStreamJSONObject, "clip-id");

			boolean retrieveCachedPlaylistID = true;
			if (onClickCustomURL != null && !onClickCustomURL.isEmpty())
				retrieveCachedPlaylistID = false;

			clipMaterialize(this, retrieveCachedPlaylistID, clipId,
					String.valueOf(""), isPINStarted() ? LocalModel.getFeedStationCode()
							: getClipStreamStationCode(), onClickCustomURL,
					"General Feed".toUpperCase(), String.valueOf(position));
		} // if
	} // feedOnItemClick

	private void startPIN(final BaseCell feedStreamCell,
						  final String uniqueID, final String mainClipID,
						  final String streamTargetPlaylistID,
						  final String storeCommand, final int position) {

		try {
			General.Log.v();
		} catch (Exception e1) {
		}

		if (isFragmentStreaming()) {
			getMainActivity().hideAudioPlayerBarFragment();
			getMainActivity().onStreamingButtonPressed(true);
		} // if

		BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);

		// Prepare the PIN and stream the clip after a short delay...
		final Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (getMainActivity().prepareToStartPIN(FeedFragment.this,
						feedStreamCell, uniqueID, mainClipID,
						streamTargetPlaylistID, storeCommand)) {

					if (feedStreamCell != null) {
						feedStreamCell.showAudioProgress(true);
						feedStreamCell.flipAudio(true, true);
					} // if

					if (isGridViewEnabled()) {
						FeedStreamJSONObject feedStreamJSONObject = (FeedStreamJSONObject) mFeedListGridViewAdapter
								.getItem(position - 1);

						// Stream Clip...
						LibraryFragment.clipStream(
								getResources(),
								getMainActivity(),
								feedStreamJSONObject.toString(),
								General.getText(feedStreamJSONObject, "clip-id"),
								LocalModel.getFeedStationCode(),
								"General Feed".toUpperCase(), String.valueOf(position));
					} else {
						FeedStreamJSONObject feedStreamJSONObject = (FeedStreamJSONObject) mFeedListViewAdapter
								.getItem(position - 1);

						// Stream Clip...
						LibraryFragment.clipStream(
								getResources(),
								getMainActivity(),
								feedStreamJSONObject.toString(),
								General.getText(feedStreamJSONObject, "clip-id"),
								LocalModel.getFeedStationCode(),
								"General Feed".toUpperCase(), String.valueOf(position));
					} // if
				} else {
					BusyView.Hide();
				} // if
			} // run
		}, 500L);
	} // startPIN

	public boolean PINClicked(BaseCell feedStreamCell, String uniqueID,
							  String mainClipID, String streamTargetPlaylistID, String storeCommand,
							  int position, boolean isStart) {

		try {
			General.Log.v();
		} catch (Exception e) {
		}

		boolean ret = true;
		if (isStart) {

			startPIN(feedStreamCell, uniqueID, mainClipID,
					streamTargetPlaylistID, storeCommand, position);
		} else {
			ret = getMainActivity().prepareToStopPIN();
		} // if

		return ret;
	} // PINClicked


} // class
