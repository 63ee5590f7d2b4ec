package com.miravo.clip.library.fragment;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedListGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.mopub.mobileads.MoPubView;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class FeedFragment.
 */
public class FeedFragment extends BaseWebPollingFragment
		implements
			General.IFadeViewCallback,
			IFeedModelCallback,
			IImageDownloaderCallback,
			INowPlayingThumbsModelPostCallback,
			IClipStreamModelCallback,
			IClipMaterializeModelPostCallback,
			MoPubView.BannerAdListener
{
	
	// Controls
	/**
	 * The feed list grid view adapter.
	 */
	private FeedListGridViewAdapter mFeedListGridViewAdapter;
	
	/**
	 * The playlist list view.
	 */
	private ListView				mPlaylistListView;
	
	/** The more toggle view. */
	private View					mMoreToggleView;
	
	/**
	 * The Featured coverflow horizontal view.
	 */
	private ViewGroup				mFeaturedCoverFlowHorizontalView;
	
	/**
	 * The Featured section view.
	 */
	private View					mFeaturedSectionView;
	
	/**
	 * The Featured section cover flow view.
	 */
	private View					mFeaturedSectionCoverFlowView;
	
	// Playlists
	/**
	 * The feed list view adapter.
	 */
	private FeedListViewAdapter		mFeedListViewAdapter;
	
	/**
	 * The now playing section view.
	 */
	private View					mNowPlayingSectionView;
	
	// Favorites
	/** The now playing favorite. */
	private TextView				mNowPlayingFavorite;
	
	// Radio
	/** The now playing radio. */
	private TextView				mNowPlayingRadio;
	
	/** The Now Playing Streaming. */
	private TextView				mNowPlayingStreaming;
	
	// Now Playing Thumbs
	/** The Now Playing Thumbnail. */
	private ImageView				mNowPlayingThumbnail;
	
	/** The Now Playing Promotion. */
	private ImageView				mNowPlayingPromotion;
	
	/** The now playing progress bar. */
	private ProgressBar				mNowPlayingProgressBar;
	
	// Values
	/** The already enabled. */
	private boolean					mAlreadyEnabled			= false;
	
	/** The theme initialized. */
	private boolean					mThemeInitialized		= false;
	
	/** The theme tiled layout. */
	private boolean mThemeTiledLayout = false;
	
	/** The theme color. */
	private String mThemeColor = "#000000";
	
	/** The station code. */
	private String mStationCode = null;
	
	/** The playlist code. */
	private String mPlaylistCode = null;
	
	/** The clip list. */
	private String mClipList = null;
	
	/** The stream auto start. */
	private boolean mStreamAutoStart = false;

	/** The stream already auto started. */
	private boolean mStreamAlreadyAutoStarted = false;

	/** The only now playing. */
	private boolean mOnlyNowPlaying = false;

	/** The dynamic clips cache. */
	private Map<String, JSONObject> mAdClips;

	/** Fragment's streaming. */
	private boolean mStreaming = false;

	private void onScrollChanged() {
		try { General.Log.v(); } catch (Exception e) { }

		// max is the lowest translation allowed for the more toggle, chosen by screen height in
		// pixels. Heights of 2392 or more with density 4.0 or above keep -445. The branch order
		// matters because each test only holds once the smaller ranges have been ruled out.
		int max = -445; 
		if (LocalModel.getHeight() <= 888) {
			max = -170;
		} else if (LocalModel.getHeight() <= 1280) {
			max = -225;
		} else if (LocalModel.getHeight() < 2392) {
			max = -340;
		} else if (LocalModel.getDensity() < 4.0) {
			max = -390;
		}
		
		int position = mPlaylistListView.getFirstVisiblePosition();
		if (position == 0) {
			// A featured impression is counted only while the grid's more toggle is closed. The
			// position sent is 1-based (cp + 1). Any failure to read the tagged child is ignored.
			if (isGridViewEnabled() && !moreToggleOpen()) {
				// Impression Scrolled Point
				final int cp = featureCoverFlowCurrentPosition();
				if (cp >= 0) {
					try {
						RelativeLayout feedCellFeaturedCoverFlowView = (RelativeLayout) mFeaturedCoverFlowHorizontalView.getChildAt(cp);
						final FeedFeaturedJSONObject feedFeatured = (FeedFeaturedJSONObject) feedCellFeaturedCoverFlowView.getTag(R.id.TAG_FEATURE_JSON);
						final String feedFeaturedClipId = General.getText(feedFeatured, "clip-id");
						collectFeaturedImpressions(feedFeaturedClipId, feedFeatured, cp + 1);
					} catch (Exception e) { }
				}
			}
			
			if (mNowPlayingSectionView.getVisibility() == View.INVISIBLE) {
				mNowPlayingSectionView.setVisibility(View.VISIBLE);
			}
			
			View c = mPlaylistListView.getChildAt(0);
			// The first visible child's top is zero or negative while the list is scrolled down
			// inside the first row. A missing child is treated as no scroll.
			int scrollY = (c == null) ? 0 : c.getTop();
			
			float tModifier = 0.0F;

			if (isArtistFeed()) {
				if (LocalModel.getHeight() <= 888) {
					tModifier = -105.0F;
				}
			}

			if (isGridViewEnabled()) {
				// When the cover flow has children, the now playing section moves at two thirds of
				// the scroll speed. For example, a scrollY of -300 gives a translation of -200.
				float yNowPlaying = (float) (scrollY / (mFeaturedCoverFlowHorizontalView.getChildCount() > 0 ? 1.5 : 1.0));
				mNowPlayingSectionView.setTranslationY(yNowPlaying);
				
				float yFeaturedCoverFlow =  scrollY + tModifier;
				mFeaturedSectionCoverFlowView.setTranslationY(yFeaturedCoverFlow);
				
				// The toggle follows the now playing section but stops at max. With max -170, a
				// yNowPlaying of -200 is held at -170.
				if (yNowPlaying > max)
					mMoreToggleView.setTranslationY(yNowPlaying);
				else
					mMoreToggleView.setTranslationY(max);
			}
			else {
				mFeaturedSectionView.setTranslationY(scrollY + tModifier);
				mNowPlayingSectionView.setTranslationY(scrollY);
			}
		}
		else {
			if (isGridViewEnabled()) {
				mNowPlayingSectionView.setVisibility(View.INVISIBLE);
				
				// Past the first row, the cover flow is parked fully off screen at a
				// height-dependent offset. The steps mirror the max table at a fixed ratio, for
				// example -270 against -170 at the smallest height.
				float yFeaturedCoverFlow = -720.0F;
				if (LocalModel.getHeight() <= 888) {
					yFeaturedCoverFlow = -270.0F;
				} else if (LocalModel.getHeight() <= 1280) {
					yFeaturedCoverFlow = -360.0F;
				} else if (LocalModel.getHeight() < 2392) {
					yFeaturedCoverFlow = -540.0F;
				} else if (LocalModel.getDensity() < 4.0) {
					yFeaturedCoverFlow = -630.0F;
				} 
				
				
				mFeaturedSectionCoverFlowView.setTranslationY(yFeaturedCoverFlow);
				mMoreToggleView.setTranslationY(max);
			}
			else {
				mNowPlayingSectionView.setVisibility(View.INVISIBLE);
				
				float yFeaturedSectionView = -720.0F;
				if (LocalModel.getHeight() <= 888) {
					yFeaturedSectionView = -270.0F;
				} else if (LocalModel.getHeight() <= 1280) {
					yFeaturedSectionView = -360.0F;
				} else if (LocalModel.getHeight() < 2392) {
					yFeaturedSectionView = -540.0F;
				} else if (LocalModel.getDensity() < 4.0) {
					yFeaturedSectionView = -630.0F;
				} 
				
				// Artist feeds shift the section further up. The first two height checks both give
				// -150, so 782 and 888 behave alike.
				if (isArtistFeed()) {
					float tModifier = -120.0F;
					if (LocalModel.getHeight() <= 782) tModifier = -150.0F;
					else if (LocalModel.getHeight() <= 888) tModifier = -150.0F;
					else if (LocalModel.getHeight() <= 1280) tModifier = -60.0F;
					else if (LocalModel.getHeight() < 2392) tModifier = -90.0F;
					else if (LocalModel.getDensity() < 4.0) tModifier = -108.0F;
					
					yFeaturedSectionView += tModifier;
				}
				
				mFeaturedSectionView.setTranslationY(yFeaturedSectionView);
			}
		}
	}

	@Override
	protected void onAppPreferencesChanged(final String key, final String value) {
		try { General.Log.v(String.format("key: %s", (key == null) ? "null" : key)); } catch (Exception e) { }
		try { General.Log.v(String.format("value: %s", (value == null) ? "null" : value)); } catch (Exception e) { }

		// Any key that is null throws here, because the key is compared before the null-safe
		// logging is used.
		if (key.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE")) {
			if (getMainActivity().isServiceStreaming()) {
				mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
			}

			if (!isArtistFeed() && !isPersonalityFeed()) {
				if (getMainActivity().isServiceStreaming()) {
					try {
						mNowPlayingRadio.setText(getMainActivity().getResources().getString(R.string.icon_play_broadcast));
						if (isGridViewEnabled())
							mNowPlayingRadio.setTextColor(getResources().getColor(R.color.color_black));
						else
							mNowPlayingRadio.setTextColor(getResources().getColor(R.color.color_black));
					} catch (Exception e) { }
				}
			}

			if (!isArtistFeed()) {
				// The streaming button is refreshed half a second later, apparently to let the
				// service settle its streaming state first. The Handler binds to the calling
				// thread's looper.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						configureStreamingButton();
					}
				}, 500);
			}

			setStreamSwitchState();
			
			resolveNowPlayingTitle();

			// Lists are redrawn only when the player stops or finishes, so each row can drop its
			// playing state.
			if (value != null && (value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED") || value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE"))) {
				if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
					if (isGridViewEnabled())
						mFeedListGridViewAdapter.notifyDataSetChanged();
					else
						mFeedListViewAdapter.notifyDataSetChanged();
				}
			}
		}
		if (key.equals("LibraryActivity.CURRENT_STREAMING_STATION_CODE")) {
			refreshFeed();
		}
		if (key.equals("LibraryActivity.FAVORITE_STATIONS")) {
			configure();
		}
		if (key.equals("LibraryActivity.RADIO_STATION_CODE")) {
			configureActionBar();
			configureRadioButton();
		}
		if (key.equals("LibraryActivity.DYNAMIC_CLIPS")) {
			registerDynamicClipsCache(value);
			resolveExternalClips();
		}
	}

	/**
	 * Register dynamic clips cache.
	 * 
	 * @param dynamicClipsCache
	 *            the dynamic clips cache
	 */
	private void registerDynamicClipsCache(String dynamicClipsCache) {
		try { General.Log.v(); } catch (Exception e) { }

		if (mAdClips == null)
			mAdClips = new HashMap<String, JSONObject>();
		// Entries accumulate across calls until onClipStreamResult clears the map. A later clip
		// with the same clip-id replaces the earlier one, and a malformed array keeps whatever was
		// parsed before the failure.
		if (!TextUtils.isEmpty(dynamicClipsCache)) {
			try {
				JSONArray clipsList = new JSONArray(dynamicClipsCache);
				for (int i = 0; i < clipsList.length(); i++) {
					JSONObject clip = clipsList.getJSONObject(i);
					String sClipId = General.getText(clip, "clip-id");
					mAdClips.put(sClipId, clip);
				}
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Resolve external clips.
	 */
	private void resolveExternalClips() {
		try { General.Log.v(); } catch (Exception e) { }

		try {
			// Locking on mClipList means a null value throws before TextUtils.isEmpty runs; the
			// catch below then swallows it, so nothing is resolved until a clip stream result has
			// stored a list. The field is reassigned inside the block, so a later caller locks a
			// different string object.
			synchronized(mClipList) {
				if (!TextUtils.isEmpty(mClipList)) {
					JSONArray listCollection = new JSONArray();
					JSONArray chitsCollection = new JSONObject(mClipList).getJSONArray("chits");
					for (int i = 0; i < chitsCollection.length(); i++) {
						JSONObject clip = chitsCollection.getJSONObject(i);
						if (clip != null) {
							if (onDisplayExternalBehavior(clip)) {
								if (isExternalClipProviderSupported(clip)) {
									listCollection.put(clip);
								}
								else {
									final String exHtml = General.getText(clip, "clip-id");
									// An external clip whose provider is unsupported is dropped
									// unless a dynamic clip with the same clip-id is cached. The
									// lookup key and the stored key both come from "clip-id".
									if (mAdClips != null && mAdClips.containsKey(General.getText(clip, "clip-id"))) {
										JSONObject adClip = mAdClips.get(exHtml);
										// This writes into the JSONObject held by mAdClips, so the
										// cached entry itself is marked as no longer external.
										adClip.put("on-display-external-behavior", false);
										listCollection.put(adClip);
									}
								}
							}
							else {
								listCollection.put(clip);
							}
						}
					}
					// The filtered list replaces mClipList, so later passes start from the already
					// resolved list. Resolved ad clips had their external flag set to false, so
					// they pass straight through on the next call.
					mClipList = new JSONObject().put("chits", listCollection).toString();
					refreshView(mClipList, false);
				}
			}
		} catch (Exception e) { }
	}

	@Override
	protected void onFeedExpiringSoon(int flag, Long difference) {
		try { General.Log.v(); } catch (Exception e) { }

		// The favorite fades out unless the grid's more toggle is open. The thumbnail fade passes
		// this fragment as its callback, while the other fades pass none.
		if (!isGridViewEnabled() || (isGridViewEnabled() && !moreToggleOpen())) {
			General.fadeViewOut(null, mNowPlayingFavorite, 0, difference, true);
		}
		General.fadeViewOut(this, mNowPlayingThumbnail, 0, difference, true);
		if (mNowPlayingPromotion.getVisibility() == View.VISIBLE) {
			General.fadeViewOut(null, mNowPlayingPromotion, 0, difference, true);
		}
	}

	@Override
	protected void onFeedExpired(String[] expiredStations) {
		try { General.Log.v(); } catch (Exception e) { }

		refreshFeed();
	}
	
	/**
	 * Checks if is radio location supported.
	 * 
	 * @return true, if is radio location supported
	 */
	private boolean isRadioLocationSupported() {
		try { General.Log.v(); } catch (Exception e) { }

		boolean within = false;
		if (getMainActivity().isRadioSupported()) {
			JSONObject feed = resolveCurrentStationJSON();
			if (feed != null) {
				try {
					// Market is stored as a JSON string inside the feed. The radius is in miles
					// and is converted at 1609.344 metres per mile, so 10 miles gives 16093.44 m.
					// Any missing or non-numeric field leaves the result false.
					JSONObject stationMarket = new JSONObject(General.getText(feed, "market"));
					if (stationMarket != null) {
						double currentLatitude = Double.valueOf(General.getText(stationMarket, "latitude"));
						double currentLongitude = Double.valueOf(General.getText(stationMarket, "longitude"));
						String currentRadius = General.getText(stationMarket, "radius");
						double currentMeters = Double.valueOf(currentRadius) * 1609.344;
						within = LocationFragment.distanceWithin(currentMeters, currentLatitude, currentLongitude);
					}
				} catch (Exception e) { }
			}
		}
		return within;
	}

	/**
	 * Checks if is current radio station.
	 * 
	 * @return true, if is current radio station
	 */
	private boolean isCurrentRadioStation() {
		try { General.Log.v(); } catch (Exception e) { }

		final String stationCode = LocalModel.getFeedStationCode();
		final String radioStationCode = LocalModel.getRadioStationCode();
		// A null on either side counts as no match rather than throwing.
		return (stationCode == null || radioStationCode == null) ? false : stationCode.equals(radioStationCode);
	}
	
	/**
	 * Checks if is station radio playing.
	 * 
	 * @return true, if is station radio playing
	 */
	private boolean isStationRadioPlaying() {
		try { General.Log.v(); } catch (Exception e) { }

		if (getMainActivity().isRadioPoweredOn()) {
			return isCurrentRadioStation();
		}
		return false;
	}
	
	/**
	 * Checks if is current station.
	 * 
	 * @return true, if is current station
	 */
	private boolean isCurrentStation() {
		try { General.Log.v(); } catch (Exception e) { }

		final String streamingStationCode = LibraryFragment.getCurrentStreamingStationCode();
		final String currentStreamingStationCode = LibraryFragment.resolveCurrentStreamingStationCode();
		return (streamingStationCode == null || currentStreamingStationCode == null) ? false : streamingStationCode.equals(currentStreamingStationCode);
	}
	
	/**
	 * Checks if is station streaming.
	 * 
	 * @return true, if is station streaming
	 */
	private boolean isStationStreaming() {
		try { General.Log.v(); } catch (Exception e) { }

		if (isFragmentStreaming()) {
			return isCurrentStation();
		}
		return false;
	}
	
	/**
	 * Configure radio button.
	 */
	private void configureRadioButton() {
		try { General.Log.v(); } catch (Exception e) { }

		if (mNowPlayingRadio != null) {
			mNowPlayingRadio.setText((isStationRadioPlaying()) ? getMainActivity().getResources().getString(R.string.icon_stop_broadcast) : getMainActivity().getResources().getString(R.string.icon_play_broadcast));
			if (isGridViewEnabled()) 
				mNowPlayingRadio.setTextColor((isStationRadioPlaying() ? Color.parseColor(mThemeColor) : getResources().getColor(R.color.color_black)));
			else
				mNowPlayingRadio.setTextColor((isStationRadioPlaying() ? Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)) : getResources().getColor(R.color.color_black)));
		}
	}

	/**
	 * Configure streaming button.
	 */
	private void configureStreamingButton() {
		try { General.Log.v(); } catch (Exception e) { }
		try {
			if (LocalModel.isNetworkConnected()) {
				if (getMainActivity().isRadioSupported()) {
					mNowPlayingStreaming.setText((isStationStreaming()) ? getMainActivity().getResources().getString(R.string.icon_stop_stream) : getMainActivity().getResources().getString(R.string.icon_play_stream));
				}
				else {
					mNowPlayingStreaming.setText((isStationStreaming()) ? getMainActivity().getResources().getString(R.string.icon_stop_big) : getMainActivity().getResources().getString(R.string.icon_play_big));
				}
				if (isGridViewEnabled())
					mNowPlayingStreaming.setTextColor((isStationStreaming() && !isPINStarted()) ? Color.parseColor(mThemeColor) : getResources().getColor(R.color.color_black));
				else
					mNowPlayingStreaming.setTextColor((isStationStreaming() && !isPINStarted()) ? Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)) : getResources().getColor(R.color.color_black));
			}
		} catch (Exception e) { }
	}
	
	/**
	 * Method Name: Gets the clip stream station code.
	 * 
	 * @return the clip stream station code
	 */
	private String getClipStreamStationCode() {
		try { General.Log.v(); } catch (Exception e) { }

		// The live streaming station code is used only while this fragment's own stream runs,
		// outside PIN mode, and both codes agree. Otherwise the feed station code is used.
		if (isFragmentStreaming() && !isPINStarted()) {
			final String feedStationCode = LocalModel.getFeedStationCode();
			final String streamingStationCode = LibraryFragment.getCurrentStreamingStationCode();
			if (feedStationCode != null && streamingStationCode != null) {
				String currentStreamingStationCode = LibraryFragment.resolveCurrentStreamingStationCode();
				if (currentStreamingStationCode != null && streamingStationCode.equals(currentStreamingStationCode)) {
					return currentStreamingStationCode;
				}
			}
		}
		return LocalModel.getFeedStationCode();
	}

	/**
	 * Method Name: Gets the clip stream.
	 */
	private void getClipStream() {
		try { General.Log.v(); } catch (Exception e) { }

		// The basic view never polls the clip stream, so the busy indicator is hidden here instead
		// of in a result callback.
		if(isBasicViewEnabled()) {
			BusyView.Hide();
			return;
		}
		
		// Get Clip Stream
		if (mStationCode != null) {
			if (mPlaylistCode != null) {
				if (isStationStreaming()) {
					final String sClipStreamStationCode = getClipStreamStationCode();
					getClipStream(this, mStationCode, sClipStreamStationCode, String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
					// The polling codes are comma-joined, as "station,other", with the station or
					// playlist code first, to match the arguments of the fetch above.
					String sClipStreamPollingStationCodes = String.format("%s,%s", mStationCode, sClipStreamStationCode);
					startPollingClipStream(this, sClipStreamPollingStationCodes);
				}
				else {
					getClipStream(this, mStationCode, mPlaylistCode, String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
					String sClipStreamPollingStationCodes = String.format("%s,%s", mStationCode, mPlaylistCode);
					startPollingClipStream(this, sClipStreamPollingStationCodes);
				}
			}
			else {
				final String sClipStreamStationCode = getClipStreamStationCode();
				getClipStream(this, sClipStreamStationCode, "", String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
				startPollingClipStream(this, sClipStreamStationCode);
			}
		}
		else {
			if (mPlaylistCode != null) {
				if (isStationStreaming()) {
					final String sClipStreamStationCode = getClipStreamStationCode();
					getClipStream(this, mPlaylistCode, sClipStreamStationCode, String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
					String sClipStreamPollingStationCodes = String.format("%s,%s", mPlaylistCode, sClipStreamStationCode);
					startPollingClipStream(this, sClipStreamPollingStationCodes);
				}
				else {
					getClipStream(this, mPlaylistCode, "", String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
					startPollingClipStream(this, mPlaylistCode);
				}
			}
			else {
				final String sClipStreamStationCode = getClipStreamStationCode();
				getClipStream(this, sClipStreamStationCode, "", String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
				startPollingClipStream(this, sClipStreamStationCode);
			}
		}
	}

	/**
	 * On clip stream result.
	 * 
	 * @param stationCode
	 *            the station code
	 * @param clipList
	 *            the clip list
	 * @param cached
	 *            whether the result is cached
	 */

	@Override
	public void onClipStreamResult(final String stationCode, final String clipList, boolean cached) {
		try { General.Log.v(); } catch (Exception e) { }

		// A null list still initializes the themed controls and the now playing view, so the
		// screen is laid out even when there are no clips. refreshView is then called with null.
		if (clipList == null) {
			if (!mThemeInitialized)
				initializeThemedControls();

			initializeNowPlayingView();
		}

		// Storing the new list and clearing mAdClips together means dynamic clips from an earlier
		// stream are never applied to this one. registerDynamicClipsCache rebuilds the map when
		// the DYNAMIC_CLIPS preference arrives.
		mClipList = clipList;
		mAdClips = null;
		
		unregisterAdViews();
		refreshView(mClipList, true);
		// The requested size follows the tiled theme: 320x320 when tiled, 160x160 otherwise.
		getMainActivity().processExternalClips(mThemeTiledLayout ? "320x320" : "160x160");
		
		// Auto start fires at most once per fragment. The flag is flipped before the delayed click
		// so that a second result within the delay does not queue another click.
		if (clipList != null && mStreamAutoStart && mNowPlayingStreaming.getVisibility() == View.VISIBLE) {
			if (!mStreamAlreadyAutoStarted) {
				mStreamAlreadyAutoStarted = !mStreamAlreadyAutoStarted;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The check runs again after the one second delay, so a stream started in
						// the meantime is not stopped by the simulated click. Haptics are turned
						// off only for the synthetic click and restored afterwards.
						if (!isStationStreaming()) {
							mNowPlayingStreaming.setHapticFeedbackEnabled(false);
							mNowPlayingStreaming.performClick();
							mNowPlayingStreaming.setHapticFeedbackEnabled(true);
						}
					}
				}, 1000);
			}
		}
	}

	/**
	 * On clip stream exception.
	 * 
	 * @param e
	 *            the e
	 */

	@Override
	public void onClipStreamException(Exception e) {
		try { General.Log.v(); } catch (Exception ex) { }

		onGeneralFeedException(e);
	}

	// #region Clip Materialize Interface implementation

	/**
	 * On clip materialized exists.
	 * 
	 * @param clipId
	 *            the clip id
	 * @return true, if successful
	 */
	@Override
	public boolean onClipMaterializedExists(String clipId) {
		try { General.Log.v(); } catch (Exception e) { }

		return getMainActivity().doesClipExist(clipId);
	}

	/**
	 * On clip materialize post result.
	 * 
	 * @param stuntClipID
	 *            the stunt clip id
	 * @param entourageIDs
	 *            the entourage ids
	 * @param clipList
	 *            the clip list
	 * @param section
	 *            the section
	 * @param position
	 *            the position
	 */

	@Override
	public void onClipMaterializePostResult(String stuntClipID, String entourageIDs,
			JSONArray clipList, String section, String position) {
		try { General.Log.v(); } catch (Exception e) { }

		// A result is handled only while the busy view is shown. A result arriving after the user
		// dismissed it is dropped, and a null list just hides the busy view and progress bar.
		if (BusyView.isShowing()) {
			BusyView.Hide();
			mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
			if (clipList != null) {
				if (clipList.length() > 0) {
					try {
						getMainActivity().processClips(General.getText(clipList.getJSONObject(0), "clip-id"), clipList, section, position);
					} catch (JSONException e) { try { General.Log.w(e.getMessage()); } catch (Exception ex) { } }
					// Clips are cached even if processClips failed on the first clip's id.
					cacheMaterializedClips(stuntClipID, entourageIDs, clipList);
				}
				else {
					getMainActivity().onGeneralErrorDialog(getResources().getString(R.string.clip_unavailable_error_title), getResources().getString(R.string.clip_unavailable_error_message));
				}
			}
		}
	}

	/**
	 * On clip materialize post exception.
	 * 
	 * @param e
	 *            the e
	 */

	@Override
	public void onClipMaterializePostException(Exception e) {
		try { General.Log.v(); } catch (Exception ex) { }

		onGeneralFeedException(e);
	}

	// #endregion

	// #region Feed Model Interface implementation
	@Override
	public void onFeedResult(String result) {
		try { General.Log.v(); } catch (Exception e) { }

		LocalModel.setFavoriteStationsFeedFamily(result);
		// Theme controls are built only on the first feed result. configure runs only once the
		// fragment has been enabled, and the clip stream fetch always comes last so it sees the
		// updated feed.
		if (!mThemeInitialized) {
			initializeThemedControls();
			onThemeInitialized();
		}
		resolveFeedHasMultipleStreams();
		
		if (mAlreadyEnabled)
			configure();

		if (isBasicViewEnabled() || isBasicFeaturedViewEnabled()) {
			initializeNowPlayingView();
		}
		
		getClipStream();
	}

	@Override
	public void onFeedException(Exception e) {
		try { General.Log.v(); } catch (Exception ex) { }
		
		onGeneralFeedException(e);
	}
}
