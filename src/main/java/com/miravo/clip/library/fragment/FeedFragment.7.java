package com.miravo.clip.library.fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedFeaturedViewAdapter;
import com.miravo.clip.library.adapter.FeedListGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.utility.StationFeedStartSource;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback,
		IFeedModelCallback,
		IImageDownloaderCallback,
		INowPlayingThumbsModelPostCallback,
		IClipStreamModelCallback,
		IClipMaterializeModelPostCallback,
		MoPubView.BannerAdListener {

	private FeedListViewAdapter mFeedListViewAdapter;

	private FeedListGridViewAdapter mFeedListGridViewAdapter;

	private FeedFeaturedViewAdapter mFeedFeaturedViewAdapter;

	private boolean mThemeInitialized = false;

	private boolean mThemeTiledLayout = false;

	private String mThemeColor = "#000000";

	private ImageView mNowPlayingThumbnail;

	private TextView mNowPlayingTitle;

	private TextView mNowPlayingSubtitle;

	private boolean mNowPlayingSongType;

	private boolean mNowPlayingLyricsAvailable;

	private String mNowPlayingFavoriteState;

	private ArrayList<String> mNowPlayingEntourageStuntClipIDs;

	private ImageView mNowPlayingPromotion;

	private ImageView mNowPlayingFreeBanner;

	private String mStationTitle = null;

	private TextView mNowPlayingArtist;

	private TextView mNowPlayingAlbum;

	private TextView mNowPlayingLyrics;

	private TextView mNowPlayingFavorite;

	private String mNowPlayingStuntClipID = null;

	private ViewGroup mFeaturedCoverFlowHorizontalView;

	private void resolveNowPlayingTitle() {
		try {
			General.Log.v();

		} catch (Exception e) {
		}

		// Nothing is set until the theme is initialized, because the tiled flag and theme color it
		// reads are not yet valid.
		if (mNowPlayingTitle != null && mThemeInitialized) {
			if (isArtistFeed()) {
				// An artist feed without a station title shows the artist-feed icon glyph in the
				// app's icon typeface instead of text.
				if (mStationTitle != null) {
					mNowPlayingTitle.setTypeface(LocalModel.getArtistTypeface());
					mNowPlayingTitle.setText(mStationTitle);
					mNowPlayingTitle.setTextSize(40);

				} else {
					mNowPlayingTitle.setTypeface(LocalModel.getClipAppTypeface());
					mNowPlayingTitle.setText(getMainActivity().getResources().getString(R.string.icon_artist_feed));
					mNowPlayingTitle.setTextSize(35);
				}

			} else {
				if (mThemeTiledLayout) {
					mNowPlayingTitle.setTypeface(LocalModel.getArtistTypefaceBold());
					mNowPlayingTitle.setTextColor(Color.parseColor(mThemeColor));
				} else {
					mNowPlayingTitle.setTypeface(LocalModel.getTypeface());
				}

				if (mStationTitle != null && !mStationTitle.isEmpty()) {
					mNowPlayingTitle.setText(mStationTitle);
				} else {
					String stationName;
					// While streaming in the full view, the title follows the playing station
					// unless it is the same station as this feed.
					if (getMainActivity().isServiceStreaming() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
						String stationCode = LocalModel.getFeedStationCode();
						String streamingStationCode = getClipStreamStationCode();
						if (stationCode != null && streamingStationCode != null && stationCode.equals(streamingStationCode)) {
							stationName = resolveCurrentStationName();
						} else {
							stationName = resolveCurrentStreamingStationName();
						}
					} else {
						stationName = resolveCurrentStationName();
					}
					mNowPlayingTitle.setText(stationName);
				}
			}
		}
	}

	private void setNowPlayingThumbState() {
		try {
			General.Log.v();

		} catch (Exception e) {
		}
		try {
			if (!isGridViewEnabled()) {
				mNowPlayingFavorite.setTextColor(getResources().getColor(R.color.color_black));
			}
			// Only "thumbs_up" and "thumbs_down" change the control; a null, empty or other state
			// leaves its previous tag and text.
			if (mNowPlayingFavoriteState != null && !mNowPlayingFavoriteState.isEmpty()) {
				if (mNowPlayingFavoriteState.equalsIgnoreCase("thumbs_up")) {
					// The tag records the state, 1 for up and 0 for down.
					mNowPlayingFavorite.setTag(1);
					mNowPlayingFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_on));
					if (!isGridViewEnabled()) {
						mNowPlayingFavorite.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)));
					}

				} else if (mNowPlayingFavoriteState.equalsIgnoreCase("thumbs_down")) {
					mNowPlayingFavorite.setTag(0);
					mNowPlayingFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_off));

				}
			}
		} catch (Exception e) {
		}
	}

	private void refreshNowPlayingThumbState() {
		try {
			General.Log.v();

		} catch (Exception e) {
		}
		try {
			mNowPlayingFavorite.clearAnimation();
			// In grid view the thumb is shown only while the more toggle is closed, since lyrics
			// take that place when it is open.
			if ((mNowPlayingSongType && !isGridViewEnabled()) || (mNowPlayingSongType && isGridViewEnabled() && !moreToggleOpen())) {
				setNowPlayingThumbState();
				mNowPlayingFavorite.setVisibility(View.VISIBLE);
			} else {
				// Grid layouts collapse the hidden thumb with GONE; the list layout keeps its
				// space with INVISIBLE.
				mNowPlayingFavorite.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
			}
		} catch (Exception e) {
		}
	}

	private void refreshNowPlayingLyricsState() {
		try {
			General.Log.v();

		} catch (Exception e) {
		}
		// Lyrics visibility is managed only in grid view; the GONE/INVISIBLE choice below always
		// picks GONE here.
		if (isGridViewEnabled()) {
			if (mNowPlayingSongType && mNowPlayingLyricsAvailable && moreToggleOpen()) {
				mNowPlayingLyrics.setVisibility(View.VISIBLE);
			} else {
				mNowPlayingLyrics.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
			}
		}
	}

	private void refreshNowPlayingView(JSONObject clipJSON) {
		try {
			General.Log.v();

		} catch (Exception e) {
		}
		// A null clip resets the now-playing area instead of leaving stale content.
		if (clipJSON != null) {
			mNowPlayingSongType = isSongType(clipJSON);
			// Flags default to "false" when the key is missing, so absent fields read as off.
			mNowPlayingLyricsAvailable = Boolean.valueOf(General.getText(clipJSON, "lyrics_available", String.valueOf(false)));
			mNowPlayingFavoriteState = General.getText(clipJSON, "thumb_state", null);
			mNowPlayingStuntClipID = General.getText(clipJSON, "clip-id", null);
			refreshNowPlayingThumbState();
			refreshNowPlayingLyricsState();

			LocalModel.getSharedImageManager().download(General.getText(clipJSON, "detail-image-url"), -1, -1, mNowPlayingThumbnail, null, null);
			mNowPlayingThumbnail.clearAnimation();

			if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
				boolean freeMusic = Boolean.valueOf(General.getText(clipJSON, "free-music-type", String.valueOf(false)));
				mNowPlayingFreeBanner.setVisibility(freeMusic ? View.VISIBLE : View.INVISIBLE);
				// The promotion badge shows only in list view, and only when entourage stunt clip
				// IDs are present.
				mNowPlayingPromotion.setVisibility(((mNowPlayingEntourageStuntClipIDs != null) && (mNowPlayingEntourageStuntClipIDs.size() > 0)) && !isGridViewEnabled() ? View.VISIBLE : View.INVISIBLE);
				mNowPlayingPromotion.clearAnimation();
			}

			String nowPlayingSong = General.getText(clipJSON, "clip-title");
			String nowPlayingArtist = General.getText(clipJSON, "clip-subtitle");
			String nowPlayingArtistSong = resolveArtistSong(nowPlayingSong, nowPlayingArtist);

			if (isGridViewEnabled()) {
				mNowPlayingAlbum.setText(nowPlayingSong);
				mNowPlayingArtist.setText(nowPlayingArtist);

				final String associatedArtist = General.getText(clipJSON, "associated_artist_id");
				// An associated artist id turns the artist name into a themed link opening that
				// artist's feed; otherwise the color and click handler are reset so a recycled
				// view doesn't keep the old link.
				if (associatedArtist != null && associatedArtist.length() > 0) {
					mNowPlayingArtist.setTextColor(Color.parseColor(mThemeColor));
					mNowPlayingArtist.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								General.Log.v();

							} catch (Exception e) {
							}
							try {
								if (view.isHapticFeedbackEnabled()) {
									view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
								}
							} catch (Exception e) {
								try {
									General.Log.w(e.getMessage());
								} catch (Exception exception) {
								}
							}

							Bundle bundle = new Bundle();
							bundle.putSerializable("source", StationFeedStartSource.START_SOURCE_FEED);
							bundle.putString("station", associatedArtist);
							bundle.putString("type", "ARTIST");
							getMainActivity().displayFeedFragment(bundle, true);
						}
					});
				} else {
					try {
						mNowPlayingArtist.setTextColor(getResources().getColor(R.color.color_black));
						mNowPlayingArtist.setOnClickListener(null);
					} catch (Exception e) {
					}
				}

				mNowPlayingSubtitle.setText("");
				mNowPlayingSubtitle.setVisibility(View.GONE);

			} else {
				mNowPlayingSubtitle.setText(nowPlayingArtistSong);
				mNowPlayingSubtitle.setSelected(true); // necessary to allow scroll at current width
				mNowPlayingSubtitle.setVisibility(View.VISIBLE);
			}

			// Now-playing impressions are always reported at position 1.
			collectNowPlayingImpressions(mNowPlayingStuntClipID, clipJSON, 1);

			startMonitoringExpiringSoon(resolveCurrentStationJSON(), clipJSON);

		} else {
			initializeNowPlayingView();
		}
	}

	public static String resolveArtistSong(String song, String artist) {
		try {
			General.Log.v();

		} catch (Exception e) {
		}
		// Throws if artist is null; an empty artist yields the song alone, e.g. "Song" and "Band"
		// give "Song | Band" while "Song" and "" give "Song".
		String nowPlayingArtistSong = String.format("%s%s", song, !artist.isEmpty() ? String.format(" | %s", artist) : artist);
		return nowPlayingArtistSong;
	}

	private View featuredAsCell(int position,
			FeedFeaturedJSONObject feedFeaturedJSONObject) {
		try {
			General.Log.v();

		} catch (Exception e) {
		}

		RelativeLayout feedCellFeaturedCoverFlowView;
		String featuredBannerURL = General.getText(feedFeaturedJSONObject, "featured_banner_image_url");
		// A non-empty banner URL selects the wide layout and a 640x240 download; otherwise a
		// square 320x320 detail image is used.
		if (featuredBannerURL != null && featuredBannerURL.length() > 0) {
			feedCellFeaturedCoverFlowView = (RelativeLayout) LayoutInflater.from(getMainActivity()).inflate(R.layout.feed_cell_featured_wide_cover_flow, null);
		} else {
			feedCellFeaturedCoverFlowView = (RelativeLayout) LayoutInflater.from(getMainActivity()).inflate(R.layout.feed_cell_featured_cover_flow, null);
		}

		ImageView thumbnail = (ImageView) feedCellFeaturedCoverFlowView.findViewById(R.id.thumbnail);
		// The thumbnail carries its position so the download callback can tell which cell the
		// image belongs to.
		thumbnail.setTag(position);
		if (featuredBannerURL != null && featuredBannerURL.length() > 0) {
			LocalModel.getSharedImageManager().download(featuredBannerURL, 640, 240, thumbnail, null, this);
		} else {
			LocalModel.getSharedImageManager().download(General.getText(feedFeaturedJSONObject, "detail-image-url"), 320, 320, thumbnail, null, this);
		}

		TextView title = (TextView) feedCellFeaturedCoverFlowView.findViewById(R.id.title);
		title.setTypeface(LocalModel.getArtistTypefaceBold());
		title.setSelected(true);
		title.setText(General.getText(feedFeaturedJSONObject, "clip-title"));
		TextView subtitle = (TextView) feedCellFeaturedCoverFlowView.findViewById(R.id.sub_title);
		subtitle.setTypeface(LocalModel.getArtistTypeface());
		subtitle.setSelected(true);
		subtitle.setText(General.getText(feedFeaturedJSONObject, "clip-subtitle"));

		feedCellFeaturedCoverFlowView.setTag(R.id.TAG_FEATURE_POSITION, position);
		feedCellFeaturedCoverFlowView.setTag(R.id.TAG_FEATURE_JSON, feedFeaturedJSONObject);
		feedCellFeaturedCoverFlowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View feedCellFeaturedCoverFlowView) {
				try {
					General.Log.v();

				} catch (Exception e) {
				}

				// The busy view is shown before anything else so the tap gets immediate feedback;
				// it is dismissed through mBusyViewOnDismissListener.
				BusyView.Show(getMainActivity(), mBusyViewOnDismissListener);
				try {
					if (feedCellFeaturedCoverFlowView.isHapticFeedbackEnabled()) {
						feedCellFeaturedCoverFlowView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					}
				} catch (Exception e) {
					try {
						General.Log.w(e.getMessage());
					} catch (Exception ee) {
					}
				}
				((ProgressBar) feedCellFeaturedCoverFlowView.findViewById(R.id.progress_bar)).setVisibility(View.VISIBLE);
				// Position and JSON are read back from the view's tags rather than the enclosing
				// parameters, so the listener reads what the tags hold at click time.
				int position = (Integer) feedCellFeaturedCoverFlowView.getTag(R.id.TAG_FEATURE_POSITION);
				FeedFeaturedJSONObject feedFeaturedJSONObject = (FeedFeaturedJSONObject) feedCellFeaturedCoverFlowView.getTag(R.id.TAG_FEATURE_JSON);

				final String customURL = General.getText(feedFeaturedJSONObject, "on-click-custom-url");
				final String customURLCommand = Network.parseURLCommand(customURL);

				if (customURLCommand != null && customURLCommand.contains("open-internal-site")) {

					customURLOpenInternalSite(customURL);

				} else if (customURLCommand != null && customURLCommand.contains("open-external-site")) {

					customURLOpenExternalSite(customURL);

				}

				boolean skipMaterialize = Boolean.valueOf(General.getText(feedFeaturedJSONObject, "skip-materialize", String.valueOf(false)));
				// Custom URL handling above runs regardless, so a featured item can open a site
				// and still materialize unless "skip-materialize" is "true".
				if (!skipMaterialize) {
					clipMaterialize(FeedFragment.this,
							true,
							General.getText(feedFeaturedJSONObject, "clip-id"),
							String.valueOf(""),
							isPINStarted() ? LocalModel.getFeedStationCode() : getClipStreamStationCode(),
							String.valueOf(""),
							"Featured".toUpperCase(),
							String.valueOf(position + 1));
				}
			}
		});
		return feedCellFeaturedCoverFlowView;
	}

	private void appendFeaturedView(JSONObject clipJSON) {
		try {
			General.Log.v();

		} catch (Exception e) {
		}
		try {
			String clipId = General.getText(clipJSON, "clip-id");
			FeedFeaturedJSONObject feedFeaturedJSONObject = (FeedFeaturedJSONObject) new FeedFeaturedJSONObject().put("clip-id", clipId).put("detail-image-url", General.getText(clipJSON, "detail-image-url")).put("thumbnail-image", General.getText(clipJSON, "thumbnail-image")).put("featured_banner_image_url", General.getText(clipJSON, "featured_banner_image_url")).put("clip-title", General.getText(clipJSON, "clip-title")).put("clip-subtitle", General.getText(clipJSON, "clip-subtitle")).put("skip-materialize", General.getText(clipJSON, "skip-materialize")).put("clip-background-color", General.getText(clipJSON, "clip-background-color")).put("clip-text-color", General.getText(clipJSON, "clip-text-color")).put("on-impression-call-urls", General.getText(clipJSON, "on-impression-call-urls"));

			// Grid and basic-featured layouts show featured items as inflated cells in a
			// horizontal view instead of through the featured adapter.
			if (!isGridViewEnabled() && !isBasicFeaturedViewEnabled()) {
				mFeedFeaturedViewAdapter.add(feedFeaturedJSONObject);
				// The adapter count is read after the add, so the impression position is
				// one-based, matching the materialize position in featuredAsCell.
				collectFeaturedImpressions(clipId, feedFeaturedJSONObject, mFeedFeaturedViewAdapter.getCount());

			} else {
				// The current child count is the next index, so cells are tagged 0, 1, 2 in append
				// order; removing children would break this numbering.
				mFeaturedCoverFlowHorizontalView.addView(featuredAsCell(mFeaturedCoverFlowHorizontalView.getChildCount(), feedFeaturedJSONObject));

			}
		} catch (JSONException e) {
			try {
				General.Log.w(e.getMessage());
			} catch (Exception ee) {
			}
		}
	}

	private void appendFeedView(JSONObject clipJSON) {
		try {
			General.Log.v();

		} catch (Exception e) {
		}

		// Clips flagged for external display whose provider is not MOPUB, MOPUB_BANNER or
		// GOOGLE_DFP go to the main activity; supported ones, and unflagged clips, become feed
		// rows.
		if (onDisplayExternalBehavior(clipJSON) && !isExternalClipProviderSupported(clipJSON)) {
			processDynamicClip(clipJSON);
		} else {
			if (isGridViewEnabled()) {
				mFeedListGridViewAdapter.add(feedStreamJSONObject(clipJSON));
			} else {
				mFeedListViewAdapter.add(feedStreamJSONObject(clipJSON));
			}
		}
	}

	public boolean onDisplayExternalBehavior(JSONObject clipJSON) {
		try {
			General.Log.v();

		} catch (Exception e) {
		}

		return Boolean.valueOf(General.getText(clipJSON, "on-display-external-behavior", String.valueOf(false)));
	}

	private JSONObject getExternalClipProvider(JSONObject clipJSON) {
		try {
			General.Log.v();

		} catch (Exception e) {
		}

		JSONObject externalBehaviorParams;
		try {
			externalBehaviorParams = new JSONObject(General.getText(clipJSON, "external-behavior-params"));
			if (externalBehaviorParams != null) {
				JSONArray providerListArray = externalBehaviorParams.getJSONArray("provider_list");
				if (providerListArray != null && providerListArray.length() > 0) {
					// Only the first provider in "provider_list" is used; any parse failure or an
					// empty list returns null.
					return (JSONObject) providerListArray.get(0);
				}
			}
		} catch (Exception e) {
		}

		return null;
	}

	private String getExternalClipProviderName(JSONObject clipJSON) {
		try {
			General.Log.v();

		} catch (Exception e) {
		}

		JSONObject provider = getExternalClipProvider(clipJSON);
		if (provider != null) {
			// getText is assumed non-null here; a missing name would throw before the empty check.
			String providerName = General.getText(provider, "name").toUpperCase();
			if (!TextUtils.isEmpty(providerName)) {
				return providerName.toUpperCase();
			}
		}
		return null;
	}

	private boolean isExternalClipProviderSupported(JSONObject clipJSON) {
		try {
			General.Log.v();

		} catch (Exception e) {
		}

		String providerName = getExternalClipProviderName(clipJSON);
		if (!TextUtils.isEmpty(providerName)) {
			// Names are compared in upper case, so "mopub" in the feed matches "MOPUB".
			if (providerName.equals("MOPUB") || providerName.equals("MOPUB_BANNER") || providerName.equals("GOOGLE_DFP")) {
				return true;
			}
		}
		return false;
	}

	private void processDynamicClip(JSONObject clipJSON) {
		try {
			General.Log.v();

		} catch (Exception e) {
		}

		getMainActivity().appendExternalClip(clipJSON);
	}

	private void processExternalClip(JSONObject clipJSON) {
		try {
			General.Log.v();

		} catch (Exception e) {
		}

		String providerName = getExternalClipProviderName(clipJSON);
		if (!TextUtils.isEmpty(providerName)) {
			// Unknown provider names are ignored, so such a clip produces nothing.
			if (providerName.equals("MOPUB")) {
				processExternalMoPubClip(clipJSON);
			} else if (providerName.equals("MOPUB_BANNER")) {
				processExternalMoPubBannerClip(clipJSON);
			} else if (providerName.equals("GOOGLE_DFP")) {
				processExternalGoogleBannerClip(clipJSON);
			}
		}
	}
}
