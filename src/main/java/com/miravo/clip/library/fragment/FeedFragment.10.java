package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedListGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.Collection;
import org.json.JSONException;
import org.json.JSONObject;

// Fragment for the feed screen.
public class FeedFragment extends BaseWebPollingFragment implements
		General.IFadeViewCallback,
		IFeedModelCallback, IImageDownloaderCallback,
		INowPlayingThumbsModelPostCallback,
		IClipStreamModelCallback, IClipMaterializeModelPostCallback, MoPubView.BannerAdListener {
	private final static long SPONSORED_SPLASH_DELAY = 0;

	private TextView mNowPlayingStreaming;
	private ImageView mNowPlayingPromotion;
	private TextView mNowPlayingTitle;
	private TextView mNowPlayingSubtitle;
	private TextView mNowPlayingArtistList;
	private TextView mNowPlayingFavorite;
	private TextView mNowPlayingRadio;
	private ProgressBar mNowPlayingProgressBar;
	private String mNowPlayingFavoriteState;
	private ImageView mSponsoredSplash;
	private View mMoreToggleView;
	// Station code for personality feed.
	private String mStationCode = null;
	private ViewGroup mFeaturedCoverFlowHorizontalView;
	private FeedListViewAdapter mFeedListViewAdapter;
	private FeedListGridViewAdapter mFeedListGridViewAdapter;
	private ListView mFeaturedListView;
	private ListView mPlaylistListView;
	private boolean mArtistFeed = false;
	private boolean mPersonalityFeed = false;
	private boolean mThemeInitialized = false;
	private boolean mThemeTiledLayout = false;
	private boolean mThemeBasicLayout = false;
	private boolean mThemeBasicFeaturedLayout = false;
	private String mThemeColor = "#000000";

	private long mSponsoredSplashDelay = SPONSORED_SPLASH_DELAY;

	@Override
	public void onNowPlayingThumbsPostResult(String thumbState) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		// Stores the returned thumb state before redrawing, because setNowPlayingThumbState
		// renders from this field.
		mNowPlayingFavoriteState = thumbState;
		setNowPlayingThumbState();
		getMainActivity().tagLocalyticsEvent(
				getResources()
						.getString(R.string.localyticsEventRateTheMusic));
	}

	@Override
	public void onNowPlayingThumbsPostException(Exception e) {
		try {
			General.Log.v();
		} catch (Exception ex) {
		}
		onGeneralFeedException(e);
	}

	/**
	 * Shared failure path for feed requests. It hides every busy indicator and clears list
	 * selections, then hands a retry listener that calls refreshFeed to the base error display.
	 */
	private void onGeneralFeedException(Exception e) {
		try {
			General.Log.v();
		} catch (Exception ex) {
		}
		// Hide busy view.
		BusyView.Hide();
		// Hide progress bar.
		mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
		// Clear choices.
		if (!isGridViewEnabled()) {
			mFeaturedListView.clearChoices();
		}
		mPlaylistListView.clearChoices();
		onGeneralException(e, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					General.Log.v();
				} catch (Exception e) {
				}
				FeedFragment.this.refreshFeed();
			}
		});
	}

	@Override
	public void onFadeViewInEnd(View view) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		// The cover flow is only made visible once its fade-in has finished, so it never shows
		// before it is positioned.
		if (view.equals(mFeaturedCoverFlowHorizontalView)) {
			mFeaturedCoverFlowHorizontalView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onFadeViewOutEnd(View view) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		try {
			// A faded-out splash has its image swapped for a transparent colour. Any other faded
			// view resets the favorite and promotion views and triggers a refresh.
			if (view.equals(mSponsoredSplash)) {
				mSponsoredSplash.setImageResource(android.R.color.transparent);
			} else {
				// Grid layout collapses the favorite button with GONE, while other layouts keep
				// its space with INVISIBLE.
				mNowPlayingFavorite
						.setVisibility(isGridViewEnabled() ? View.GONE
								: View.INVISIBLE);
				mNowPlayingPromotion.setVisibility(View.INVISIBLE);
				refreshFeed();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns whether the image downloader should display this image. The sponsored splash is only
	 * shown from the second visit per station onward, using a per-station preference flag.
	 */
	@Override
	public boolean onShouldImageBeShown(ImageView imageView) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		boolean result = true;
		if (imageView.equals(mSponsoredSplash)) {
			result = false;
			// The preference key is the package name plus the feed station code, so each station
			// has its own first-visit flag.
			if (getMainActivity().getPreferences(Context.MODE_PRIVATE)
					.getBoolean(
							getMainActivity().getPackageName()
									+ ".FeedFragment.SHOW_SPONSORED_SPLASH_"
									+ LocalModel.getFeedStationCode(), false)) {
				result = true;
				Handler h = new Handler();
				// Keeps the splash on screen for mSponsoredSplashDelay ms, which is 0 by default,
				// then fades it out over 250 ms and enables the fragment.
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							General.Log.v();
						} catch (Exception e) {
						}
						General.fadeViewOut(FeedFragment.this, mSponsoredSplash,
								0.0f, 250, true);
						onEnabled();
					}
				}, mSponsoredSplashDelay);
			} else {
				// On the first visit the splash is suppressed. The flag is written so that later
				// visits show it, and the fragment is enabled right away.
				SharedPreferences.Editor sharedPreferencesEditor = getMainActivity()
						.getPreferences(Context.MODE_PRIVATE).edit();
				sharedPreferencesEditor.putBoolean(
						getMainActivity().getPackageName()
								+ ".FeedFragment.SHOW_SPONSORED_SPLASH_"
								+ LocalModel.getFeedStationCode(), true);
				sharedPreferencesEditor.commit();
				onEnabled();
			}
		} else if ((isGridViewEnabled() || isBasicFeaturedViewEnabled())
				&& imageView.getTag() != null
				&& ((Integer) imageView.getTag()) == 0) {
			Handler h = new Handler();
			// The nested delays of 500 ms and then 250 ms let the cover flow lay out its children
			// before scrolling to 0 and fading it in over 100 ms.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mFeaturedCoverFlowHorizontalView.getChildCount() >= 1) {
						featuredCoverFlowScrollTo(0);
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							@Override
							public void run() {
								General.fadeViewIn(FeedFragment.this,
										mFeaturedCoverFlowHorizontalView, 100,
										false);
							}
						}, 250);
					}
				}
			}, 500);
		}
		return result;
	}

	@Override
	public void onImageCached(Uri imageUri, Bitmap bitmap) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		// A null bitmap means the download produced nothing, so the action bar icon is left
		// unchanged.
		if (bitmap != null) {
			try {
				Drawable drawable = new BitmapDrawable(getMainActivity()
						.getResources(), bitmap);
				getActionbar().setIcon(drawable);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onNetworkAvailable() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		Handler h = new Handler();
		// Waits 5000 ms and re-checks connectivity before refreshing, so a connection that drops
		// again right away does not trigger a refresh.
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					General.Log.v();
				} catch (Exception e) {
				}
				if (LocalModel.isNetworkAvailable()) {
					refreshFeed();
				}
			}
		}, 5000);
	}

	@Override
	protected void onNetworkUnvailable() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		// Stations with radio support get the stream icon, and the rest get the big play icon.
		if (getMainActivity().isRadioSupported()) {
			mNowPlayingStreaming.setText(getMainActivity().getResources()
					.getString(R.string.icon_play_stream));
		} else {
			mNowPlayingStreaming.setText(getMainActivity().getResources()
					.getString(R.string.icon_play_big));
		}
		if (isGridViewEnabled()) {
			mNowPlayingStreaming.setTextColor(getResources().getColor(
					R.color.color_black));
		} else {
			mNowPlayingStreaming.setTextColor(getResources().getColor(
					R.color.color_black));
		}
	}

	/*
	 * Helper functions
	 */
	public boolean isArtistFeed() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		return mArtistFeed;
	}

	public boolean isPersonalityFeed() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		return mPersonalityFeed;
	}

	/*
	 * Get whether a feed item access is enabled, if not, display a badge.
	 */
	public boolean isTrackAccessEnabled(int position) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		boolean result = false;
		try {
			FeedStreamJSONObject feedStreamJSONObject = null;
			if (isGridViewEnabled()) {
				// There is a header in the list view adapter.
				feedStreamJSONObject = (FeedStreamJSONObject) mFeedListGridViewAdapter
						.getItem(position - 1);
			} else {
				feedStreamJSONObject = (FeedStreamJSONObject) mFeedListViewAdapter
						.getItem(position - 1);
			}
			String trackAccessEnabled = General.getText(feedStreamJSONObject,
					"track_access_enabled", "false");
			result = Boolean.valueOf(trackAccessEnabled);
		} catch (IndexOutOfBoundsException e) {
			result = false;
		}
		return result;
	}

	public boolean isFragmentStreaming() {
		return getMainActivity().isFragmentStreaming();
	}

	public boolean isPINStarted() {
		return getMainActivity().isPINStarted();
	}
	/*
	 * Helper functions, end
	 */

	/*
	 * Configure
	 */
	public boolean isGridViewEnabled() {
		return !isArtistFeed() && !isPersonalityFeed() && mThemeTiledLayout;
	}

	public boolean isBasicViewEnabled() {
		return !isArtistFeed() && !isPersonalityFeed() && mThemeBasicLayout;
	}

	public boolean isBasicFeaturedViewEnabled() {
		return !isArtistFeed() && !isPersonalityFeed()
				&& mThemeBasicFeaturedLayout;
	}

	public String getThemeColor() {
		return mThemeColor;
	}

	/**
	 * Runs the parts in a fixed order. The action bar is rebuilt first because the later steps
	 * touch views and actions that belong to it.
	 */
	private void configure() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		// Action bar.
		configureActionBar();
		// Navigation menu.
		configureNavigationMenu();
		// Artist list.
		configureArtistList();
		// Radio.
		configureRadio();
		// Streaming player.
		configureStreamingPlayer();
	}

	/**
	 * Does nothing until the theme is loaded or when this is an artist feed. Every branch that
	 * resolves its station data sets the visibility and returns early.
	 */
	private void configureArtistList() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		if (mThemeInitialized && !isArtistFeed()) {
			if (isPersonalityFeed()) {
				// Determine whether now playing artist name list button is
				// enabled for the current station or not.
				JSONObject currentStationJSONObject = resolveCurrentStationJSON();
				// Determine whether now playing artist name list button is
				// enabled for the current personality or not.
				// Switch station code to the personality.
				String stationCode = LocalModel.getFeedStationCode();
				LocalModel.setFeedStationCode(mStationCode);
				JSONObject personalityJSONObject = resolveCurrentStationJSON();
				// Make sure you restore the station code.
				LocalModel.setFeedStationCode(stationCode);
				if (currentStationJSONObject != null
						&& personalityJSONObject != null) {
					// Now playing artist name list button enable setting for
					// the current station.
					String artistFeedButtonEnabled = General.getText(
							currentStationJSONObject,
							"artist_feed_button_enabled",
							"false");
					boolean trueArtistFeedButtonEnabled = Boolean
							.valueOf(artistFeedButtonEnabled);
					// Now playing artist name list button enable setting for
					// the current personality.
					String personalityArtistFeedButtonEnabled = General.getText(
							personalityJSONObject,
							"artist_feed_button_enabled",
							"false");
					boolean truePersonalityArtistFeedButtonEnabled = Boolean
							.valueOf(personalityArtistFeedButtonEnabled);
					// Enable or disable.
					if (trueArtistFeedButtonEnabled
							&& truePersonalityArtistFeedButtonEnabled) {
						mNowPlayingArtistList.setVisibility(View.VISIBLE);
					} else {
						mNowPlayingArtistList.setVisibility(View.GONE);
					}
					mNowPlayingArtistList.setEnabled(true);
					return;
				}
			} else if (!isGridViewEnabled() && !isBasicViewEnabled()
					&& !isBasicFeaturedViewEnabled()) {
				// Determine whether now playing artist name list button is
				// enabled for the current station or not.
				JSONObject currentStationJSONObject = resolveCurrentStationJSON();
				if (currentStationJSONObject != null) {
					// Now playing artist name list button enable setting for
					// the current station.
					String artistFeedButtonEnabled = General.getText(
							currentStationJSONObject,
							"artist_feed_button_enabled",
							"false");
					boolean trueArtistFeedButtonEnabled = Boolean
							.valueOf(artistFeedButtonEnabled);
					// Enable or disable.
					if (trueArtistFeedButtonEnabled) {
						mNowPlayingArtistList.setVisibility(View.VISIBLE);
					} else {
						mNowPlayingArtistList.setVisibility(View.GONE);
					}
					mNowPlayingArtistList.setEnabled(true);
					return;
				}
			}
			// Reached only when the station data could not be resolved. The button keeps its space
			// but is hidden.
			if (!isGridViewEnabled() && !isBasicViewEnabled()
					&& !isBasicFeaturedViewEnabled()) {
				mNowPlayingArtistList.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Same enable rules as configureArtistList, applied to the artist row in the more-toggle
	 * panel. Layout mode is not considered here, and nothing changes when the station data is
	 * missing.
	 */
	private void configureMoreArtistList() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		if (mThemeInitialized) {
			if (isPersonalityFeed()) {
				// Determine whether now playing artist name list button is
				// enabled for the current station or not.
				JSONObject currentStationJSONObject = resolveCurrentStationJSON();
				// Determine whether now playing artist name list button is
				// enabled for the current personality or not.
				// Switch station code to the personality.
				String stationCode = LocalModel.getFeedStationCode();
				LocalModel.setFeedStationCode(mStationCode);
				JSONObject personalityJSONObject = resolveCurrentStationJSON();
				// Make sure you restore the station code.
				LocalModel.setFeedStationCode(stationCode);
				if (currentStationJSONObject != null
						&& personalityJSONObject != null) {
					// Now playing artist name list button enable setting for
					// the current station.
					String artistFeedButtonEnabled = General.getText(
							currentStationJSONObject,
							"artist_feed_button_enabled",
							"false");
					boolean trueArtistFeedButtonEnabled = Boolean
							.valueOf(artistFeedButtonEnabled);
					// Now playing artist name list button enable setting for
					// the current personality.
					String personalityArtistFeedButtonEnabled = General.getText(
							personalityJSONObject,
							"artist_feed_button_enabled",
							"false");
					boolean truePersonalityArtistFeedButtonEnabled = Boolean
							.valueOf(personalityArtistFeedButtonEnabled);
					// Enable or disable.
					View artistList = mMoreToggleView
							.findViewById(R.id.artist_layout);
					if (trueArtistFeedButtonEnabled
							&& truePersonalityArtistFeedButtonEnabled) {
						artistList.setVisibility(View.VISIBLE);
					} else {
						artistList.setVisibility(View.GONE);
					}
				}
			} else {
				// Determine whether now playing artist name list button is
				// enabled for the current station or not.
				JSONObject currentStationJSONObject = resolveCurrentStationJSON();
				if (currentStationJSONObject != null) {
					// Now playing artist name list button enable setting for
					// the current station.
					String artistFeedButtonEnabled = General.getText(
							currentStationJSONObject,
							"artist_feed_button_enabled",
							"false");
					boolean trueArtistFeedButtonEnabled = Boolean
							.valueOf(artistFeedButtonEnabled);
					// Enable or disable.
					View artistList = mMoreToggleView
							.findViewById(R.id.artist_layout);
					if (trueArtistFeedButtonEnabled) {
						artistList.setVisibility(View.VISIBLE);
					} else {
						artistList.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	private void configureMoreOnAir() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		// Determine whether the on air button is enabled for the current
		// station or not.
		JSONObject currentStationJSONObject = resolveCurrentStationJSON();
		// The on-air row follows the station's has_calendar flag. It keeps its current visibility
		// when the station JSON cannot be resolved.
		if (currentStationJSONObject != null) {
			// The station has a calendar.
			String onAirButtonEnabled = General.getText(
					currentStationJSONObject,
					"has_calendar",
					"false");
			boolean trueOnAirButtonEnabled = Boolean.valueOf(onAirButtonEnabled);
			// Enable or disable.
			View onAir = mMoreToggleView.findViewById(R.id.on_air_layout);
			if (trueOnAirButtonEnabled) {
				onAir.setVisibility(View.VISIBLE);
			} else {
				onAir.setVisibility(View.GONE);
			}
		}
	}

	private void configureMoreMyStations() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		// My stations is shown only for portal apps that are not web launch apps.
		boolean portal = LocalModel.getIsPortalApp() && !LocalModel.getMAMSIsWebLaunchApp();
		View myStations = mMoreToggleView.findViewById(R.id.my_stations_layout);
		myStations.setVisibility(portal ? View.VISIBLE : View.GONE);
	}

	private void configureRadio() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		if (mNowPlayingRadio != null && isRadioLocationSupported()) {
			// In grid layout the radio button only shows while the more panel is open. Other
			// layouts always show it.
			if (!isGridViewEnabled() || (isGridViewEnabled() && moreToggleOpen())) {
				mNowPlayingRadio.setVisibility(View.VISIBLE);
			} else {
				mNowPlayingRadio.setVisibility(View.GONE);
			}
		}
	}

	private void configureStreamingPlayer() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		if (mThemeInitialized && !isArtistFeed()) {
			JSONObject stationJSONObject = resolveCurrentStreamingStationJSON();
			if (stationJSONObject != null) {
				String streamURL = General.getText(stationJSONObject,
						"stream_url", null);
				// A missing or empty stream_url hides the streaming button while keeping its
				// space. With a stream present, the station thumbnail is handed to the activity
				// ahead of use.
				if (streamURL != null && !streamURL.isEmpty()) {
					// Pre-fetch the current station thumbnail in the main
					// activity.
					String currentStationThumbnail = General.getText(stationJSONObject,
							"small_logo_url");
					getMainActivity().setCurrentStationThumbnail(
							currentStationThumbnail);
					// In grid layout the streaming button is hidden behind the open more panel, so
					// it is only revealed while that panel is closed.
					if (!isGridViewEnabled() || !moreToggleOpen()) {
						mNowPlayingStreaming.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide
					mNowPlayingStreaming.setVisibility(View.INVISIBLE);
				}
			} else {
				// Hide
				mNowPlayingStreaming.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Rebuilds the whole custom action bar. This reassigns mNowPlayingTitle and
	 * mNowPlayingSubtitle, so anything holding the old views must be refreshed afterward.
	 */
	@Override
	protected void configureActionBar() {
		super.configureActionBar();
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		// Basic action bar properties.
		if (isGridViewEnabled()) {
			getActionbar().setDisplayOptions(
					ActionBar.DISPLAY_HOME_AS_UP
							| ActionBar.DISPLAY_SHOW_CUSTOM);
		} else {
			getActionbar().setDisplayOptions(
					ActionBar.DISPLAY_SHOW_HOME
							| ActionBar.DISPLAY_SHOW_CUSTOM
							| ActionBar.DISPLAY_HOME_AS_UP);
		}
		// Load the appropriate custom action bar for the feed view.
		if (isArtistFeed()) {
			getActionbar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor(getMainActivity()
							.getResources().getString(R.color.color_black))));
			getActionbar().setCustomView(R.layout.feed_artist_action_bar);
		} else {
			getActionbar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor(getMainActivity()
							.getResources().getString(R.color.color_white))));
			getActionbar().setCustomView(R.layout.feed_action_bar);
		}
		// Tiled layout.
		if (isGridViewEnabled()) {
			getActionbar().getCustomView().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								General.Log.v();
							} catch (Exception e) {
							}
							if (getMainActivity().isDrawerOpen()) {
								getMainActivity().closeDrawer(true);
							} else {
								getMainActivity().openDrawer();
							}
						}
					});
		}
		// Logo.
		if (isArtistFeed()) {
			// In a web-launch app an artist feed only gets the radio icon when it is on the
			// default portal feed code. Otherwise it keeps whatever icon was set before.
			if (LocalModel.getMAMSIsWebLaunchApp() == true)
			{
				String stationCode = LocalModel.getFeedStationCode();

                if (stationCode != null && stationCode.equals(LocalModel.getMAMSDefaultPortalFeedCode("")))
					getActionbar().setIcon(R.drawable.radio_icon);
			}
            else
				getActionbar().setIcon(R.drawable.radio_icon);
		} else {
			// This is the current station logo.
			JSONObject stationJSONObject = resolveCurrentStationJSON();
			// Download image.
			String url = General.getText(stationJSONObject, "tile_url");
			if (url != null && !url.isEmpty()) {
				// The result arrives through onImageCached, which sets the downloaded bitmap as
				// the action bar icon.
				LocalModel.getPrivateImageManager().download(url, -1, -1, null, null, this);
			}
		}
		// Now playing title.
		mNowPlayingTitle = (TextView) getActionbar().getCustomView()
				.findViewById(R.id.title);
		// Set title.
		this.resolveNowPlayingTitle();
		// Preserve subtitle.
		String nowPlayingSubtitle = null;
		// The subtitle text is read from the old view before the custom view is replaced, so it
		// can be carried over to the new one.
		if (mNowPlayingSubtitle != null) {
			nowPlayingSubtitle = String.valueOf(mNowPlayingSubtitle.getText());
		}
		// Now playing subtitle.
		mNowPlayingSubtitle = (TextView) getActionbar().getCustomView()
				.findViewById(R.id.sub_title);
		// Set Font
		mNowPlayingSubtitle.setTypeface(LocalModel.getTypeface());
		// Preserved subtitle.
		if (nowPlayingSubtitle != null
				&& nowPlayingSubtitle.length() != 0) {
			mNowPlayingSubtitle.setText(nowPlayingSubtitle);
			mNowPlayingSubtitle.setVisibility(View.VISIBLE);
		} else {
			mNowPlayingSubtitle.setText("");
			mNowPlayingSubtitle.setVisibility(View.GONE);
		}
		// Action buttons.
		if (isArtistFeed()) {
			getMainActivity().setClipListArtistActionEnabled(
					false);
			getMainActivity().setClipListActionEnabled(false, false);
			getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
			getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
		} else {
			getMainActivity().setClipListArtistActionEnabled(
					false);
            if (isStationRadioPlaying() == true) {
				// Media action items.
				getMainActivity().setClipListActionEnabled(false, false);
				// Radio output action items.
				if (getMainActivity().isRadioSpeakerOn()) {
					getMainActivity().setOutputRadioToHeadphonesActionEnabled(
							false);
					getMainActivity().setOutputRadioToSpeakerActionEnabled(true);
				} else {
					getMainActivity().setOutputRadioToHeadphonesActionEnabled(
							true);
					getMainActivity().setOutputRadioToSpeakerActionEnabled(
							false);
				}
				// Selecting the subtitle while radio plays enables marquee-style scrolling of its
				// text.
				mNowPlayingSubtitle.setSelected(true);
			} else {
				// Media action items.
				getMainActivity().setClipListActionEnabled(false, false);
				// Radio output action items.
				getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
				getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
			}
		}
		getMainActivity().setSearchActionEnabled(
				false);
		getMainActivity().setOpenExternalActionEnabled(
				false);
		getMainActivity().setArtistListActionEnabled(
				false);
		getMainActivity().setUpActionEnabled(false);
		// The action bar is shown after 500 ms so it appears with the custom view already
		// configured.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				getActionbar().show();
			}
		}, 500);
	}

	@Override
	protected void configureNavigationMenu() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		// Menu source order: the station's feed_menu first, then the app-level default. Malformed
		// JSON is logged, and the menu is still built with only the opt-out items.
		ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();
		String menuItems = null;
		try {
			// JSON object.
			JSONObject jsonObject = resolveCurrentStationJSON();
			if (jsonObject != null) {
				menuItems = General.getText(jsonObject, "feed_menu", null);
			}
			// Local model menu items.
			if (menuItems == null) {
				menuItems = LocalModel.getMAMSFeedMenuItems(null);
			}
			if (menuItems != null) {
				// Make sure the items exist.
				if (menuItems.length() > 0) {
					// JSON.
					jsonObject = new JSONObject(menuItems);
					if (jsonObject != null) {
						Collection<MenuDrawerItem> defaultMenuItems = getMainActivity()
								.menuDrawerFeedItemsAt(jsonObject);
						// Merge default menu items.
						if (defaultMenuItems != null
								&& defaultMenuItems.size() > 0) {
							menuDrawerItems.addAll(defaultMenuItems);
						}
					}
				}
			}
		} catch (JSONException e) {
			try {
				General.Log.w(e.getMessage());
			} catch (Exception ex) {
			}
		}

		// Opt out item only when Nielsen ratings are enabled.
		if(LocalModel.nielsenRatingsEnabled()){
			menuDrawerItems.add(getMainActivity().menuDrawerNielsonOptOutItem());
		}
		
		if(LocalModel.quantcastEnabled()) {
			menuDrawerItems.add(getMainActivity().menuDrawerQuantcastItem());
		}
		
		
		// Configure the navigation menu with the new menu items.
		getMainActivity().configureNavigationMenu(menuDrawerItems,
				resolveCurrentStationName(), isArtistFeed(), true);
	}

	
}
