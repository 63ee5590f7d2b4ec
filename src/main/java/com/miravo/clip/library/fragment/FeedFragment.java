package com.miravo.clip.library.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedFeaturedViewAdapter;
import com.miravo.clip.library.adapter.FeedListGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.FeedFeaturedCell;
import com.miravo.clip.library.view.FeedStreamAudioListViewCell;
import com.miravo.clip.library.view.FeedStreamGridViewCell;
import com.miravo.clip.library.view.FeedStreamListGridViewCell;
import com.miravo.clip.library.view.FeedStreamListViewCell;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.miravo.library.utility.Network;
import com.miravo.utility.StationFeedStartSource;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback, MoPubView.BannerAdListener {
	
	/**
	 * Middle part of a preference key. The full key is the package name, then this text, then the
	 * feed station code, so each station has its own flag. onShouldImageBeShown writes true on the
	 * first splash load for a station and only shows the splash once the flag is already true.
	 */
	private static final String SHOW_SPONSORED_SPLASH = ".FeedFragment.SHOW_SPONSORED_SPLASH_";
	
	/**
	 * Section names are upper-cased before they go to clipMaterialize, clipStream and the
	 * impression recorders, so those calls receive "NOW PLAYING", "FEATURED" and "GENERAL FEED".
	 */
	public static final String SECTION_NOW_PLAYING = "Now Playing";
	public static final String SECTION_FEATURED = "Featured";
	public static final String SECTION_GENERAL_FEED = "General Feed";
	/**
	 * Thumb states sent by nowPlayingThumbs. setNowPlayingThumbState compares the server's
	 * thumb_state with these values ignoring case, so "THUMBS_UP" counts as an up vote.
	 */
	private static final String NOW_PLAYING_THUMBS_UP = "thumbs_up";
	private static final String NOW_PLAYING_THUMBS_DOWN = "thumbs_down";
	
	//Arguments
	private boolean mStreamAutoStart = false;

	/** The only now playing. */
	private boolean mOnlyNowPlaying = false;

	/** Fragment's streaming. */
	private boolean mStreaming = false;
	/**
	 * Set by loadFeedConfiguration when the "type" argument upper-cases to "ARTIST". While true,
	 * the grid, basic and basic_featured modes are all off whatever the layout, and the radio,
	 * streaming, favorite and thumbnail-tap controls are not set up.
	 */
	private boolean mArtistFeed = false;
	/**
	 * Set when "type" upper-cases to "DJ". Like the artist flag, it turns off the three layout
	 * modes and the radio button. configureArtistList then checks the personality's own station
	 * JSON as well as the current station's.
	 */
	private boolean mPersonalityFeed = false;
	
	/**
	 * Serializable "source" argument. When it is non-null, onThemeInitialized and onDisable report
	 * feed start and stop events, and loadPayload may also record the feed menu station code.
	 */
	private StationFeedStartSource mSource = null;
	
	/** The station code. */
	private String mStationCode = null;
	
	/**
	 * Clip id of the clip now shown in the now-playing section, taken from "clip-id" in
	 * refreshNowPlayingView. The favorite, lyrics and thumbnail handlers send it, and a favorite
	 * tap does nothing while it is null.
	 */
	private String mNowPlayingStuntClipID = null;
	/**
	 * Clip ids of non-song now_playing chits collected by refreshView. A thumbnail tap joins them
	 * with commas; when the list is non-empty the haptic feedback becomes a long press and, in the
	 * classic list mode, the promotion star is shown.
	 */
	private ArrayList<String> mNowPlayingEntourageStuntClipIDs;
	
	/** The playlist code. */
	private String mPlaylistCode = null;
	
	/**
	 * Lives in the action bar's custom view. configureActionBar finds it again each time the bar
	 * is rebuilt and copies over the text of the previous instance so the song line survives.
	 */
	private TextView mNowPlayingSubtitle = null;
	/**
	 * Action bar title view. resolveNowPlayingTitle does nothing until this is set and the theme
	 * is initialized.
	 */
	private TextView mNowPlayingTitle = null;
	/**
	 * Grid mode only. Shows the clip subtitle, and becomes tappable with the theme color when the
	 * clip has an associated_artist_id.
	 */
	private TextView mNowPlayingArtist = null;
	/**
	 * In grid mode this is the icon in the artist row of the more panel; in the classic list mode
	 * it is the button in the now-playing section. The basic modes leave it unset.
	 */
	private TextView mNowPlayingArtistList = null;
	/**
	 * Grid mode only. Despite the name it shows the clip title, and its text goes to the lyrics
	 * screen as "song".
	 */
	private TextView mNowPlayingAlbum = null;
	
	// Now Playing Thumbs
	/** The Now Playing Thumbnail. */
	private ImageView				mNowPlayingThumbnail;
	
	/** The Now Playing Promotion. */
	private ImageView				mNowPlayingPromotion;
	/**
	 * Assigned only for non-artist, non-basic modes. Shown when the clip's free-music-type is
	 * true.
	 */
	private ImageView mNowPlayingFreeBanner = null;
	/**
	 * Grid mode only. Visible only while the more panel is open and the now-playing clip is a song
	 * with lyrics available.
	 */
	private TextView mNowPlayingLyrics = null;
	/**
	 * Icon in the more panel's on-air row. The row is shown when the station JSON has has_calendar
	 * true.
	 */
	private TextView mNowPlayingOnAir = null;
	
	/** The Now Playing Streaming. */
	private TextView				mNowPlayingStreaming;
	
	// Radio
	/** The now playing radio. */
	private TextView				mNowPlayingRadio;
	
	// Favorites
	/** The now playing favorite. */
	private TextView				mNowPlayingFavorite;
	
	/** The now playing progress bar. */
	private ProgressBar				mNowPlayingProgressBar;
	/**
	 * Last known thumb state, from the clip's thumb_state or from onNowPlayingThumbsPostResult.
	 * Values other than the two constants leave the favorite icon as it was.
	 */
	private String mNowPlayingFavoriteState = null;
	/**
	 * True when isSongType accepts the now-playing clip. Gates the favorite button, the lyrics
	 * button and the grid long-press.
	 */
	private boolean mNowPlayingSongType;
	/**
	 * Parsed from "lyrics_available" with Boolean.valueOf, so anything but "true" in any case
	 * gives false.
	 */
	private boolean mNowPlayingLyricsAvailable = false;
	/**
	 * Built only for the multi-stream classic layouts; the single-stream setup sets it to null.
	 * Checked selects the secondary stream, unchecked the primary.
	 */
	private Switch mSwitchStream = null;
	/**
	 * Shows the name of the station the switch currently selects.
	 */
	private TextView mSwitchText = null;
	
	/**
	 * Grid mode only. Its tag holds 1 while the more panel is open; a null tag or 0 means closed,
	 * and moreToggleOpen reads it that way.
	 */
	private TextView mMoreToggle = null;	
	
	/** The more toggle view. */
	private View					mMoreToggleView;
	
	/**
	 * Root of the inflated layout; every section view is looked up through it.
	 */
	private View mFeedFragmentView = null;
	/**
	 * Added to the playlist as header view, so the list's position 0 is this header and feed rows
	 * start at position 1.
	 */
	private View mPlaylistHeaderView = null;
	
	/**
	 * The playlist list view.
	 */
	private ListView				mPlaylistListView;
	
	// Playlists
	/**
	 * The feed list view adapter.
	 */
	private FeedListViewAdapter		mFeedListViewAdapter;
	
	// Controls
	/**
	 * The feed list grid view adapter.
	 */
	private FeedListGridViewAdapter mFeedListGridViewAdapter;
	
	/**
	 * The Featured section view.
	 */
	private View					mFeaturedSectionView;
	/**
	 * Used only in the classic layout, the one that is neither tiled nor basic.
	 */
	private ListView mFeaturedListView = null;
	
	/**
	 * Feed for mFeaturedListView; created in configureFeatured, so it exists only in the classic
	 * layout.
	 */
	private FeedFeaturedViewAdapter mFeedFeaturedViewAdapter = null;
	
	/**
	 * The Featured section cover flow view.
	 */
	private View					mFeaturedSectionCoverFlowView;
	/**
	 * Horizontal scroller for the featured cover flow used by the tiled and basic_featured
	 * layouts.
	 */
	private HorizontalScrollView mFeaturedCoverFlowScrollView = null;	
	
	/**
	 * The Featured coverflow horizontal view.
	 */
	private ViewGroup				mFeaturedCoverFlowHorizontalView;
	/**
	 * Arrow views. The "Right" view shows the left-chevron glyph and steps to the previous item;
	 * the "Left" view shows the right-chevron glyph and steps to the next one.
	 */
	private View mScrollFeaturedCoverFlowLeft = null;
	private TextView mScrollFeaturedCoverFlowLeftArrow = null;
	private View mScrollFeaturedCoverFlowRight = null;
	private TextView mScrollFeaturedCoverFlowRightArrow = null;
	
	/**
	 * The now playing section view.
	 */
	private View					mNowPlayingSectionView;
	
	// Values
	/** The already enabled. */
	private boolean					mAlreadyEnabled			= false;
	/**
	 * Turned true once the shared clip has been handed to the activity, so later enables do not
	 * show it again.
	 */
	private boolean mSharedClipShown = false;
	
	/** The theme initialized. */
	private boolean					mThemeInitialized		= false;
	/**
	 * Layout name from the "layout" argument or the station JSON. Only exact "tiled", "basic" and
	 * "basic_featured" set a flag; any other value, including the station default "classic", gives
	 * the classic layout.
	 */
	private String mThemeLayout = null;
	
	/** The theme tiled layout. */
	private boolean mThemeTiledLayout = false;
	/**
	 * Basic layouts show only the now-playing section; basic_featured adds the cover flow but no
	 * playlist.
	 */
	private boolean mThemeBasicLayout = false;
	private boolean mThemeBasicFeaturedLayout = false;
    /**
     * Accent color given to Color.parseColor in grid mode, so it must be a string that method
     * accepts, such as "#RRGGBB".
     */
    private String mThemeColor = "#000000";
	/**
	 * Background for the cover flow, the grid adapter and the tiled playlist divider.
	 */
	private String mThemeBGColor = "#000000";
	
	/**
	 * Previous scroll values, -1 until the first onScroll. Comparing them with the new values
	 * tells the scroll listener the direction.
	 */
	private int mPriorFirstVisibleItem = -1;
	private int mPriorVisibleItemCount = -1;
	private int mPriorTotalItemCount = -1;

	/** The dynamic clips cache. */
	private Map<String, JSONObject> mAdClips;
	/**
	 * Maps clip-id to ad clip JSON from the dynamic clips preference. Set to null on every new
	 * clip stream result; resolveExternalClips uses it to swap in replacements for unsupported
	 * external clips.
	 */
	private Map<String, View> mAdViews = null;
	
	/**
	 * Makes the sponsored splash load at most once for each fragment instance.
	 */
	private boolean mSponsorSplashLoaded = false;
	private ImageView mSponsoredSplash = null;
	/**
	 * From the "sponsoredURL" argument; an empty or missing value skips the splash.
	 */
	private String mSponsoredPageURL = null;
	/**
	 * Milliseconds the splash stays before fading, worked out in loadSponsoredSplash.
	 */
	private long mSponsoredSplashDelay = 0;
	
	/** The clip list. */
	private String mClipList = null;
	/**
	 * Saved by onDisable from LocalModel and written back by refreshFeed before the next fetch, so
	 * a station's stream pair is restored when the fragment comes back.
	 */
	private String mPrimaryStreamingStationCode = null;
	private String mSecondaryStreamingStationCode = null;
	/**
	 * From the "title" argument; when non-empty it replaces the station name in the action bar
	 * title.
	 */
	private String mStationTitle = null;
	
	/**
	 * From "clip_share_id"; processSharedClip passes it to the activity once.
	 */
	private String mClipShareId = null;

	/** The stream already auto started. */
	private boolean mStreamAlreadyAutoStarted = false;
	
	/**
	 * Non-null only while an automatic cover-flow advance is scheduled; the posted Runnable checks
	 * it so a cancelled timer does nothing.
	 */
	private Handler mAutomaticScrollFeaturedHandler = null;
	
	/**
	 * Non-null only while the automatic player bar restore is pending.
	 */
	private Handler mAutomaticPlayBarHandler = null;
	/**
	 * True only while the scroll listener has hidden the player bar; canShowAudioPlayerBar and the
	 * restore paths clear it.
	 */
	private boolean mAudioBarAutomaticallyHidden = false;
	
	// Runs once after the first layout pass, then unregisters itself
	private ViewTreeObserver.OnGlobalLayoutListener mFeedOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		
		@Override
		@SuppressLint("NewApi")
		public void onGlobalLayout() {
			
			try {
				General.Log.v();
			} catch (Exception e) { }
			
			// Sets the parallax positions for the list's first layout, before any scroll event
			// arrives.
			onScrollChanged();
			
			ViewTreeObserver viewTreeObserver = mPlaylistListView.getViewTreeObserver();
			// removeOnGlobalLayoutListener exists from API 16; older releases only have
			// removeGlobalOnLayoutListener, which does the same job.
			if(Build.VERSION.SDK_INT >= 16) {
				
				viewTreeObserver.removeOnGlobalLayoutListener(this);
			}
			else {
				
				viewTreeObserver.removeGlobalOnLayoutListener(this);
			}
		}
	};
	
	// Hides the audio player bar when scrolling down and restores it when scrolling up
	private AbsListView.OnScrollListener mFeedOnScrollListener = new AbsListView.OnScrollListener() {
		
		// Only logs; the bar logic reacts to position changes in onScroll, not to scroll states.
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			try {
				General.Log.v(String.format("Scroll : %d", scrollState));
			} catch (Exception e) { }
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
			try {
				General.Log.v(String.format("First Visible: %d Visible Count: %d Total Items: %d", firstVisibleItem, visibleItemCount, totalItemCount));
			} catch (Exception e) { }
			
			// Acts only after the first enable and only when the list does not fit on screen, so a
			// short list where every row is visible never hides the bar.
			if(mAlreadyEnabled && visibleItemCount != totalItemCount) {
				
				// Scrolling up restores the bar: the first visible row moved up, or stayed while
				// fewer rows are visible. For example first 4 then 3 restores.
				if(mAudioBarAutomaticallyHidden && 
				   (mPriorFirstVisibleItem > firstVisibleItem || 
				    mPriorFirstVisibleItem == firstVisibleItem && mPriorVisibleItemCount > visibleItemCount)) {
					
					restoreAudioPlayerBar();
					mAudioBarAutomaticallyHidden = false;
				}
				else if(!mAudioBarAutomaticallyHidden && 
						(mPriorFirstVisibleItem < firstVisibleItem || 
						 mPriorFirstVisibleItem == firstVisibleItem && mPriorVisibleItemCount < visibleItemCount && mPriorVisibleItemCount != mPriorTotalItemCount)) {
					
					// Scrolling down hides the bar: the first visible row moved down, or stayed
					// while more rows became visible, unless every row was visible before. For
					// example first 3 then 4 hides.
					hideAudioPlayerBar();
					mAudioBarAutomaticallyHidden = true;
				}
			}
			
			// Each scroll event cancels the pending restore, and while the bar is hidden a new
			// 2500 ms restore is queued, so the bar returns 2.5 s after the last scroll event.
			cancelRedisplayPlayerBar();
			if(mAudioBarAutomaticallyHidden) {
				
				automaticallyRedisplayPlayerBar();
			}
			
			// Kept for the next comparison; they must be stored after the direction test, not
			// before.
			mPriorFirstVisibleItem = firstVisibleItem;
			mPriorVisibleItemCount = visibleItemCount;
			mPriorTotalItemCount = totalItemCount;
			
			// Moves the header-bound sections with the list on every scroll step.
			onScrollChanged();
		}
	};
	
	// Position 0 is the list header, so feed items are offset by one
	private AdapterView.OnItemClickListener mFeedOnItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View feedStreamCell, int position, long id) {
			
			try {
				General.Log.v();
			} catch (Exception e) { }
			
			if(position > 0) {
				
				// Audio cells get their own cast; every other cell is cast to
				// FeedStreamListViewCell, so rows of a third class would throw here.
				if(feedStreamCell instanceof FeedStreamAudioListViewCell) {
					
					((FeedStreamAudioListViewCell) feedStreamCell).showProgress(true);
				}
				else {
					
					((FeedStreamListViewCell) feedStreamCell).showProgress(true);
				}
				
				// For example a tap on list position 3 reads adapter item 2; the tapped position
				// is passed on unchanged as the 1-based feed position.
				FeedStreamJSONObject feedStreamJSONObject = (FeedStreamJSONObject) mFeedListViewAdapter.getItem(position - 1);
				feedOnItemClick(feedStreamJSONObject, feedStreamCell, position);
			}
		}
	};
	
	private DialogInterface.OnDismissListener mBusyViewOnDismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			
			try {
				General.Log.v();
			} catch (Exception e) { }
			
			// Runs whenever the busy overlay closes, including the back key, so any progress
			// indicator started by a tap is cleared.
			mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
			
			// Basic layouts have no lists, so there is no selection to clear.
			if(!isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
				
				mPlaylistListView.clearChoices();
				// Grid mode has only the playlist adapter; the classic mode also clears and
				// redraws the featured list so row spinners reset.
				if(isGridViewEnabled()) {
					
					mFeedListGridViewAdapter.notifyDataSetChanged();
				}
				else {
					
					mFeaturedListView.clearChoices();
					mFeedFeaturedViewAdapter.notifyDataSetChanged();
					mFeedListViewAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	/**
	 * Factory; every setting is read later from these arguments by loadFeedConfiguration and
	 * loadPayload.
	 */
	public static FeedFragment create(Bundle bundle) {
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		FeedFragment feedFragment = new FeedFragment();
		feedFragment.setArguments(bundle);
		return feedFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		
		super.onCreateView(layoutInflater, viewGroup, bundle);
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		// Inflated without attaching, because the framework adds the returned view to the
		// container.
		mFeedFragmentView = layoutInflater.inflate(R.layout.feed_fragment, viewGroup, false);
		// Must run before initializeControls, since the header layout depends on the artist flag
		// it sets.
		loadFeedConfiguration();
		// Artist feeds get their black background and action bar here; other feeds configure the
		// bar once the theme is known.
		if(isArtistFeed()) {
			
			mFeedFragmentView.setBackgroundResource(R.color.color_black);
			configureActionBar();
		}
		// Only the header is built here; the theme-dependent sections wait for
		// initializeThemedControls, when the layout is known.
		initializeControls(layoutInflater);
			
		return mFeedFragmentView;
	}	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		// The first enable happens here, after the view exists, because onEnable looks up views.
		onEnable();
	}
	
	@Override
	public boolean onBackPressed(boolean keyDown) { 
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		// Closes any pending busy state before the base class handles the key; the progress bar
		// may not exist yet, hence the null check.
		BusyView.Hide();
		if(mNowPlayingProgressBar != null) {
			
			mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
		}
		return super.onBackPressed(keyDown);
	}
	
	@Override
	public void onEnable() {
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		// Puts back a player bar the scroll listener may have hidden earlier.
		restoreAudioPlayerBar();
		// Re-reads the arguments on every enable; values missing from the bundle keep what earlier
		// calls stored.
		loadPayload();
		
		// After a return to this screen, stale row selections and spinners are cleared and the
		// lists redrawn.
		if(mThemeInitialized && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
	    	
	    	mPlaylistListView.clearChoices();
			if(isGridViewEnabled()) {
				
				mFeedListGridViewAdapter.notifyDataSetChanged();	
			}
			else {
				
				mFeaturedListView.clearChoices();
				mFeedFeaturedViewAdapter.notifyDataSetChanged();
				mFeedListViewAdapter.notifyDataSetChanged();					
			}
		}
		
		getMainActivity().refreshClipCache();
		
		// onDisable clears mAlreadyEnabled, so after a disable the next enable takes the else
		// branch again. That branch reaches onEnabled through loadSponsoredSplash, which calls it
		// directly once the splash has already been loaded.
		if(mAlreadyEnabled) {
			
			configure();
		}
		else {
			
			// The flag was false in this branch, so the toggle sets it true; refreshFeed, called
			// later through onEnabled, requires it.
			mAlreadyEnabled = !mAlreadyEnabled;
			
			loadSponsoredSplash();
		}
	}
	
	public void onEnabled() {
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		// Starts the feed fetch; results arrive in onFeedResult or onClipStreamResult.
		refreshFeed();

		// When the theme is already built, its setup runs now; otherwise initializeThemedControls
		// or onFeedResult calls onThemeInitialized once it is built.
		if(mThemeInitialized) {
			
			onThemeInitialized();
		}	
	}
	
	public void onThemeInitialized() {
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		// The radio button exists only on plain station feeds; the streaming button exists on
		// every non-artist feed.
		if(!isArtistFeed() && !isPersonalityFeed()) {
			
			configureRadioButton();
		}
		if(!isArtistFeed()) {
			
			configureStreamingButton();
		}
		
		setStreamSwitchState();
		startMonitoringNetworkConnectivity();
		startMonitoringAppPreferences();
		
		// Reports the feed start with the station argument, or LocalModel's feed station code when
		// there was none.
		if(mSource != null) {
			
			if(mStationCode == null) {
			
				getMainActivity().eventStationFeedStart(mSource, LocalModel.getFeedStationCode());
			}
			else {
				
				getMainActivity().eventStationFeedStart(mSource, mStationCode);
			}
		}
		
		processSharedClip();
		
		getMainActivity().onFeedFragmentEnabled();
	}
	
	private void processSharedClip() {
		
		try {
			General.Log.v();
		} catch (Exception e) { }	
		
		// Runs at most once per fragment, and only when a shared clip id was passed.
		if(!mSharedClipShown && mClipShareId != null) {
			
			// Waits 1500 ms so the feed screen is in place before the activity shows the shared
			// clip.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					mSharedClipShown = !mSharedClipShown;
					getMainActivity().processSharedClip(mClipShareId);
				}
		    }, 1500);		
		}
	}
	@Override
	public void onDisable() {
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		// Teardown runs only after an enable, so a second onDisable in a row does nothing.
		if(mAlreadyEnabled) {
			
			// Stops the clip stream polling and the expiry, network and preference monitors that
			// onThemeInitialized and refreshNowPlayingView started.
			stopPollingClipStream(this);
			stopMonitoringExpiringSoon();
			stopMonitoringNetworkConnectivity();
			stopMonitoringAppPreferences();
			
			cancelAutomaticallScrollFeaturedLeft();
			
			// Called for its side effect of clearing the auto-hidden flag.
			canShowAudioPlayerBar();
			
			if(mStationCode == null) {
				
				getMainActivity().eventStationFeedStop(LocalModel.getFeedStationCode());
			}
			else {
				
				getMainActivity().eventStationFeedStop(mStationCode);
			}
			
			getMainActivity().unRegisterPINCell();
			// A dialog dismiss failure must not stop the rest of the teardown.
			try {
				
				getMainActivity().onDismissDialog();
			}
			catch(Exception ex) { }
			
			// Records the station codes LocalModel holds now, so refreshFeed can restore them when
			// this fragment is enabled again after other screens have changed them.
			mStationCode = LocalModel.getFeedStationCode();
			
			mPrimaryStreamingStationCode = LocalModel.getPrimaryStreamingStationCode();
			mSecondaryStreamingStationCode = LocalModel.getSecondaryStreamingStationCode();
			
			// Plain station feeds store their station as the artist station code; artist and
			// personality feeds leave it.
			if(!isArtistFeed() && !isPersonalityFeed()) {
				
				LocalModel.setArtistStationCode(mStationCode);	
			}
			
			// Closed without animation so the panel is shut when the user returns.
			if(isGridViewEnabled()) {
				
				closeMoreToggle(false);
			}
			
			// Destroys loaded ad views and drops the map; the next clip stream result requests
			// fresh ads.
			unregisterAdViews();
			
			mAlreadyEnabled = false;
		}
	}
	
	@Override
	public void audioPlayerBarVisibilityChanged() {
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		// Only the basic_featured layout pins the cover flow to the bottom of the screen.
		if(isBasicFeaturedViewEnabled()) {

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mFeaturedSectionCoverFlowView.getLayoutParams());
			layoutParams.gravity = Gravity.BOTTOM;
			
			// The bottom margin matches the player bar: 50 scaled by density, so density 2 gives
			// 100 px, and 0 when the bar is hidden.
			layoutParams.setMargins(0, 0, 0, getMainActivity().isAudioPlayBarVisible() ? (int)(50 * LocalModel.getDensity()) : 0);
			mFeaturedSectionCoverFlowView.setLayoutParams(layoutParams);
		}
	}
	
	@Override
	public boolean canShowAudioPlayerBar() {
		
		try {
			General.Log.v();
		} catch (Exception e) { }

		// The bar may show at any time; the flag is cleared so the scroll listener does not
		// restore a bar it did not hide.
		mAudioBarAutomaticallyHidden = false;
		
		return true;
	}
	
	private void loadSponsoredSplash() {
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		// The app-level setting is text, and Boolean.parseBoolean treats anything but "true" as
		// false.
		boolean sponsoredPagesEnabled = Boolean.parseBoolean(LocalModel.getMAMSAppSponsoredPagesEnabled("false"));
		if(sponsoredPagesEnabled && !mSponsorSplashLoaded) {

			// Set before the download so a second enable does not start another splash.
			mSponsorSplashLoaded = !mSponsorSplashLoaded;
			mSponsoredSplash = (ImageView)mFeedFragmentView.findViewById(R.id.sponsor_splash);
			
			Bundle bundle = getArguments();
			if(bundle != null) {
			
				// When a splash URL is present, the download's callback (onShouldImageBeShown)
				// calls onEnabled, and the early return keeps onEnabled from running twice.
				mSponsoredPageURL = bundle.getString("sponsoredURL");
				if(mSponsoredPageURL != null && mSponsoredPageURL.length() > 0) {

					try {
						
						// The delay is sponsoredTime seconds plus 750 ms, so "2.5" gives 3250 ms;
						// text that is not a number, or no value, falls back to 1750 ms.
						mSponsoredSplashDelay = (long)(Double.valueOf(bundle.getString("sponsoredTime")) * 1000) + 750;
					}
					catch(NumberFormatException | NullPointerException ex) {
						
						mSponsoredSplashDelay = 1750;
					}
				
					// -1 sizes pass the image through without a target size; this fragment is the
					// callback.
					LocalModel.getSharedImageManager().download(mSponsoredPageURL, -1, -1, mSponsoredSplash, null, this);
					
					return;
				}
			}
		}
		// Reached when splashes are off, already shown, or no URL was passed.
		onEnabled();
	}
	
	private void loadFeedConfiguration () {
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		Bundle bundle = getArguments();
		if(bundle != null) {
			
			// Only "ARTIST" and "DJ", in any case, set a flag; any other non-empty type clears
			// both, and a missing type leaves them unchanged.
			String feedType = bundle.getString("type");
			if(feedType != null && !feedType.isEmpty()) {
				
				mArtistFeed = feedType.toUpperCase(Locale.ROOT).equals("ARTIST");
				mPersonalityFeed = feedType.toUpperCase(Locale.ROOT).equals("DJ");
			}
			
			String title = bundle.getString("title");
			if(title != null) {
				
				mStationTitle = title;
			}
		}
	}
	
	private void loadPayload() {

		try {
			General.Log.v();
		} catch (Exception e) { }
		
		Bundle bundle = getArguments();
		if(bundle != null) {
			
			// Each value overwrites its field only when present, so an argument missing on a later
			// enable keeps the earlier value.
			StationFeedStartSource source = (StationFeedStartSource) bundle.getSerializable("source");
			if(source != null) {
				
				mSource = source;
			}
			
			String station = bundle.getString("station");
			if(station != null) {
				
				mStationCode = station;
				
			} 
			
			String clipShareId = bundle.getString("clip_share_id");
			if(clipShareId != null) {
				
				mClipShareId = clipShareId;
				
			} 

			// Boolean.valueOf gives true only for "true" ignoring case; "yes" or "1" give false.
			String streamAutoStart = bundle.getString("auto_start");
			if(streamAutoStart != null && !streamAutoStart.isEmpty()) {
				
				mStreamAutoStart = Boolean.valueOf(streamAutoStart);
			}
			
			String onlyNowPlaying = bundle.getString("only_now_playing");
			if(onlyNowPlaying != null && !onlyNowPlaying.isEmpty()) {
				
				mOnlyNowPlaying = Boolean.valueOf(onlyNowPlaying);
			}
			
			String streaming = bundle.getString("streaming");
			if(streaming != null && !streaming.isEmpty()) {
				
				mStreaming = Boolean.valueOf(streaming);
			}
			
			String playlistCode = bundle.getString("playlist_feed_code");
			if(playlistCode != null && !playlistCode.isEmpty()) {
				
				mPlaylistCode = playlistCode;
			}		
			
			// Layout and colors from the arguments are read only before the themed views are
			// built, because the layout decides which views exist.
			if(!mThemeInitialized) {
				
				mThemeLayout = bundle.getString("layout");
		        if(mThemeLayout != null) {

		        	// Each flag is true only for an exact, case-sensitive match; "Tiled" leaves
		        	// all three false and the feed uses the classic layout.
		        	try {
		        		
		        		mThemeTiledLayout = mThemeLayout.equals("tiled");
		        	}
		        	catch(Exception ex) {
		        		
		        		mThemeTiledLayout = false;
		        	}
		        	try {
		        		
		        		mThemeBasicLayout = mThemeLayout.equals("basic");
		        	}
		        	catch(Exception ex) {
		        		
		        		mThemeBasicLayout = false;
		        	}
		        	try {
		        		
		        		mThemeBasicFeaturedLayout = mThemeLayout.equals("basic_featured");
		        	}
		        	catch(Exception ex) {
		        		
		        		mThemeBasicFeaturedLayout = false;
		        	}
		        	
		        	// Colors replace the defaults only when non-empty, and must be strings
		        	// Color.parseColor accepts.
		        	String themeColor = bundle.getString("themeColor");
		        	if(themeColor != null && !themeColor.isEmpty()) {
		        		
		        		mThemeColor = themeColor;
		        	}
		        	String themeBGColor = bundle.getString("themeBackgroundColor");
		        	if(themeBGColor != null && !themeBGColor.isEmpty()) {
		        		
		        		mThemeBGColor = themeBGColor;
		        	}
		        	
		        	// Without a station argument the themed views are built now from the argument
		        	// layout; with one, they are built after onFeedResult, when the station JSON
		        	// is available.
		        	if(mStationCode == null) {
		        	
		        		initializeThemedControls();
		        	}
		        }
			}
		}
		
		// The feed menu station code is set only when a source was given and either the app is a
		// web-launch app or the source is not the plain feed start.
		if(mSource != null && 
		   (LocalModel.getMAMSIsWebLaunchApp() || mSource != StationFeedStartSource.START_SOURCE_FEED)) {
			
			if(mStationCode == null) {
				
				LocalModel.setFeedMenuStationCode(LocalModel.getFeedStationCode());
			}
			else {
			
				LocalModel.setFeedMenuStationCode(mStationCode);
			}
		}
		
		// With no station argument the streaming station codes are cleared and the action bar and
		// controls are set up at once.
		if(mStationCode == null) {               
						
			LocalModel.setPrimaryStreamingStationCode(null);
			LocalModel.setSecondaryStreamingStationCode(null);
			LocalModel.setAdHocStreamingStationCode(null);
			configure();
		}
	}	
	
	private void initializeControls(LayoutInflater layoutInflater) {
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		configureHeader(layoutInflater);
	}

    /**
     * Reads the station's layout and colour settings once, then builds the
     * feed views that fit the chosen layout.
     */
    private void initializeThemedControls() {

        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        // Runs once; the flag is flipped at the end, after every view exists.
        if (!mThemeInitialized) {

            if (mThemeLayout == null) {

                // When no layout came from the arguments, the station JSON supplies it, with
                // "classic" as the default and the current colors as fallbacks.
                JSONObject currentStation = resolveCurrentStationJSON();

                if (currentStation != null) {
                    mThemeLayout = General.getText(currentStation, "layout", "classic");
                    mThemeTiledLayout = mThemeLayout.equals("tiled");
                    mThemeBasicLayout = mThemeLayout.equals("basic");
                    mThemeBasicFeaturedLayout = mThemeLayout.equals("basic_featured");
                    mThemeColor = General.getText(currentStation, "theme_color", mThemeColor);
                    mThemeBGColor = General.getText(currentStation, "theme_background_color", mThemeBGColor);
                    // Posting defers onThemeInitialized until the rest of this method has built
                    // the views it configures.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            onThemeInitialized();
                        }
                    });

                }
            }

            // Must come first: it chooses mNowPlayingSectionView and the thumbnail that the later
            // steps and most handlers use.
            configureNowPlaying();

            // Basic layouts have no playlist; basic_featured adds only the cover flow.
            if (isBasicViewEnabled() || isBasicFeaturedViewEnabled()) {
                initializeNowPlayingView();

                if (isBasicFeaturedViewEnabled()) {
                    configureFeaturedCoverFlow(getMainActivity().getLayoutInflater());
                }

            } else {
                // Tiled uses the cover flow and grid playlist, classic the featured list and list
                // playlist.
                if (mThemeTiledLayout) {
                    configureFeaturedCoverFlow(getMainActivity().getLayoutInflater());
                } else {
                    configureFeatured(getMainActivity().getLayoutInflater());
                }

                configurePlaylist(getMainActivity().getLayoutInflater());
            }

            // The flag is true from here on, so later calls return at once.
            mThemeInitialized = !mThemeInitialized;

            configure();
        }
    }

    @SuppressLint("InflateParams")
    private void configureHeader(LayoutInflater inflater) {
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }
        // Inflated with no parent, since the list adds it as a header later.
        if (isArtistFeed()) {
            mPlaylistHeaderView = inflater.inflate(R.layout.feed_header_artist, null);
        } else {
            mPlaylistHeaderView = inflater.inflate(R.layout.feed_header, null);
        }
    }

    private void configureNowPlaying()
    {
        try {
            General.Log.v();
        } catch (Exception e) {}

        //Player Stream UI...
        configureNowPlayingStreams();

        // Each now-playing layout variant has its own progress bar with this id.
        mNowPlayingProgressBar = (ProgressBar) mNowPlayingSectionView.findViewById(R.id.progress_bar);

        // Grid mode shows song and artist as scrolling text; setSelected(true) lets the marquee
        // scroll.
        if (isGridViewEnabled())
        {
            mNowPlayingAlbum = (TextView) mNowPlayingSectionView.findViewById(R.id.album);
            mNowPlayingAlbum.setTypeface(LocalModel.getArtistTypefaceBold());
            mNowPlayingAlbum.setTextSize(20f);
            mNowPlayingAlbum.setTextColor(getResources().getColor(R.color.color_black));
            mNowPlayingAlbum.setText("");
            mNowPlayingAlbum.setSelected(true);

            mNowPlayingArtist = (TextView) mNowPlayingSectionView.findViewById(R.id.artist);
            mNowPlayingArtist.setTypeface(LocalModel.getArtistTypeface());
            mNowPlayingArtist.setTextSize(18f);
            mNowPlayingArtist.setTextColor(getResources().getColor(R.color.color_black));
            mNowPlayingArtist.setText("");
            mNowPlayingArtist.setSelected(true);

            mFeedFragmentView.setBackgroundResource(R.color.color_black);
        }

        // The grid more panel. Every row starts GONE and only appears when openMoreToggle fills
        // the panel.
        if (isGridViewEnabled())
        {
            TextView moreStub = (TextView) mNowPlayingSectionView.findViewById(R.id.more_stub);
            moreStub.setTypeface(LocalModel.getClipAppTypeface());
            moreStub.setText(getMainActivity().getResources().getString(R.string.icon_more));
            moreStub.setTextSize(45f);
            moreStub.setTextColor(getResources().getColor(R.color.color_black));
            moreStub.setVisibility(View.INVISIBLE);

            mMoreToggleView = mFeedFragmentView.findViewById(R.id.more);
            mMoreToggleView.setVisibility(View.VISIBLE);
            // The panel background is tinted white at half opacity.
            ImageView moreBackground = (ImageView) mMoreToggleView.findViewById(R.id.more_background);
            moreBackground.setColorFilter(getResources().getColor(R.color.color_white));
            moreBackground.setAlpha(0.5f);
            mMoreToggle = (TextView) mMoreToggleView.findViewById(R.id.more_toggle);
            mMoreToggle.setTypeface(LocalModel.getClipAppTypeface());
            mMoreToggle.setText(getMainActivity().getResources().getString(R.string.icon_more));
            mMoreToggle.setTextSize(45f);
            mMoreToggle.setTextColor(getResources().getColor(R.color.color_black));
            mMoreToggle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    try {
                        General.Log.v();
                    } catch (Exception e) {}

                    // A haptic failure is logged and ignored so the tap still opens or closes the
                    // panel.
                    try {
                        if (v.isHapticFeedbackEnabled()) {
                            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }catch (Exception e){
                        try {
                            General.Log.w(e.getMessage());
                        } catch (Exception e1) {}
                    }

                    if (moreToggleOpen()) {
                        closeMoreToggle(true);
                    }
                    else
                    {
                        openMoreToggle();
                    }
                }
            });

            // Artist row: opens the artist list when its icon is visible; configureMoreArtistList
            // decides that.
            View artistLayout = mMoreToggleView.findViewById(R.id.artist_layout);
            artistLayout.setVisibility(View.GONE);
            TextView artistText = (TextView) artistLayout.findViewById(R.id.artist_text);
            artistText.setTypeface(LocalModel.getTypeface());
            artistText.setTextSize(20f);
            artistText.setTextColor(getResources().getColor(R.color.color_white));
            mNowPlayingArtistList = (TextView) artistLayout.findViewById(R.id.artist);
            mNowPlayingArtistList.setTypeface(LocalModel.getClipAppTypeface());
            mNowPlayingArtistList.setText(getMainActivity().getResources().getString(R.string.icon_artist_feed));
            mNowPlayingArtistList.setTextSize(45f);
            mNowPlayingArtistList.setTextColor(getResources().getColor(R.color.color_white));
            artistLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    try {
                        General.Log.v();
                    } catch (Exception e) {}

                    try {
                        if (v.isHapticFeedbackEnabled()) {
                            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }catch (Exception e){
                        try {
                            General.Log.w(e.getMessage());
                        } catch (Exception e1) {}
                    }
                    // Acts only while the icon is visible.
                    if (mNowPlayingArtistList.getVisibility() == View.VISIBLE)
                    {
                        getMainActivity().displayArtistListFragment(new Bundle());
                    }
                }
            });

            // On-air row: opens the schedule and closes the panel without animation.
            View onAirLayout = mMoreToggleView.findViewById(R.id.on_air_layout);
            onAirLayout.setVisibility(View.GONE);
            TextView onAirText = (TextView) onAirLayout.findViewById(R.id.on_air_text);
            onAirText.setTypeface(LocalModel.getTypeface());
            onAirText.setTextSize(20f);
            onAirText.setTextColor(getResources().getColor(R.color.color_white));
            mNowPlayingOnAir = (TextView) onAirLayout.findViewById(R.id.on_air);
            mNowPlayingOnAir.setTypeface(LocalModel.getClipAppTypeface());
            mNowPlayingOnAir.setText(getMainActivity().getResources().getString(R.string.icon_dj_feed_3));
            mNowPlayingOnAir.setTextSize(45f);
            mNowPlayingOnAir.setTextColor(getResources().getColor(R.color.color_white));
            onAirLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    try {
                        General.Log.v();
                    } catch (Exception e) {}

                    try {
                        if (v.isHapticFeedbackEnabled()) {
                            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }catch (Exception e){
                        try {
                            General.Log.w(e.getMessage());
                        } catch (Exception e1) {}
                    }
                    if (mNowPlayingOnAir.getVisibility() == View.VISIBLE)
                    {
                        getMainActivity().displayOnAirSchedule();
                        closeMoreToggle(false);
                    }
                }
            });

            // My-stations row: leaves this screen through the activity's back handling.
            View myStationsLayout = mMoreToggleView.findViewById(R.id.my_stations_layout);
            myStationsLayout.setVisibility(View.GONE);
            TextView myStationsText = (TextView) myStationsLayout.findViewById(R.id.my_stations_text);
            myStationsText.setTypeface(LocalModel.getTypeface());
            myStationsText.setTextSize(20f);
            myStationsText.setTextColor(getResources().getColor(R.color.color_white));
            TextView myStations = (TextView) myStationsLayout.findViewById(R.id.my_stations);
            myStations.setTypeface(LocalModel.getClipAppTypeface());
            myStations.setText(getMainActivity().getResources().getString(R.string.icon_browse_stations));
            myStations.setTextSize(45f);
            myStations.setTextColor(getResources().getColor(R.color.color_white));
            myStationsLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    try {
                        General.Log.v();
                    } catch (Exception e) {}

                    try {
                        if (v.isHapticFeedbackEnabled()) {
                            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }catch (Exception e){
                        try {
                            General.Log.w(e.getMessage());
                        } catch (Exception e1) {}
                    }
                    getMainActivity().onBackPressed();
                }
            });

            // Bookmarks row: opens the clip screen.
            View myBookmarksLayout = mMoreToggleView.findViewById(R.id.my_bookmarks_layout);
            myBookmarksLayout.setVisibility(View.GONE);
            TextView myBookmarksText = (TextView) myBookmarksLayout.findViewById(R.id.my_bookmarks_text);
            myBookmarksText.setTypeface(LocalModel.getTypeface());
            myBookmarksText.setTextSize(20f);
            myBookmarksText.setTextColor(getResources().getColor(R.color.color_white));
            TextView myBookmarks = (TextView) myBookmarksLayout.findViewById(R.id.my_bookmarks);
            myBookmarks.setTypeface(LocalModel.getClipAppTypeface());
            myBookmarks.setText(getMainActivity().getResources().getString(R.string.icon_bookmark));
            myBookmarks.setTextSize(45f);
            myBookmarks.setTextColor(getResources().getColor(R.color.color_white));
            myBookmarksLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    try {
                        General.Log.v();
                    } catch (Exception e) {}

                    try {
                        if (v.isHapticFeedbackEnabled()) {
                            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }catch (Exception e){
                        try {
                            General.Log.w(e.getMessage());
                        } catch (Exception e1) {}
                    }
                    getMainActivity().displayClipFragment();
                }
            });
        }

        // Grid-only lyrics button, hidden until refreshNowPlayingLyricsState shows it.
        if (isGridViewEnabled())
        {
            mNowPlayingLyrics = (TextView) mNowPlayingSectionView.findViewById(R.id.lyrics);
            mNowPlayingLyrics.setTypeface(LocalModel.getClipAppTypeface());
            mNowPlayingLyrics.setText(getMainActivity().getResources().getString(R.string.icon_lyrics));
            mNowPlayingLyrics.setTextSize(45f);
            mNowPlayingLyrics.setTextColor(getResources().getColor(R.color.color_black));
            mNowPlayingLyrics.setVisibility((isGridViewEnabled() ? View.GONE : View.INVISIBLE));
            mNowPlayingLyrics.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    try {
                        General.Log.v();
                    } catch (Exception e) {}

                    try {
                        if (v.isHapticFeedbackEnabled()) {
                            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }catch (Exception e){
                        try {
                            General.Log.w(e.getMessage());
                        } catch (Exception e1) {}
                    }
                    // The song and artist come from the grid text views; getText is cast to
                    // String, which holds while the views are given plain strings.
                    if (mNowPlayingLyrics.getVisibility() == View.VISIBLE)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("available", mNowPlayingLyricsAvailable);
                        bundle.putString("clipID", mNowPlayingStuntClipID);
                        bundle.putString("station", LocalModel.getFeedStationCode());
                        bundle.putString("song", (String) mNowPlayingAlbum.getText());
                        bundle.putString("artist", (String) mNowPlayingArtist.getText());
                        getMainActivity().displayLyricsFragment(bundle);
                    }
                }
            });
        }

        // Classic list mode only. The button starts invisible; configureArtistList sets its
        // visibility.
        if (!isArtistFeed() && !isGridViewEnabled() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
        {
            mNowPlayingArtistList = (TextView) mNowPlayingSectionView.findViewById(R.id.artist);
            mNowPlayingArtistList.setTypeface(LocalModel.getClipAppTypeface());
            mNowPlayingArtistList.setText(getMainActivity().getResources().getString(R.string.icon_artist_feed));
            mNowPlayingArtistList.setTextSize(45f);
            mNowPlayingArtistList.setTextColor(getResources().getColor(R.color.color_black));
            mNowPlayingArtistList.setVisibility(View.INVISIBLE);
            mNowPlayingArtistList.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    try {
                        General.Log.v();
                    } catch (Exception e) {}

                    // Prevent repeated quick taps
                    mNowPlayingArtistList.setEnabled(false);

                    try {
                        if (v.isHapticFeedbackEnabled()) {
                            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }catch (Exception e){
                        try {
                            General.Log.w(e.getMessage());
                        } catch (Exception e1) {}
                    }

                    // Acts only while visible; the button stays disabled until configureArtistList
                    // enables it again.
                    if (mNowPlayingArtistList.getVisibility() == View.VISIBLE)
                    {
                        getMainActivity().displayArtistListFragment(new Bundle());
                    }
                }
            });
        }

        // Favorite (thumbs) button for the grid and classic layouts.
        if (!isArtistFeed() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
        {
            TextView nowPlayingFavoriteStub = (TextView) mNowPlayingSectionView.findViewById(R.id.stub);
            // Not every now-playing layout has the stub, so it is optional.
            if (nowPlayingFavoriteStub != null)
            {
                nowPlayingFavoriteStub.setTypeface(LocalModel.getClipAppTypeface());
                nowPlayingFavoriteStub.setText(getMainActivity().getResources().getString(R.string.icon_favorite_off));
                nowPlayingFavoriteStub.setTextSize(40f);
            }

            mNowPlayingFavorite = (TextView) mNowPlayingSectionView.findViewById(R.id.favorite);
            mNowPlayingFavorite.setTypeface(LocalModel.getClipAppTypeface());
            mNowPlayingFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_off));
            mNowPlayingFavorite.setTextSize(40f);
            mNowPlayingFavorite.setTextColor(getResources().getColor(R.color.color_black));
            mNowPlayingFavorite.setVisibility((isGridViewEnabled() ? View.GONE : View.INVISIBLE));
            mNowPlayingFavorite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    try {
                        General.Log.v();
                    } catch (Exception e) {}

                    try {
                        if (v.isHapticFeedbackEnabled()) {
                            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }catch (Exception e){
                        try {
                            General.Log.w(e.getMessage());
                        } catch (Exception e1) {}
                    }

                    // Needs a visible button and a known clip id; otherwise the tap does nothing.
                    if (mNowPlayingFavorite.getVisibility() == View.VISIBLE && mNowPlayingStuntClipID != null)
                    {
                        // A null tag or 0 means not yet liked, so the tap sends thumbs up; tag 1,
                        // set by setNowPlayingThumbState, sends thumbs down.
                        if (mNowPlayingFavorite.getTag() == null || (mNowPlayingFavorite.getTag() != null && (Integer) mNowPlayingFavorite.getTag() == 0))
                        {
                            nowPlayingThumbs(FeedFragment.this, mNowPlayingStuntClipID, getClipStreamStationCode(), NOW_PLAYING_THUMBS_UP);
                        }
                        else
                        {
                            nowPlayingThumbs(FeedFragment.this, mNowPlayingStuntClipID, getClipStreamStationCode(), NOW_PLAYING_THUMBS_DOWN);
                        }
                    }
                }
            });
        }

        if (!isArtistFeed())
        {
            // A thumbnail tap materializes the now-playing clip together with its entourage clips.
            mNowPlayingThumbnail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    try {
                        General.Log.v();
                    } catch (Exception e) {}
                    BusyView.Show(getMainActivity(), mBusyViewOnDismissListener);
                    mNowPlayingProgressBar.setVisibility(View.VISIBLE);

                    try {
                        if (v.isHapticFeedbackEnabled()) {
                            // A long-press buzz marks that extra clips come with the now-playing
                            // clip.
                            if (mNowPlayingEntourageStuntClipIDs != null && mNowPlayingEntourageStuntClipIDs.size() > 0)
                            {
                                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            }
                            else
                            {
                                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            }
                        }
                    }catch (Exception e){
                        try {
                            General.Log.w(e.getMessage());
                        } catch (Exception e1) {}
                    }

                    // Joins the entourage ids with commas; ["a","b"] becomes "a,b", and an empty
                    // or null list gives an empty string.
                    StringBuilder entourageStuntClipIDs = new StringBuilder();
                    if (mNowPlayingEntourageStuntClipIDs != null)
                    {
                        for (String entourageStuntClipID : mNowPlayingEntourageStuntClipIDs)
                        {
                            if (entourageStuntClipIDs.length() > 0)
                            {
                                entourageStuntClipIDs.append(",");
                            }
                            entourageStuntClipIDs.append(entourageStuntClipID);
                        }
                    }
                    // Uses the feed station while PIN playback runs, otherwise the clip stream
                    // station; the section is "NOW PLAYING" and the position "1".
                    clipMaterialize(FeedFragment.this, true, mNowPlayingStuntClipID, entourageStuntClipIDs.toString(), (isPINStarted() ? LocalModel.getFeedStationCode() : getClipStreamStationCode()), "", SECTION_NOW_PLAYING.toUpperCase(), "1");
                }
            });

            // In grid mode a long press opens lyrics for songs; it returns false for other clips
            // so the press is not consumed.
            if (isGridViewEnabled())
            {
                mNowPlayingThumbnail.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v)
                    {
                        try {
                            General.Log.v();
                        } catch (Exception e) {}

                        try {
                            if (v.isHapticFeedbackEnabled()) {
                                if (mNowPlayingEntourageStuntClipIDs != null && mNowPlayingEntourageStuntClipIDs.size() > 0)
                                {
                                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                                }
                                else
                                {
                                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                }
                            }
                        }catch (Exception e){
                            try {
                                General.Log.w(e.getMessage());
                            } catch (Exception e1) {}
                        }

                        if (mNowPlayingSongType)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("available", mNowPlayingLyricsAvailable);
                            bundle.putString("clipID", mNowPlayingStuntClipID);
                            bundle.putString("station", LocalModel.getFeedStationCode());
                            bundle.putString("song", (String) mNowPlayingAlbum.getText());
                            bundle.putString("artist", (String) mNowPlayingArtist.getText());
                            getMainActivity().displayLyricsFragment(bundle);
                            return true;
                        }
                        return false;
                    }
                });
            }

            // The free banner and promotion star exist only in the grid and classic layouts.
            if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
            {
                mNowPlayingFreeBanner = (ImageView) mNowPlayingSectionView.findViewById(R.id.free_banner);
                mNowPlayingFreeBanner.setVisibility(View.INVISIBLE);
                mNowPlayingPromotion = (ImageView) mNowPlayingSectionView.findViewById(R.id.promo_star);
                mNowPlayingPromotion.setVisibility(View.INVISIBLE);
            }
        }

        // Hidden by default; configureRadio shows it when the station's market covers the current
        // location.
        mNowPlayingRadio = (TextView) mNowPlayingSectionView.findViewById(R.id.radio);
        if (mNowPlayingRadio != null)
        {
            mNowPlayingRadio.setVisibility(View.GONE);
        }
        // Radio setup failures are ignored, leaving the radio button hidden.
        if (!isArtistFeed() && !isPersonalityFeed() && getMainActivity().isRadioSupported())
        {
            try
            {
                mNowPlayingRadio.setTypeface(LocalModel.getClipAppTypeface());
                configureRadioButton();
                // Grid mode uses a smaller icon and a negative left margin to tighten spacing.
                if (isGridViewEnabled())
                {
                    mNowPlayingRadio.setTextSize(50f);
                    ((ViewGroup.MarginLayoutParams) mNowPlayingRadio.getLayoutParams()).setMargins(-20, 0, 0, 0);
                }
                else
                {
                    mNowPlayingRadio.setTextSize(55f);
                }
                mNowPlayingRadio.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        try {
                            General.Log.v();
                        } catch (Exception e) {}
                        BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);
                        // The progress bar shows only when this tap will start the station's
                        // radio, not stop it.
                        if (!isStationRadioPlaying())
                        {
                            mNowPlayingProgressBar.setVisibility(View.VISIBLE);
                        }

                        if (v.isHapticFeedbackEnabled()) {
                            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }

                        // When the radio plays another station, onRadioButtonPressed(0) is called
                        // first and pressRadioButton runs after 1000 ms, hiding the busy overlay
                        // when it finishes.
                        if (getMainActivity().isRadioPoweredOn() && !isStationRadioPlaying())
                        {
                            getMainActivity().onRadioButtonPressed(0);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run()
                                {
                                    pressRadioButton();
                                    BusyView.Hide();
                                    mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
                                }
                            }, 1000);
                        }
                        else
                        {
                            // Otherwise the radio is toggled at once and the busy state cleared.
                            pressRadioButton();
                            BusyView.Hide();
                            mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
            catch (Exception e)
            {
            }
        }

        if (!isArtistFeed())
        {
            mNowPlayingStreaming = (TextView) mNowPlayingSectionView.findViewById(R.id.stream);
            mNowPlayingStreaming.setTypeface(LocalModel.getClipAppTypeface());
            configureStreamingButton();
            setStreamSwitchState();

            // Icon size and margins depend on whether a radio button shares the row and on the
            // layout mode.
            if (getMainActivity().isRadioSupported())
            {
                if (isGridViewEnabled())
                {
                    mNowPlayingStreaming.setTextSize(50f);
                    ((ViewGroup.MarginLayoutParams) mNowPlayingStreaming.getLayoutParams()).setMargins(-20, 0, 0, 0);
                    ((ViewGroup.MarginLayoutParams) mNowPlayingFavorite.getLayoutParams()).setMargins(-5, 14, 0, 0);
                    ((ViewGroup.MarginLayoutParams) mNowPlayingLyrics.getLayoutParams()).setMargins(-5, 5, 0, 0);
                }
                else
                {
                    mNowPlayingStreaming.setTextSize(55f);
                    ((ViewGroup.MarginLayoutParams) mNowPlayingStreaming.getLayoutParams()).setMargins(-2, 0, 0, 0);
                }
            }
            else
            {
                if (isBasicViewEnabled() || isBasicFeaturedViewEnabled())
                {
                    mNowPlayingStreaming.setTextSize(75f);
                }
                else
                {
                    mNowPlayingStreaming.setTextSize(50f);
                }
                ((ViewGroup.MarginLayoutParams) mNowPlayingStreaming.getLayoutParams()).setMargins(0, 0, 0, 0);
            }
            // Starts invisible; configureStreamingPlayer shows it when the station has a
            // stream_url.
            mNowPlayingStreaming.setVisibility(View.INVISIBLE);
            mNowPlayingStreaming.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    try {
                        General.Log.v();
                    } catch (Exception e) {}

                    // The busy overlay is skipped only when this station is already streaming,
                    // since then the tap stops playback.
                    if (!isFragmentStreaming() || (isFragmentStreaming() && !isStationStreaming()))
                    {
                        BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);
                    }
                    if (!isFragmentStreaming())
                    {
                        mNowPlayingProgressBar.setVisibility(View.VISIBLE);
                    }

                    if (v.isHapticFeedbackEnabled()) {
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }

                    // Offline taps fall through to the hide at the end.
                    if (getMainActivity().isNetworkConnected())
                    {
                        // Another station is streaming: the bar is hidden, after 250 ms the first
                        // press runs, and if it succeeds a second press after another 250 ms
                        // starts this station.
                        if (isFragmentStreaming() && !isStationStreaming())
                        {
                            if (isGridViewEnabled())
                            {
                                mNowPlayingStreaming.setTextColor(getResources().getColor(R.color.color_black));
                            }
                            else
                            {
                                mNowPlayingStreaming.setTextColor(getResources().getColor(R.color.color_black));
                            }

                            getMainActivity().hideAudioPlayerBarFragment();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run()
                                {
                                    if (getMainActivity().onStreamingButtonPressed(true))
                                    {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                mNowPlayingProgressBar.setVisibility(View.VISIBLE);
                                                getMainActivity().onStreamingButtonPressed(true);
                                            }
                                        }, 250);
                                    }
                                    else
                                    {
                                        BusyView.Hide();
                                    }
                                }
                            }, 250);
                            // Returning here skips the Hide at the end, so the busy overlay stays
                            // up until the switch completes elsewhere, or the first press fails.
                            return;
                        }
                        // A single press starts or stops the stream. On success the icon takes the
                        // accent color and the method returns, leaving the busy overlay for the
                        // playback side to close.
                        if (getMainActivity().onStreamingButtonPressed(true))
                        {
                            if (isGridViewEnabled())
                            {
                                mNowPlayingStreaming.setTextColor(Color.parseColor(mThemeColor));
                            }
                            else
                            {
                                mNowPlayingStreaming.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)));
                            }
                            return;
                        }
                    }
                    // Reached offline or when the press failed.
                    BusyView.Hide();
                    mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    private boolean moreToggleOpen() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }

        // Open only when the toggle exists and its tag is 1; outside grid mode mMoreToggle is
        // null, so this is false.
        return ((mMoreToggle != null) && (mMoreToggle.getTag() != null) && (((Integer) mMoreToggle.getTag()) == 1));
    } // proc

    private void openMoreToggle() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }

        // The tag is set first so the refresh calls below and the delayed fill see the panel as
        // open.
        if (!moreToggleOpen()) {
            setMoreToggleOpen(true);

            // Stops any fling and jumps the list to its top before hiding it.
            mPlaylistListView.smoothScrollBy(0, 0);
            mPlaylistListView.setSelection(0);
            // The cover flow is hidden only when it has items, since an empty one is already
            // hidden.
            if (mFeaturedCoverFlowHorizontalView.getChildCount() > 0) {
                mFeaturedSectionCoverFlowView.setVisibility(View.INVISIBLE);
            }

            mPlaylistListView.setVisibility(View.INVISIBLE);
            // When the radio button can show, the streaming button is removed (GONE) so the radio
            // takes its place; otherwise it only becomes invisible.
            if (((getMainActivity().isRadioSupported()) && (isRadioLocationSupported()))) {
                mNowPlayingStreaming.setVisibility(View.GONE);
            }
            else {
                mNowPlayingStreaming.setVisibility(View.INVISIBLE);
            }

            // With the panel open, configureRadio shows the radio, the favorite hides and the
            // lyrics button can show.
            configureRadio();
            refreshNowPlayingThumbState();
            refreshNowPlayingLyricsState();

            // The more sections are filled 300 ms later, after the list and cover flow have been
            // hidden. If the toggle is closed within that time, they stay hidden.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Closed within 300 ms: the rows stay GONE.
                    if (!moreToggleOpen()) {
                        return;
                    }
                    configureMoreArtistList();
                    configureMoreOnAir();
                    configureMoreMyStations();

                    // my bookmarks -----
                    mMoreToggleView.findViewById(R.id.my_bookmarks_layout).setVisibility(View.VISIBLE);

                }
            }, 300);

            mMoreToggle.setText(getMainActivity().getResources().getString(R.string.icon_more));

            // setFillAfter keeps the rotated icon after the animation ends.
            Animation animation = AnimationUtils.loadAnimation(getMainActivity(), R.anim.rotate_menu_right_anim);
            animation.setFillAfter(true); // Needed to keep the result of the animation
            mMoreToggle.startAnimation(animation);
        }
    } // proc

    private void closeMoreToggle(boolean animate) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }

        // Reverses openMoreToggle: the cover flow, list and controls come back and every panel row
        // is hidden.
        if (moreToggleOpen()) {
            setMoreToggleOpen(false);

            if (mFeaturedCoverFlowHorizontalView.getChildCount() > 0) {
                mFeaturedSectionCoverFlowView.setVisibility(View.VISIBLE);
            }

            mPlaylistListView.setVisibility(View.VISIBLE);
            // Restores the radio and streaming buttons for the closed state.
            configureRadio();
            configureStreamingPlayer();
            refreshNowPlayingThumbState();
            refreshNowPlayingLyricsState();

            // more -----
            mMoreToggleView.findViewById(R.id.artist_layout).setVisibility(View.GONE);
            mMoreToggleView.findViewById(R.id.on_air_layout).setVisibility(View.GONE);
            mMoreToggleView.findViewById(R.id.my_stations_layout).setVisibility(View.GONE);
            // my stuff -----
            mMoreToggleView.findViewById(R.id.my_bookmarks_layout).setVisibility(View.GONE);

            mMoreToggle.setText(getMainActivity().getResources().getString(R.string.icon_close_2));

            // onDisable and the on-air row pass false, so the icon changes without rotating.
            if (animate) {
                Animation animation = AnimationUtils.loadAnimation(getMainActivity(), R.anim.rotate_menu_left_anim);
                animation.setFillAfter(true); // Needed to keep the result of the animation
                mMoreToggle.startAnimation(animation);
            }
        }
    } // proc

    private void setMoreToggleOpen(boolean open) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }

        // Tag 1 open, 0 closed; read by moreToggleOpen.
        mMoreToggle.setTag(open ? 1 : 0);
    } // proc

    /**
     * The whole body is guarded; any failure leaves the radio unchanged.
     */
    private void pressRadioButton() {
        try {
            // With the radio on, onRadioButtonPressed(0) is called; on success the icon becomes
            // play in black.
            if (getMainActivity().isRadioPoweredOn()) {
                getMainActivity().hideAudioPlayerBarFragment();
                if (getMainActivity().onRadioButtonPressed(0)) {
                    mNowPlayingRadio.setText(getMainActivity().getResources().getString(R.string.icon_play_broadcast));
                    if (isGridViewEnabled()) {
                        mNowPlayingRadio.setTextColor(getResources().getColor(R.color.color_black));
                    }
                    else {
                        mNowPlayingRadio.setTextColor(getResources().getColor(R.color.color_black));
                    }
                }
            }
            else {
                getMainActivity().hideAudioPlayerBarFragment();
                AudioManager audioManager = (AudioManager) getMainActivity().getSystemService(Context.AUDIO_SERVICE);
                // With the radio off, a wired headset is required, and without one a warning is
                // shown instead.
                if (audioManager.isWiredHeadsetOn()) {

                    int frequency = 0;
                    String frequencyText = General.getText(resolveCurrentStationJSON(), "frequency");
                    if (!(frequencyText == null || frequencyText.isEmpty())) {
                        // The station's "frequency" text is multiplied by 1,000,000, so "98.5"
                        // becomes 98,500,000; a missing or empty value skips the call.
                        frequency = (int) (1000000 * (Float.valueOf(frequencyText)));
                        // On success the icon becomes stop and takes the accent color: the theme
                        // color in grid mode, teal otherwise.
                        if (getMainActivity().onRadioButtonPressed(frequency)) {
                            mNowPlayingRadio.setText(getMainActivity().getResources().getString(R.string.icon_stop_broadcast));
                            if (isGridViewEnabled()) {
                                mNowPlayingRadio.setTextColor(Color.parseColor(mThemeColor));
                            }
                            else {
                                mNowPlayingRadio.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)));
                            }
                        }
                    }
                }
                else {
                    getMainActivity().generalWarning(getResources().getString(R.string.general_warning_antenna_required_title), getResources().getString(R.string.general_warning_antenna_required_message));
                }
            }
        } catch (Exception ignore) {
        }
    } // proc

    private void configureNowPlayingStreams() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }

        // Order of precedence: grid, basic, basic_featured, artist, then multiple streams,
        // otherwise single stream.
        if (isGridViewEnabled()) {
            configureNowPlayingForGridStream();
        }
        else if (isBasicViewEnabled()) {
            configureNowPlayingForBasicStream();
        }
        else if (isBasicFeaturedViewEnabled()) {
            configureNowPlayingForBasicFeaturedStream();
        }
        else if (isArtistFeed()) {
            configureNowPlayingForArtistFeed();
        }
        else if (resolveFeedHasMultipleStreams()) {
            configureNowPlayingForMultipleStreams();
        }
        else {
            configureNowPlayingForSingleStream();
        }
    } // proc

    private void configureNowPlayingForArtistFeed() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }

        // Each variant hides every other now-playing layout and makes one visible; the chosen view
        // then serves every later lookup.
        mFeedFragmentView.findViewById(R.id.nowPlaying).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingBasic).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);

        mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingArtist);
        // Called before the thumbnail lookup; with no switch it does nothing.
        setStreamSwitchState();
        mNowPlayingThumbnail = (ImageView) mNowPlayingSectionView.findViewById(R.id.thumbnail);
        mNowPlayingSectionView.setVisibility(View.VISIBLE);
    } // proc

    private void configureNowPlayingForBasicStream() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }

        // Same pattern as the artist variant, choosing the basic layout.
        mFeedFragmentView.findViewById(R.id.nowPlayingArtist).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlaying).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);

        mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingBasic);
        setStreamSwitchState();
        mNowPlayingThumbnail = (ImageView) mNowPlayingSectionView.findViewById(R.id.thumbnail);
        mNowPlayingSectionView.setVisibility(View.VISIBLE);
    } // proc

    private void configureNowPlayingForBasicFeaturedStream() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }

        // Same pattern, choosing the basic_featured layout.
        mFeedFragmentView.findViewById(R.id.nowPlayingArtist).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlaying).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingBasic).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);

        mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured);
        setStreamSwitchState();
        mNowPlayingThumbnail = (ImageView) mNowPlayingSectionView.findViewById(R.id.thumbnail);
        mNowPlayingSectionView.setVisibility(View.VISIBLE);
    } // proc

    private void configureNowPlayingForGridStream() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }

        // Same pattern, choosing the grid now-playing layout.
        mFeedFragmentView.findViewById(R.id.nowPlayingArtist).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingBasic).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);

        mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlaying);
        setStreamSwitchState();
        mNowPlayingThumbnail = (ImageView) mNowPlayingSectionView.findViewById(R.id.thumbnail);
        mNowPlayingSectionView.setVisibility(View.VISIBLE);
    } // proc

    private void configureNowPlayingForSingleStream() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }

        mFeedFragmentView.findViewById(R.id.nowPlayingArtist).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlaying).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingBasic).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);

        // Radio support picks the layout variant that has room for a radio button.
        if (getMainActivity().isRadioSupported()) {
            mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
            mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio);
        }
        else {
            mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
            mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingSingle);
        }

        // Clears any switch from an earlier configuration so setStreamSwitchState leaves a
        // single-stream layout alone.
        mSwitchStream = null;
        setStreamSwitchState();
        mNowPlayingThumbnail = (ImageView) mNowPlayingSectionView.findViewById(R.id.thumbnail);
        mNowPlayingSectionView.setVisibility(View.VISIBLE);
    } // proc

    private void configureNowPlayingForMultipleStreams() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }

        mFeedFragmentView.findViewById(R.id.nowPlayingArtist).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlaying).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingBasic).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);

        // Radio support again picks between the two double-stream layouts.
        if (getMainActivity().isRadioSupported()) {
            mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
            mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio);
        }
        else {
            mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);
            mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingDouble);
        }

        mSwitchText = (TextView) mNowPlayingSectionView.findViewById(R.id.switch_text);
        mSwitchStream = (Switch) mNowPlayingSectionView.findViewById(R.id.switch_stream);
        // Checked means the last stream played for this feed is not the primary: primary "A" with
        // last "B" starts checked. The primary code must not be null here.
        mSwitchStream.setChecked(!(LocalModel.getPrimaryStreamingStationCode().equals(LocalModel.getLastStreamingStationCode(LocalModel.getFeedStationCode()))));
        mSwitchStream.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
                try {
                    General.Log.v();
                } catch (Exception ignore) {
                }

                // No delay unless a running stream has to be restarted.
                long delay = 0;

                // When a stream is playing, the first press stops it and a second press 2500 ms
                // later starts the newly selected one. The stored choice updates after 1000 ms,
                // before that restart.
                if ((getMainActivity().isNetworkConnected()) && (isFragmentStreaming())) {
                    getMainActivity().hideAudioPlayerBarFragment();
                    if (getMainActivity().onStreamingButtonPressed(true)) {
                        delay = 1000;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);
                                mNowPlayingProgressBar.setVisibility(View.VISIBLE);

                                getMainActivity().onStreamingButtonPressed(true);
                            }
                        }, 2500);
                    }
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setStreamSwitchState();

                        // Records the chosen stream as the feed's last streaming station:
                        // secondary when checked, primary otherwise.
                        if (isChecked) {
                            LocalModel.setLastStreamingStationCode(LocalModel.getFeedStationCode(), LocalModel.getSecondaryStreamingStationCode());
                        }
                        else {
                            LocalModel.setLastStreamingStationCode(LocalModel.getFeedStationCode(), LocalModel.getPrimaryStreamingStationCode());
                        }
                    }
                }, delay);
            }
        });
        setStreamSwitchState();
        mNowPlayingThumbnail = (ImageView) mNowPlayingSectionView.findViewById(R.id.thumbnail);
        mNowPlayingSectionView.setVisibility(View.VISIBLE);
    } // proc

    private void configureFeatured(LayoutInflater inflater) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }

        // adapter --------
        mFeedFeaturedViewAdapter = new FeedFeaturedViewAdapter(getActivity(), R.id.featured, this);

        // Classic-layout featured list, shown above the playlist.
        mFeaturedSectionView = mFeedFragmentView.findViewById(R.id.featured_layout);
        mFeaturedSectionView.setVisibility(View.VISIBLE);
        mFeaturedListView = (ListView) mFeedFragmentView.findViewById(R.id.featured);
        if (isArtistFeed()) {
            // Artist feeds place the list lower, by screen height: 1000 gives 418, 2000 gives 627,
            // and 2392 or more gives 735 below density 4, else 838.
            int marginTop = (LocalModel.getHeight() <= 782) ? 420 : (LocalModel.getHeight() <= 1280) ? 418 : (LocalModel.getHeight() < 2392) ? 627 : (LocalModel.getDensity() < 4) ? 735 : 838;
            ((ViewGroup.MarginLayoutParams) mFeaturedSectionView.getLayoutParams()).setMargins(0, marginTop, 0, 0);
            mFeaturedSectionView.requestLayout();

            // Artist feeds use a light gray background and divider, other feeds pale yellow.
            mFeaturedSectionView.setBackgroundResource(R.color.color_very_light_gray);
            mFeaturedListView.setDivider(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_very_light_gray))));
        }
        else {
            mFeaturedSectionView.setBackgroundResource(R.color.color_pale_yellow);
            mFeaturedListView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_pale_yellow)));
        }
        mFeaturedListView.setDividerHeight(1);

        // callback
        mFeaturedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
                try {
                    General.Log.v();
                } catch (Exception ignore) {
                }

                ((FeedFeaturedCell) view).showProgress(true);

                try {
                    if (view.isHapticFeedbackEnabled()) {
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                } catch (Exception e) {
                    try {
                        General.Log.w(e.getMessage());
                    } catch (Exception ignore) {
                    }
                }

                // The featured list has no header, so the tap position is the adapter index.
                FeedFeaturedJSONObject featuredJSONObject = (FeedFeaturedJSONObject) mFeedFeaturedViewAdapter.getItem(position);

                // The custom URL's command may open a site first; the clip is still materialized
                // below unless skip-materialize is true.
                String customURL = General.getText(featuredJSONObject, "on-click-custom-url");
                String command = Network.parseURLCommand(customURL);

                if ((command != null) && (command.contains("open-internal-site"))) {
                    customURLOpenInternalSite(customURL);
                }
                else if ((command != null) && (command.contains("open-external-site"))) {
                    customURLOpenExternalSite(customURL);
                }

                boolean skipMaterialize = Boolean.valueOf(General.getText(featuredJSONObject, "skip-materialize", "false"));
                if (!skipMaterialize) {
                    BusyView.Show(getMainActivity(), mBusyViewOnDismissListener);
                    // Featured positions are reported 1-based.
                    clipMaterialize(FeedFragment.this
                            , true
                            , General.getText(featuredJSONObject, "clip-id")
                            , ""
                            , isPINStarted() ? LocalModel.getFeedStationCode() : getClipStreamStationCode()
                            , ""
                            , SECTION_FEATURED.toUpperCase()
                            , "" + (position + 1));
                }
            }
        });

        mFeaturedListView.setAdapter(mFeedFeaturedViewAdapter);
    } // proc


	private void configureFeaturedCoverFlow(LayoutInflater inflater) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}

		// Cover flow for the tiled and basic_featured layouts, drawn on the theme background
		// color.
		mFeaturedSectionCoverFlowView = mFeedFragmentView
				.findViewById(R.id.featured_layout_cover_flow);
		mFeaturedSectionCoverFlowView.setBackgroundDrawable(new ColorDrawable(
				Color.parseColor(mThemeBGColor)));
		// Stays invisible until refreshView finds featured items.
		mFeaturedSectionCoverFlowView.setVisibility(View.INVISIBLE);

		// configure cover flow...
		mFeaturedCoverFlowScrollView = (HorizontalScrollView) mFeaturedSectionCoverFlowView
				.findViewById(R.id.scroll);

		mFeaturedCoverFlowHorizontalView = (ViewGroup) mFeaturedSectionCoverFlowView
				.findViewById(R.id.featured);
		// The item strip appears only when onShouldImageBeShown fades it in after the first image
		// loads.
		mFeaturedCoverFlowHorizontalView.setVisibility(View.INVISIBLE);

		// The "right" control shows the left-chevron glyph; its handler steps back to the previous
		// item.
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

		// The "left" control shows the right-chevron glyph and steps forward.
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

		// Every touch restarts the 10 s auto-advance; lifting or cancelling snaps to the item
		// under the center and consumes the event.
		mFeaturedCoverFlowScrollView
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view,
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
							// Returning true on UP or CANCEL keeps those events from reaching the
							// scroll view's own handler; other events pass through.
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

		// Returns the child whose left-to-right span holds the viewport's center, or -1 when none
		// does, as with an empty strip.
		int ret = -1;
		int scrollX = mFeaturedCoverFlowScrollView.getScrollX();
		// Example: scrollX 300 and width 720 give a center of 660, so a child spanning 600 to 900
		// is chosen. Ends are inclusive, so a shared edge picks the lower index.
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
		} catch (Exception e) {
		}

		RelativeLayout feedCellFeaturedCoverFlowView = (RelativeLayout) mFeaturedCoverFlowHorizontalView
				.getChildAt(index);
		// Centers the child: a 720 px scroller and a 320 px child leave 400, so a child at left
		// 640 scrolls to 640 - 200 = 440.
		int scrollDifference = mFeaturedCoverFlowScrollView.getWidth()
				- feedCellFeaturedCoverFlowView.getWidth();
		int scrollX = feedCellFeaturedCoverFlowView.getLeft()
				- (scrollDifference / 2);

		mFeaturedCoverFlowScrollView.smoothScrollTo(scrollX, 0);

		// The previous arrow shows only when an earlier item exists; its listener is replaced on
		// every scroll.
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

		// The next arrow shows only when a later item exists.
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

		// A featured impression is recorded only while the cover flow is visible, with a 1-based
		// position.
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

		// Tiled layouts use the grid adapter with the theme background; others use the list
		// adapter.
		if (mThemeTiledLayout)
			mFeedListGridViewAdapter = new FeedListGridViewAdapter(getActivity(),
					R.id.playlist, this, mThemeBGColor);
		else
			mFeedListViewAdapter = new FeedListViewAdapter(getActivity(),
					R.id.playlist, this);

		// A transparent, invisible footer adds space below the last row.
		final ImageView footer = new ImageView(getMainActivity());
		footer.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.empty_footer));
		footer.setAlpha(0);
		footer.setVisibility(View.INVISIBLE);

		mPlaylistListView = (ListView) mFeedFragmentView
				.findViewById(R.id.playlist);

		mPlaylistListView.addFooterView(footer);
		mPlaylistListView.setFooterDividersEnabled(false);

		// Artist feeds use a dark gray divider, tiled feeds the theme background, and others a
		// light gray.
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

		// The header sits at position 0, which is why every feed position is offset by one.
		mPlaylistListView.addHeaderView(mPlaylistHeaderView, null, true);

		// Removes itself after the first layout; see mFeedOnGlobalLayoutListener.
		mPlaylistListView.getViewTreeObserver().addOnGlobalLayoutListener(
				mFeedOnGlobalLayoutListener);
		mPlaylistListView.setOnScrollListener(mFeedOnScrollListener);

		// Tiled rows get no list item click listener.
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

		// Returns the final URL, or null when the "url" parameter is missing.
		String ret = null;
		try {
			Map<String, String> queryParameters = Network
					.parseAndDecodeURLArguments(customURL);
			ret = queryParameters.get("url");
			String title = queryParameters.get("title");

			String appKey;
			// The app key starts a query string, or is appended with & when the URL already has
			// one.
			if (ret.contains("?")) {
				appKey = String.format("%sapp_key=%s", "&", LocalModel
						.getAppKey());
			} else {
				appKey = String.format("%sapp_key=%s", "?", LocalModel
						.getAppKey());
			} // if
			String deviceID = String.format("&device_id=%s",
					LocalModel.getDeviceId());
			String auth = LocalModel.getSharedPreference("authentication_token", null);
			String authToken;
			// Guests and users without a stored token send no auth_token parameter.
			if ((auth == null) || auth.equals("guest")) {
				authToken = "";
			} else {
				authToken = String.format("&auth_token=%s", auth);
			} // if
			// A URL with no query ends up as
			// url?app_key=K&device_id=D&auth_token=T&api_version=3.6.
			String apiVersion = String.format("&api_version=%s", "3.6");
			ret = String
					.format("%s%s%s%s%s", ret, appKey, deviceID, authToken, apiVersion);

			// Any failure in building or opening the URL is ignored.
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

		// Not guarded: a parse failure propagates to the caller.
		Map<String, String> queryParameters = Network
				.parseAndDecodeURLArguments(customURL);
		String ret = queryParameters.get("url");
		String forceBrowser = queryParameters.get("browser");
		// browser=yes, in any case, opens with no title and the third flag set; otherwise the page
		// opens with its title and the fourth flag set.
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

	/**
	 * Handles a playlist row tap: opens any site named by the custom URL, reports an external
	 * click when the clip asks for one, then materializes the clip unless told to skip.
	 */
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
		// The site is opened before materialization, and the URL it used goes into the follow-link
		// event below.
		if (urlCommand != null && urlCommand.contains("open-internal-site")) {

			linkURL = customURLOpenInternalSite(onClickCustomURL);
		} else if (urlCommand != null
				&& urlCommand.contains("open-external-site")) {

			linkURL = customURLOpenExternalSite(onClickCustomURL);
		} // if

		boolean onClickExternalBehavior = Boolean.valueOf(General.getText(
				feedStreamJSONObject, "on-click-external-behavior", "false"));
		// Clips with external click behavior are handed to the activity and logged as a followed
		// link with the section and position.
		if (onClickExternalBehavior) {
			getMainActivity().onClickExternalClip(feedStreamJSONObject);
			getMainActivity().eventFollowStuntLink(
					General.getText(feedStreamJSONObject, "feed-code"),
					feedStreamJSONObject,
					linkURL,
					null,
					SECTION_GENERAL_FEED.toUpperCase(), String.valueOf(position));
		} // if

		boolean skipMaterialize = Boolean.valueOf(General.getText(
				feedStreamJSONObject, "skip-materialize", "false"));

		if (!skipMaterialize) {
			BusyView.Show(getMainActivity(), mBusyViewOnDismissListener);
			String clipId = General.getText(feedStreamJSONObject, "clip-id");

			// A clip with a custom URL is fetched fresh rather than from the cache.
			boolean retrieveCached = true;
			if (onClickCustomURL != null && !onClickCustomURL.isEmpty())
				retrieveCached = false;

			clipMaterialize(this, retrieveCached, clipId,
					"", isPINStarted() ? LocalModel.getFeedStationCode()
							: getClipStreamStationCode(), onClickCustomURL,
					SECTION_GENERAL_FEED.toUpperCase(), String.valueOf(position));
		} // if
	} // feedOnItemClick

	private void startPIN(final BaseCell feedStreamCell,
						  final String uniqueID, final String mainClipID,
						  final String streamTargetPlaylistID,
						  final String storeCommand, final int position) {

		try {
			General.Log.v();
		} catch (Exception e) {
		}

		// A running station stream is stopped first so it does not play over the clip.
		if (isFragmentStreaming()) {
			getMainActivity().hideAudioPlayerBarFragment();
			getMainActivity().onStreamingButtonPressed(true);
		} // if

		BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);

		// Prepare the PIN and stream the clip after a short delay...
		final Handler h = new Handler();
		// The PIN setup runs 500 ms later, after the stream stop has taken effect.
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (getMainActivity().prepareToStartPIN(FeedFragment.this,
						feedStreamCell, uniqueID, mainClipID,
						streamTargetPlaylistID, storeCommand)) {

					// The cell may be null when the row is off screen; then only the stream
					// starts.
					if (feedStreamCell != null) {
						feedStreamCell.showAudioProgress(true);
						feedStreamCell.flipAudio(true, true);
					} // if

					// position is the list position, so position - 1 gives the adapter index past
					// the header.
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
								SECTION_GENERAL_FEED.toUpperCase(), String.valueOf(position));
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
								SECTION_GENERAL_FEED.toUpperCase(), String.valueOf(position));
					} // if
				} else {
					// Setup refused: close the busy overlay and stream nothing.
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

		// A start request reports true at once; the result of the delayed start does not reach the
		// caller.
		boolean ret = true;
		if (isStart) {

			startPIN(feedStreamCell, uniqueID, mainClipID,
					streamTargetPlaylistID, storeCommand, position);
		} else {
			ret = getMainActivity().prepareToStopPIN();
		} // if

		return ret;
	} // PINClicked



    @Override
    public void autoPlayPreviousFeedPIN(String lastUniqueID) {
        try{General.Log.v();}catch (Exception e){}
        int     feedIndex                           = 0;
        int     position                            = 0;
        String  nextUniqueID                        = null;
        String  nextClipID                          = null;
        String  nextPlaylistID                      = null;
        int     feedCount;

        // Scans the adapter for the current mode, top to bottom.
        if(isGridViewEnabled()) {
            feedCount = mFeedListGridViewAdapter.getCount();
        }
        else{
            feedCount = mFeedListViewAdapter.getCount();
        }
        for (feedIndex = 0; feedIndex < feedCount; feedIndex++) {
            FeedStreamJSONObject clipJSON       = null;
            String               uniqueID       = null;

            if (isGridViewEnabled()) {
                clipJSON    = (FeedStreamJSONObject)mFeedListGridViewAdapter.getItem(feedIndex);
            }
            else{
                clipJSON    = (FeedStreamJSONObject)mFeedListViewAdapter.getItem(feedIndex);
            }

            if (clipJSON == null) {
                continue;
            }

            // Now-playing, featured and now-playing-somewhere rows are never chosen.
            boolean         nowPlaying          = Boolean.valueOf(General.getText(clipJSON, "now_playing", "false"));
            boolean         featured            = Boolean.valueOf(General.getText(clipJSON, "featured", "false"));
            boolean         nowPlayingSomewhere = Boolean.valueOf(General.getText(clipJSON, "now-playing-somewhere", "false"));

            if (nowPlaying || featured || nowPlayingSomewhere) {
                continue;
            }

            // Only rows with clip-type-text "song" can be chosen.
            String              clipType        = General.getText(clipJSON, "clip-type-text", null);
            boolean             songType        = clipType != null && clipType.equals("song");
            String              clipID          = null;

            if (!songType) {
                continue;
            }

            clipID      = General.getText(clipJSON, "clip-id");
            // The audio segment filename is the unique id, with the clip id as fallback.
            uniqueID    = General.getText(clipJSON, "audio-segment-filename");

            if (TextUtils.isEmpty(uniqueID)) {
                uniqueID = clipID;
            }

            // Stops at the song that just played, leaving the song before it as the choice. Songs
            // A, B, C with last C pick B; last A picks nothing.
            if (uniqueID != null && lastUniqueID != null && uniqueID.equals(lastUniqueID)) {
                break;
            }
            // List position, one more than the adapter index because of the header.
            position        = feedIndex + 1;
            nextUniqueID    = uniqueID;
            nextClipID      = clipID;
            nextPlaylistID  = General.getText(clipJSON, "playlist_id");
        }
        // No earlier song: the station stream starts, by clicking the streaming button, when the
        // station has a stream_url.
        if (nextUniqueID == null) {
            if (!isArtistFeed()) {
                JSONObject          stationJSON          = resolveCurrentStreamingStationJSON();

                if (stationJSON != null) {
                    String          streamURL = General.getText(stationJSON, "stream_url", null);

                    if (streamURL != null && !streamURL.isEmpty()) {
                        // Haptics are off for the simulated click and turned back on after it.
                        mNowPlayingStreaming.setHapticFeedbackEnabled(false);
                        mNowPlayingStreaming.performClick();
                        mNowPlayingStreaming.setHapticFeedbackEnabled(true);
                    }
                }
            }
        }
        else{
            // Grid rows hold two cells, children 0 and 1; the second counts only when visible.
            if (isGridViewEnabled()) {
                for (feedIndex=0; feedIndex < mPlaylistListView.getChildCount(); feedIndex++) {
                    try {
                        FeedStreamListGridViewCell      listViewListGridViewCell    = (FeedStreamListGridViewCell) mPlaylistListView.getChildAt(feedIndex);
                        // Children that are not grid rows, such as the header or footer, throw on
                        // the cast and are skipped.
                        FeedStreamGridViewCell          gridViewCell                = (FeedStreamGridViewCell) listViewListGridViewCell.getChildAt(0);

                        if (nextUniqueID.equals(gridViewCell.getUniqueID())) {
                            PINClicked(gridViewCell, nextUniqueID, nextClipID, nextPlaylistID, "song", position, true);
                            return;
                        }
                        gridViewCell    = (FeedStreamGridViewCell) listViewListGridViewCell.getChildAt(1);
                        if (gridViewCell.getVisibility() == View.VISIBLE && nextUniqueID.equals(gridViewCell.getUniqueID())) {
                            PINClicked(gridViewCell, nextUniqueID, nextClipID, nextPlaylistID, "song", position, true);
                            return;
                        }
                    }
                    catch(Exception exception){}
                }
            }
            else{
                for (feedIndex=0; feedIndex < mPlaylistListView.getChildCount(); feedIndex++) {
                    try {
                        FeedStreamListViewCell listViewListFeedCell = (FeedStreamListViewCell) mPlaylistListView.getChildAt(feedIndex);

                        if (nextUniqueID.equals(listViewListFeedCell.getUniqueID())) {
                            PINClicked(listViewListFeedCell, nextUniqueID, nextClipID, nextPlaylistID, "song", position, true);
                            return;
                        }
                    }
                    catch(Exception exception){}
                }
            }

            // The matching cell is not on screen, so PIN starts without a cell to animate.
            PINClicked(null, nextUniqueID, nextClipID, nextPlaylistID, "song", position, true);
        }
    }

    /**
     * Updates the audio progress shown in the list row whose unique id matches.
     */
    @Override
    public void setAudioProgress(String uniqueID, String elapsed, int duration, int progress, String remaining) {
        try{General.Log.v();}catch (Exception e){}
        int         feedIndex;
        int         minFeedIndex;
        int         maxFeedIndex;

        try {
            // Grid rows get no progress updates here.
            if (isGridViewEnabled()) {
                return;
            }
            // A list with at most one row has nothing to update.
            if(mFeedListViewAdapter.getCount() <= 1){
                return;
            }

            // Starts at visible child 1, and skips one more when that child's top is above the
            // list's top.
            minFeedIndex=1;
            if(mPlaylistListView.getChildAt(minFeedIndex).getTop() < 0){
                minFeedIndex++;
            }
            maxFeedIndex = mPlaylistListView.getChildCount() - 1;
            // When the last child extends past the bottom, the range shrinks by the featured count
            // plus one: 8 children and 2 featured give a max index of 7 - 3 = 4.
            if (mPlaylistListView.getChildAt(maxFeedIndex).getBottom() + 1 > mPlaylistListView.getHeight()) {
                maxFeedIndex -= mFeedFeaturedViewAdapter.getCount() + 1;
            }
        }
        catch(Exception exception){
            try{General.Log.w(exception.getMessage());}catch(Exception e){}
            return;
        }
        for (feedIndex=minFeedIndex; feedIndex <= maxFeedIndex; feedIndex++) {
            try {
                BaseCell cell = (BaseCell) mPlaylistListView.getChildAt(feedIndex);
                String   cellUniqueID;

                if (cell instanceof FeedStreamAudioListViewCell) {
                    cellUniqueID = ((FeedStreamAudioListViewCell)cell).getUniqueID();
                }
                else{
                    cellUniqueID = ((FeedStreamListViewCell) cell).getUniqueID();
                }

                // Only the first matching row is updated.
                if (uniqueID.equals(cellUniqueID)) {
                    cell.setAudioProgress(elapsed, duration, progress, remaining);
                    break;
                }
            }
            catch(Exception exception){
                try{General.Log.w(exception.getMessage());}catch(Exception e){}
            }
        }
    }

    private void scrollFeaturedRight() {
        try{General.Log.v();}catch (Exception e){}
        int currentIndex = featureCoverFlowCurrentPosition();

        // Steps back one item; no-op at the first item or when no item is centered.
        currentIndex--;
        if (currentIndex >= 0) {
            featuredCoverFlowScrollTo(currentIndex);
        }
    }

    private void scrollFeaturedLeft(boolean redisplay) {
        try{General.Log.v();}catch (Exception e){}
        int currentIndex = featureCoverFlowCurrentPosition();

        // Steps forward; past the last item it wraps to 0 only when redisplay is true, which is
        // what the auto timer passes.
        if (currentIndex >= 0) {
            currentIndex++;
            if (currentIndex >= mFeaturedCoverFlowHorizontalView.getChildCount()) {
                if (redisplay) {
                    featuredCoverFlowScrollTo(0);
                }
            }
            else {
                featuredCoverFlowScrollTo(currentIndex);
            }
        }
    }

    private void automaticallyScrollFeaturedLeft() {
        try{General.Log.v();}catch (Exception e){}
        // A new Handler per schedule; cancelAutomaticallScrollFeaturedLeft nulls the field, which
        // disarms a run already posted.
        mAutomaticScrollFeaturedHandler = new Handler();

        mAutomaticScrollFeaturedHandler.postDelayed(new Runnable() {
            public void run() {
                try{General.Log.v();}catch (Exception e){}
                // Each run advances with wrap-around and schedules the next, so the cover flow
                // moves every 10 s until cancelled.
                if (mAutomaticScrollFeaturedHandler != null) {
                    scrollFeaturedLeft(true);
                    rescheduleAutomaticallyScrollFeaturedLeft();
                }
            }
        }, 10000);
    }

    private void cancelAutomaticallScrollFeaturedLeft() {
        try{General.Log.v();}catch (Exception e){}
        if (mAutomaticScrollFeaturedHandler != null) {
            // A posted Runnable is a message with what 0, so removeMessages(0) removes the pending
            // run.
            mAutomaticScrollFeaturedHandler.removeMessages(0);
            mAutomaticScrollFeaturedHandler = null;
        }
    }

    private void rescheduleAutomaticallyScrollFeaturedLeft() {
        try{General.Log.v();}catch (Exception e){}
        cancelAutomaticallScrollFeaturedLeft();
        automaticallyScrollFeaturedLeft();
    }

    /**
     * The player bar comes back 2500 ms after this is scheduled, unless it was cancelled or
     * already restored.
     */
    private void automaticallyRedisplayPlayerBar() {
        try{General.Log.v();}catch (Exception e){}
        mAutomaticPlayBarHandler = new Handler();

        mAutomaticPlayBarHandler.postDelayed(new Runnable() {
            public void run() {
                try{General.Log.v();}catch (Exception e){}
                // Checks both the handler and the hidden flag, so a cancelled or already-restored
                // bar is left alone.
                if (mAutomaticPlayBarHandler != null && mAudioBarAutomaticallyHidden) {
                    restoreAudioPlayerBar();
                    mAudioBarAutomaticallyHidden = false;
                }
            }
        }, 2500);
    }

    private void cancelRedisplayPlayerBar() {
        try{General.Log.v();}catch (Exception e){}
        if (mAutomaticPlayBarHandler != null) {
            // As with the cover flow timer, removeMessages(0) removes the pending restore.
            mAutomaticPlayBarHandler.removeMessages(0);
            mAutomaticPlayBarHandler = null;
        }
    }

    /**
     * Resets the now-playing section to the station's own look, used when no now-playing clip
     * exists.
     */
    private void initializeNowPlayingView() {
        try{General.Log.v();}catch (Exception e){}
        JSONObject  nowPlayingJSON  = null;

        // With two streams the switch picks the secondary or primary station JSON; with no switch,
        // the primary.
        if (resolveFeedHasMultipleStreams()) {
            if (mSwitchStream != null && mSwitchStream.isChecked()) {
                nowPlayingJSON      = resolveSecondaryStreamingStationJSON();
            }
            else{
                nowPlayingJSON      = resolvePrimaryStreamingStationJSON();
            }
        }
        else{
            // Personality feeds try their own station JSON first, then the current station.
            if (isPersonalityFeed()) {
                nowPlayingJSON      = resolveCurrentStationJSON(mStationCode);
            }
            if (nowPlayingJSON == null) {
                nowPlayingJSON      = resolveCurrentStationJSON();
            }
        }
        String      logoURL = null;

        // Basic layouts show the big logo, others the tile image.
        if (isBasicViewEnabled() || isBasicFeaturedViewEnabled()) {
            logoURL = General.getText(nowPlayingJSON, "big_logo_url");
        }
        else{
            logoURL = General.getText(nowPlayingJSON, "tile_url");
        }
        if (!TextUtils.isEmpty(logoURL)) {
            LocalModel.getPrivateImageManager().download(logoURL, -1, -1, mNowPlayingThumbnail, null, null);
        }
        else{
            // No logo: a solid color fills the thumbnail, black for artist feeds and white
            // otherwise.
            mNowPlayingThumbnail.setImageResource(isArtistFeed() ? R.color.color_black : R.color.color_white);
        }
        mNowPlayingThumbnail.clearAnimation();
        // Artist and basic layouts have no favorite, banner or promotion views, so they stop here.
        if (isArtistFeed() || isBasicViewEnabled() || isBasicFeaturedViewEnabled()) {
            return;
        }
        mNowPlayingFavorite.setVisibility(isGridViewEnabled() ? View.GONE : View.INVISIBLE);
        mNowPlayingFavorite.clearAnimation();
        mNowPlayingFreeBanner.setVisibility(View.INVISIBLE);
        mNowPlayingFreeBanner.clearAnimation();
        mNowPlayingPromotion.setVisibility(View.INVISIBLE);
        mNowPlayingPromotion.clearAnimation();
        mNowPlayingSubtitle.setText("");
        mNowPlayingSubtitle.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the lists from a clip stream payload. firstPage true rebuilds the featured items
     * too; false refreshes only the playlist and now-playing section.
     */
    private  void refreshView(String responsePayload, boolean firstPage) {
        try{General.Log.v();}catch (Exception e){}
        int     featuredCount               = 0;

        // Themed views must exist before any list is touched.
        if (!mThemeInitialized) {
            initializeThemedControls();
        }

        // Grid mode shows the divider; on a first page it stops the auto-scroll and empties the
        // cover flow.
        if (isGridViewEnabled()) {
            mFeedFragmentView.findViewById(R.id.divider).setVisibility(View.VISIBLE);

            if(firstPage) {
                cancelAutomaticallScrollFeaturedLeft();

                mScrollFeaturedCoverFlowRightArrow.setVisibility(View.INVISIBLE);
                mScrollFeaturedCoverFlowLeftArrow.setVisibility(View.INVISIBLE);
                mFeaturedCoverFlowHorizontalView.setVisibility(View.INVISIBLE);
                mFeaturedCoverFlowHorizontalView.removeAllViews();
                mFeaturedCoverFlowScrollView.scrollTo(0, 0);
            }
            // The playlist is cleared on every call, so each payload replaces the whole list.
            mFeedListGridViewAdapter.clear();
        }
        else if (isBasicFeaturedViewEnabled()) {
            if(firstPage) {
                cancelAutomaticallScrollFeaturedLeft();

                mScrollFeaturedCoverFlowRightArrow.setVisibility(View.INVISIBLE);
                mScrollFeaturedCoverFlowLeftArrow.setVisibility(View.INVISIBLE);
                mFeaturedCoverFlowHorizontalView.setVisibility(View.INVISIBLE);
                mFeaturedCoverFlowHorizontalView.removeAllViews();
                mFeaturedCoverFlowScrollView.scrollTo(0, 0);
            }
        }
        else{
            // Classic layout: the featured list is kept on later pages, the playlist always
            // cleared.
            if(firstPage) {
                mFeedFeaturedViewAdapter.clear();
            }
            mFeedListViewAdapter.clear();
        }
        // The entourage list is created lazily and emptied for each payload.
        if (!isBasicFeaturedViewEnabled()) {
            mNowPlayingEntourageStuntClipIDs    = mNowPlayingEntourageStuntClipIDs == null ? new ArrayList<String>() : mNowPlayingEntourageStuntClipIDs;
            mNowPlayingEntourageStuntClipIDs.clear();
        }
        if (responsePayload != null) {
            try {
                JSONObject      responseJSON                    = new JSONObject(responsePayload);
                // A payload without a "chits" array throws and is only logged, leaving the lists
                // empty.
                JSONArray       chitsJSON                       = responseJSON.getJSONArray("chits");
                JSONObject      nowPlayingEntourageStuntJSON    = null;
                JSONObject      nowPlayingEntourageJSON         = null;
                JSONObject      nowPlayingStuntJSON             = null;
                for (int feedIndex=0; feedIndex < chitsJSON.length(); feedIndex++) {
                    JSONObject          feedJSON                = chitsJSON.getJSONObject(feedIndex);
                    if (feedJSON == null) {
                        continue;
                    }
                    // A now_playing chit is claimed by the now-playing section, then
                    // default_now_playing, then featured; everything else goes to the playlist.
                    boolean           nowPlayingEntourageStunt  = Boolean.valueOf(General.getText(feedJSON, "now_playing", "false"));
                    boolean           nowPlayingEntourage       = Boolean.valueOf(General.getText(feedJSON, "default_now_playing", "false"));
                    boolean           stuntFeed                 = Boolean.valueOf(General.getText(feedJSON, "featured", "false"));

                    // A now_playing song becomes the now-playing clip, and a later one replaces an
                    // earlier one. Non-song now_playing chits are entourage clips; the first is
                    // kept as a fallback.
                    if (nowPlayingEntourageStunt && !isBasicFeaturedViewEnabled()) {
                        if(isSongType(feedJSON)){
                            nowPlayingEntourageStuntJSON        = feedJSON;
                        }
                        else {
                            if (nowPlayingStuntJSON == null) {
                                nowPlayingStuntJSON = feedJSON;
                            }
                            mNowPlayingEntourageStuntClipIDs.add(General.getText(feedJSON, "clip-id", null));
                        }
                    }
                    else if (nowPlayingEntourage && !isBasicFeaturedViewEnabled()) {
                        // The last default_now_playing chit wins.
                        nowPlayingEntourageJSON = feedJSON;
                    }
                    else if (stuntFeed) {
                        // Featured items are appended only on the first page but counted on every
                        // page, since the count sets the playlist offset.
                        if(firstPage) {
                            appendFeaturedView(feedJSON);
                        }
                        featuredCount++;
                    }
                    else if (!isBasicFeaturedViewEnabled()) {
                        // Everything else joins the playlist, except in basic_featured, which has
                        // none.
                        appendFeedView(feedJSON);
                    }
                }
                // The classic list gets one empty row per featured item at its end; 3 featured
                // items add 3 blank rows.
                if(!isGridViewEnabled() && !isBasicFeaturedViewEnabled()) {
                    for (int feedIndex = 0; feedIndex < featuredCount; feedIndex++) {
                        appendFeedView(new JSONObject());
                    }
                }
                // Now-playing precedence: song, then default, then the first non-song; with none,
                // the section resets.
                if (!isBasicFeaturedViewEnabled()) {
                    if (nowPlayingEntourageStuntJSON != null) {
                        refreshNowPlayingView(nowPlayingEntourageStuntJSON);
                    }
                    else if (nowPlayingEntourageJSON != null) {
                        refreshNowPlayingView(nowPlayingEntourageJSON);
                    }
                    else if (nowPlayingStuntJSON != null) {
                        // Removes the first entourage id, which belongs to the fallback clip about
                        // to be shown, so it is not sent again as its own entourage.
                        mNowPlayingEntourageStuntClipIDs.remove(0);
                        refreshNowPlayingView(nowPlayingStuntJSON);
                    }
                    else {
                        refreshNowPlayingView(null);
                    }
                }
            }
            catch (JSONException exception) {
                try{General.Log.w(exception.getMessage());}catch (Exception e){}
            }
        }
        // While the busy overlay shows, the redraw waits for its dismiss listener, which calls
        // notifyDataSetChanged.
        if (!isBasicFeaturedViewEnabled() && !BusyView.isShowing()) {
            if (isGridViewEnabled()) {
                mFeedListGridViewAdapter.notifyDataSetChanged();
            }
            else {
                if(firstPage) {
                    mFeedFeaturedViewAdapter.notifyDataSetChanged();
                }
                mFeedListViewAdapter.notifyDataSetChanged();
            }
        }

        // Offsets below are chosen by screen height and density
        if (featuredCount > 0) {
            if (isGridViewEnabled()) {
                // Grid mode moves the playlist below the cover flow only once; tag 1 marks it
                // done.
                if (mPlaylistListView.getTag() == null) {
                    mFeaturedSectionCoverFlowView.setVisibility(View.VISIBLE);

                    int         bottom;

                    // Offset by screen height: 1000 gives 270, 2000 gives 405, and 2392 or more
                    // gives 470 below density 4, else 540.
                    if (LocalModel.getHeight() <= 888) {
                        bottom = 205;
                    }
                    else if (LocalModel.getHeight() <= 1280) {
                        bottom = 270;
                    }
                    else if (LocalModel.getHeight() < 2392) {
                        bottom = 405;
                    }
                    else if (LocalModel.getDensity() < 4.0) {
                        bottom = 470;
                    }
                    else {
                        bottom = 540;
                    }
                    // The translation moves the list down without changing its height, and the
                    // bottom padding keeps its last rows reachable.
                    mPlaylistListView.setTranslationY(mFeaturedSectionCoverFlowView.getTranslationY() + bottom);
                    if (LocalModel.getHeight() <= 888) {
                        mPlaylistListView.setPadding(0, 0, 0, 195);
                    }
                    else if (LocalModel.getHeight() <= 1280) {
                        mPlaylistListView.setPadding(0, 0, 0, 270);
                    }
                    else if (LocalModel.getHeight() < 2392) {
                        mPlaylistListView.setPadding(0, 0, 0, 405);
                    }
                    else if (LocalModel.getDensity() < 4.0) {
                        mPlaylistListView.setPadding(0, 0, 0, 470);
                    }
                    else{
                        mPlaylistListView.setPadding(0, 0, 0, 540);
                    }
                    mPlaylistListView.setTag(1);
                }
                // Featured items exist, so the automatic cover-flow advance restarts.
                rescheduleAutomaticallyScrollFeaturedLeft();
            }
            else if (isBasicFeaturedViewEnabled()) {
                // Recomputes the bottom margin over the player bar before the cover flow shows.
                audioPlayerBarVisibilityChanged();
                mFeaturedSectionCoverFlowView.setVisibility(View.VISIBLE);
                rescheduleAutomaticallyScrollFeaturedLeft();
            }
            else{
                // The classic playlist moves down by the featured list's height: at height 1000
                // with 2 featured items, 2 × 130 + 21 = 281.
                float       rowHeight;

                if (LocalModel.getHeight() <= 888) {
                    rowHeight = 100;
                }
                else if (LocalModel.getHeight() <= 1280) {
                    rowHeight = 130;
                }
                else if (LocalModel.getHeight() < 2392) {
                    rowHeight = 184;
                }
                else if (LocalModel.getDensity() < 4.0) {
                    rowHeight = 235;
                }
                else{
                    rowHeight = 245;
                }

                float       bufferRowHeight;

                if (LocalModel.getHeight() <= 888) {
                    bufferRowHeight = 13;
                }
                else if (LocalModel.getHeight() <= 1280) {
                    bufferRowHeight = 21;
                }
                else if (LocalModel.getHeight() < 2392) {
                    bufferRowHeight = 53;
                }
                else if (LocalModel.getDensity() < 4.0) {
                    bufferRowHeight = 25;
                }
                else{
                    bufferRowHeight = 72;
                }
                mPlaylistListView.setTranslationY(mFeaturedListView.getTranslationY() + (featuredCount * rowHeight) + bufferRowHeight);
            }
        }
        else if (isGridViewEnabled()) {
            // Without featured items the grid cover flow hides and the list moves back to the
            // scroller's offset.
            mFeaturedSectionCoverFlowView.setVisibility(View.INVISIBLE);
            mPlaylistListView.setTranslationY(mFeaturedCoverFlowScrollView.getTranslationY());
        }
        else if (isBasicFeaturedViewEnabled()) {
            mFeaturedSectionCoverFlowView.setVisibility(View.INVISIBLE);
        }
        else {
            // Without featured items the classic list gets a small fixed offset by height: 1000
            // gives 20, 2000 gives 30, and 2392 or more gives 36.
            float    hackyOffset;

            if (LocalModel.getHeight() <= 888) {
                hackyOffset = 16;
            }
            else if (LocalModel.getHeight() <= 1280) {
                hackyOffset = 20;
            }
            else if (LocalModel.getHeight() < 2392) {
                hackyOffset = 30;
            }
            else {
                hackyOffset = 36;
            }
            mPlaylistListView.setTranslationY(mFeaturedListView.getTranslationY() + hackyOffset);
        }
    }

	private void resolveNowPlayingTitle() {
		try {
			General.Log.v();

		} catch (Exception e) {
		}

		if (mNowPlayingTitle != null && mThemeInitialized) {
			// Artist feeds show the title argument in the artist typeface, or an artist icon glyph
			// when no title was given.
			if (isArtistFeed()) {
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
				// Tiled feeds use the bold artist typeface in the theme color.
				if (mThemeTiledLayout) {
					mNowPlayingTitle.setTypeface(LocalModel.getArtistTypefaceBold());
					mNowPlayingTitle.setTextColor(Color.parseColor(mThemeColor));
				} else {
					mNowPlayingTitle.setTypeface(LocalModel.getTypeface());
				}

				// A non-empty title argument wins over any station name.
				if (mStationTitle != null && !mStationTitle.isEmpty()) {
					mNowPlayingTitle.setText(mStationTitle);
				} else {
					String stationName;
					// While a stream plays outside the basic layouts, the streaming station's name
					// is shown unless it is the feed's own station.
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
			// Outside grid mode the icon is reset to black first; a thumbs-up turns it teal.
			if (!isGridViewEnabled()) {
				mNowPlayingFavorite.setTextColor(getResources().getColor(R.color.color_black));
			}
			// Up sets tag 1 and the "on" icon, down sets tag 0 and the "off" icon, and any other
			// or empty state changes nothing.
			if (mNowPlayingFavoriteState != null && !mNowPlayingFavoriteState.isEmpty()) {
				if (mNowPlayingFavoriteState.equalsIgnoreCase(NOW_PLAYING_THUMBS_UP)) {
					mNowPlayingFavorite.setTag(1);
					mNowPlayingFavorite.setText(getMainActivity().getResources().getString(R.string.icon_favorite_on));
					if (!isGridViewEnabled()) {
						mNowPlayingFavorite.setTextColor(Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)));
					}

				} else if (mNowPlayingFavoriteState.equalsIgnoreCase(NOW_PLAYING_THUMBS_DOWN)) {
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
			// The favorite shows for songs, except in grid mode while the more panel is open.
			if ((mNowPlayingSongType && !isGridViewEnabled()) || (mNowPlayingSongType && isGridViewEnabled() && !moreToggleOpen())) {
				setNowPlayingThumbState();
				mNowPlayingFavorite.setVisibility(View.VISIBLE);
			} else {
				// Grid mode removes the button from layout (GONE); list mode keeps its space
				// (INVISIBLE).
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
		// Only grid mode has the lyrics button; it shows for songs with lyrics while the panel is
		// open.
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
		// A clip fills the section; null resets it to the station look through
		// initializeNowPlayingView.
		if (clipJSON != null) {
			mNowPlayingSongType = isSongType(clipJSON);
			mNowPlayingLyricsAvailable = Boolean.valueOf(General.getText(clipJSON, "lyrics_available", "false"));
			mNowPlayingFavoriteState = General.getText(clipJSON, "thumb_state", null);
			mNowPlayingStuntClipID = General.getText(clipJSON, "clip-id", null);
			// The state fields must be set before these refresh calls, which read them.
			refreshNowPlayingThumbState();
			refreshNowPlayingLyricsState();

			LocalModel.getSharedImageManager().download(General.getText(clipJSON, "detail-image-url"), -1, -1, mNowPlayingThumbnail, null, null);
			mNowPlayingThumbnail.clearAnimation();

			// Free banner and promotion star exist only in the grid and classic layouts; the star
			// shows in the classic list mode only when entourage ids exist.
			if (!isArtistFeed() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
				boolean freeMusic = Boolean.valueOf(General.getText(clipJSON, "free-music-type", "false"));
				mNowPlayingFreeBanner.setVisibility(freeMusic ? View.VISIBLE : View.INVISIBLE);
				mNowPlayingPromotion.setVisibility(((mNowPlayingEntourageStuntClipIDs != null) && (mNowPlayingEntourageStuntClipIDs.size() > 0)) && !isGridViewEnabled() ? View.VISIBLE : View.INVISIBLE);
				mNowPlayingPromotion.clearAnimation();
			}

			// Song "Hello" by "Band" gives "Hello | Band" for the one-line subtitle.
			String nowPlayingSong = General.getText(clipJSON, "clip-title");
			String nowPlayingArtist = General.getText(clipJSON, "clip-subtitle");
			String nowPlayingArtistSong = resolveArtistSong(nowPlayingSong, nowPlayingArtist);

			// Grid mode splits song and artist into two views and clears the action bar subtitle.
			if (isGridViewEnabled()) {
				mNowPlayingAlbum.setText(nowPlayingSong);
				mNowPlayingArtist.setText(nowPlayingArtist);

				// An associated artist id makes the artist name a link that opens that artist's
				// feed.
				final String associatedArtist = General.getText(clipJSON, "associated_artist_id");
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
					// Otherwise the artist name is black and not tappable.
					try {
						mNowPlayingArtist.setTextColor(getResources().getColor(R.color.color_black));
						mNowPlayingArtist.setOnClickListener(null);
					} catch (Exception e) {
					}
				}

				mNowPlayingSubtitle.setText("");
				mNowPlayingSubtitle.setVisibility(View.GONE);

			} else {
				// Other layouts show "song | artist" in the action bar subtitle.
				mNowPlayingSubtitle.setText(nowPlayingArtistSong);
				mNowPlayingSubtitle.setSelected(true); // necessary to allow scroll at current width
				mNowPlayingSubtitle.setVisibility(View.VISIBLE);
			}

			// The now-playing impression is recorded at position 1.
			collectNowPlayingImpressions(mNowPlayingStuntClipID, clipJSON, 1);

			// Starts the expiry watch for this clip; onFeedExpiringSoon and onFeedExpired follow
			// from it.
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
		// "Hello" with "Band" gives "Hello | Band"; an empty artist gives just "Hello". artist
		// must not be null, since isEmpty is called on it.
		return String.format("%s%s", song, !artist.isEmpty() ? String.format(" | %s", artist) : artist);
	}

	private View featuredAsCell(int position,
			FeedFeaturedJSONObject feedFeaturedJSONObject) {
		try {
			General.Log.v();

		} catch (Exception e) {
		}

		RelativeLayout feedCellFeaturedCoverFlowView;
		// A banner URL selects the wide cell layout.
		String featuredBannerURL = General.getText(feedFeaturedJSONObject, "featured_banner_image_url");
		if (featuredBannerURL != null && featuredBannerURL.length() > 0) {
			feedCellFeaturedCoverFlowView = (RelativeLayout) LayoutInflater.from(getMainActivity()).inflate(R.layout.feed_cell_featured_wide_cover_flow, null);
		} else {
			feedCellFeaturedCoverFlowView = (RelativeLayout) LayoutInflater.from(getMainActivity()).inflate(R.layout.feed_cell_featured_cover_flow, null);
		}

		ImageView thumbnail = (ImageView) feedCellFeaturedCoverFlowView.findViewById(R.id.thumbnail);
		// The position tag lets onShouldImageBeShown spot the first item's image (tag 0) and fade
		// the strip in.
		thumbnail.setTag(position);
		if (featuredBannerURL != null && featuredBannerURL.length() > 0) {
			// Banners download at 640 by 240, other featured images at 320 by 320, with this
			// fragment as callback.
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

		// Position and JSON are stored on the cell; the click handler and
		// featuredCoverFlowScrollTo read them back.
		feedCellFeaturedCoverFlowView.setTag(R.id.TAG_FEATURE_POSITION, position);
		feedCellFeaturedCoverFlowView.setTag(R.id.TAG_FEATURE_JSON, feedFeaturedJSONObject);
		feedCellFeaturedCoverFlowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View feedCellFeaturedCoverFlowView) {
				try {
					General.Log.v();

				} catch (Exception e) {
				}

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
				// Positions are stored 0-based and reported 1-based.
				int position = (Integer) feedCellFeaturedCoverFlowView.getTag(R.id.TAG_FEATURE_POSITION);
				FeedFeaturedJSONObject feedFeaturedJSONObject = (FeedFeaturedJSONObject) feedCellFeaturedCoverFlowView.getTag(R.id.TAG_FEATURE_JSON);

				final String customURL = General.getText(feedFeaturedJSONObject, "on-click-custom-url");
				final String customURLCommand = Network.parseURLCommand(customURL);

				if (customURLCommand != null && customURLCommand.contains("open-internal-site")) {

					customURLOpenInternalSite(customURL);

				} else if (customURLCommand != null && customURLCommand.contains("open-external-site")) {

					customURLOpenExternalSite(customURL);

				}

				// skip-materialize "true" lets a custom URL open a site without loading the clip.
				boolean skipMaterialize = Boolean.valueOf(General.getText(feedFeaturedJSONObject, "skip-materialize", "false"));
				if (!skipMaterialize) {
					clipMaterialize(FeedFragment.this,
							true,
							General.getText(feedFeaturedJSONObject, "clip-id"),
							"",
							isPINStarted() ? LocalModel.getFeedStationCode() : getClipStreamStationCode(),
							"",
							SECTION_FEATURED.toUpperCase(),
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
			// Copies only the fields the featured views and impressions read.
			FeedFeaturedJSONObject feedFeaturedJSONObject = (FeedFeaturedJSONObject) new FeedFeaturedJSONObject().put("clip-id", clipId).put("detail-image-url", General.getText(clipJSON, "detail-image-url")).put("thumbnail-image", General.getText(clipJSON, "thumbnail-image")).put("featured_banner_image_url", General.getText(clipJSON, "featured_banner_image_url")).put("on-click-custom-url", General.getText(clipJSON, "on-click-custom-url")).put("clip-title", General.getText(clipJSON, "clip-title")).put("clip-subtitle", General.getText(clipJSON, "clip-subtitle")).put("skip-materialize", General.getText(clipJSON, "skip-materialize")).put("clip-background-color", General.getText(clipJSON, "clip-background-color")).put("clip-text-color", General.getText(clipJSON, "clip-text-color")).put("on-impression-call-urls", General.getText(clipJSON, "on-impression-call-urls"));

			// Classic layouts add to the featured list and record the impression at once, at the
			// new 1-based count.
			if (!isGridViewEnabled() && !isBasicFeaturedViewEnabled()) {
				mFeedFeaturedViewAdapter.add(feedFeaturedJSONObject);
				collectFeaturedImpressions(clipId, feedFeaturedJSONObject, mFeedFeaturedViewAdapter.getCount());

			} else {
				// Cover flow items use their child index as position; their impressions are
				// recorded when scrolled to the center.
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

		// External clips whose provider is not handled here go to the activity instead of the
		// list.
		if (onDisplayExternalBehavior(clipJSON) && !isExternalClipProviderSupported(clipJSON)) {
			processDynamicClip(clipJSON);
		} else {
			// Supported ad clips enter the list like normal rows; their ads are requested on first
			// impression.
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

		// Boolean.valueOf: anything but "true", in any case, counts as false.
		return Boolean.valueOf(General.getText(clipJSON, "on-display-external-behavior", "false"));
	}

	private JSONObject getExternalClipProvider(JSONObject clipJSON) {
		try {
			General.Log.v();

		} catch (Exception e) {
		}

		JSONObject externalBehaviorParams;
		try {
			// external-behavior-params is itself a JSON string inside the clip.
			externalBehaviorParams = new JSONObject(General.getText(clipJSON, "external-behavior-params"));
			if (externalBehaviorParams != null) {
				JSONArray providerListArray = externalBehaviorParams.getJSONArray("provider_list");
				if (providerListArray != null && providerListArray.length() > 0) {
					// Only the first provider in provider_list is used; any parse failure yields
					// null.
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
			// Names are upper-cased, so "mopub_banner" matches "MOPUB_BANNER".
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
			// Only MOPUB, MOPUB_BANNER and GOOGLE_DFP are handled; any other name is treated as
			// unsupported.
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

		// Unsupported external clips are passed to the activity.
		getMainActivity().appendExternalClip(clipJSON);
	}

	private void processExternalClip(JSONObject clipJSON) {
		try {
			General.Log.v();

		} catch (Exception e) {
		}

		// Dispatches a supported clip to the request method for its provider.
		String providerName = getExternalClipProviderName(clipJSON);
		if (!TextUtils.isEmpty(providerName)) {
			if (providerName.equals("MOPUB")) {
				processExternalMoPubClip(clipJSON);
			} else if (providerName.equals("MOPUB_BANNER")) {
				processExternalMoPubBannerClip(clipJSON);
			} else if (providerName.equals("GOOGLE_DFP")) {
				processExternalGoogleBannerClip(clipJSON);
			}
		}
	}

    /**
     * ======== EXTERNAL MOPUB CLIP EVENT HANDLER ================================
     *
     */

    private void processExternalMoPubClip(JSONObject clipJSON)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        // Final so the listener callbacks below can use the clip id.
        final String clipId = General.getText(clipJSON, "clip-id");

        final MoPubNative.MoPubNativeNetworkListener moPubNativeListener = new MoPubNative.MoPubNativeNetworkListener()
        {
            // IMPLEMENT: MoPub Native Listener Interfaces

            @Override
            public void onNativeLoad(NativeAd nativeAd)
            {
                try
                {
                    General.Log.v();
                }

                catch (Exception ex)
                { }

                AdapterHelper adapterHelper = new AdapterHelper(getMainActivity(), 0, 2);

                // Builds the ad view from the renderer registered further down.
                View adView = adapterHelper.getAdView(null, null, nativeAd);

                TextView action = (TextView)adView.findViewById(R.id.call_to_action);
                TextView sponsored = (TextView)adView.findViewById(R.id.sponsored);
                TextView title = (TextView)adView.findViewById(R.id.title);
                TextView subtitle = (TextView)adView.findViewById(R.id.sub_title);

                // Tiled cells use the artist typefaces for title and subtitle.
                if (mThemeTiledLayout) {
                    action.setTypeface(LocalModel.getTypeface());
                    sponsored.setTypeface(LocalModel.getTypefaceBold());
                    title.setTypeface(LocalModel.getArtistTypefaceBold());
                    subtitle.setTypeface(LocalModel.getArtistTypeface());
                }

                else {
                    action.setTypeface(LocalModel.getTypeface());
                    sponsored.setTypeface(LocalModel.getTypefaceBold());
                    title.setTypeface(LocalModel.getTypefaceBold());
                    subtitle.setTypeface(LocalModel.getTypeface());
                }

                title.setSelected(true);
                subtitle.setSelected(true);

                // The clip id tag and the map entry let the list adapter find this view through
                // getAdView.
                adView.setTag(clipId);

                registerAdView(clipId, adView);

                nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener()
                {
                    @Override
                    public void onImpression(View view)
                    {
                        try
                        {
                            General.Log.v();
                        }

                        catch (Exception ex)
                        { }
                    }

                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            General.Log.v();
                        }

                        catch (Exception ex)
                        { }

                        try
                        {
                            if (clipId != null)
                            {
                                int positionOf = 0;

                                FeedStreamJSONObject feedStreamJSONObject;

                                // Finds the ad's 1-based position in the adapter for the current
                                // mode; 0 when not found.
                                int count = isGridViewEnabled() ? mFeedListGridViewAdapter.getCount() : mFeedListViewAdapter.getCount();

                                for (int i = 0; i < count; i++)
                                {
                                    feedStreamJSONObject = isGridViewEnabled() ? (FeedStreamJSONObject)mFeedListGridViewAdapter.getItem(i) : (FeedStreamJSONObject)mFeedListViewAdapter.getItem(i);

                                    if (feedStreamJSONObject != null)
                                    {
                                        String feedClipId = General.getText(feedStreamJSONObject, "clip-id");

                                        if ((feedClipId != null) && (feedClipId.equals(clipId)))
                                        {
                                            positionOf = i + 1;

                                            break;
                                        }
                                    }
                                }

                                // The follow-link event carries the ad's title, text and
                                // call-to-action text.
                                JSONObject linkData = new JSONObject();

                                linkData.put("title", title.getText());
                                linkData.put("text", subtitle.getText());
                                linkData.put("ctatext", action.getText());

                                getMainActivity().eventFollowStuntLink(General.getText(clipJSON, "feed-code"), clipJSON, null, linkData, SECTION_GENERAL_FEED.toUpperCase(), String.valueOf(positionOf));
                            }
                        }

                        catch (Exception ex)
                        { }
                    }
                });
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode)
            {
                try
                {
                    General.Log.v();
                }

                catch (Exception ex)
                { }

                // A failed native ad is replaced by another ad clip through promoteExternalClip.
                if (clipId != null)
                {
                    promoteExternalClip(clipId);
                }
            }
        };

        try
        {
            JSONObject provider = getExternalClipProvider(clipJSON);
            // properties is a JSON string inside the provider entry; without ad_unit_id_android no
            // request is made.
            JSONObject properties = new JSONObject(General.getText(provider, "properties"));

            if (properties != null)
            {
                String android_ad_unit_id = General.getText(properties, "ad_unit_id_android");

                if (!TextUtils.isEmpty(android_ad_unit_id))
                {
                    ViewBinder viewBinder;

                    // Tiled feeds use the grid cell layout with a main image.
                    if (mThemeTiledLayout)
                    {
                        viewBinder = new ViewBinder.Builder(R.layout.feed_cell_grid_mopub_stream)
                                .mainImageId(R.id.thumbnail)
                                .titleId(R.id.title)
                                .textId(R.id.sub_title)
                                .callToActionId(R.id.call_to_action)
                                .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                                .build();
                    }

                    else
                    {
                        // use_large_format "true" picks the large list cell with a main image;
                        // otherwise the small cell uses an icon image.
                        if (Boolean.valueOf(General.getText(properties, "use_large_format", "false")))
                        {
                            viewBinder = new ViewBinder.Builder(R.layout.feed_cell_list_mopub_stream_large)
                                    .mainImageId(R.id.thumbnail)
                                    .titleId(R.id.title)
                                    .textId(R.id.sub_title)
                                    .callToActionId(R.id.call_to_action)
                                    .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                                    .build();
                        }

                        else
                        {
                            viewBinder = new ViewBinder.Builder(R.layout.feed_cell_list_mopub_stream)
                                    .iconImageId(R.id.thumbnail)
                                    .titleId(R.id.title)
                                    .textId(R.id.sub_title)
                                    .callToActionId(R.id.call_to_action)
                                    .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                                    .build();
                        }
                    }

                    MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);

                    // The request answers through moPubNativeListener, which registers or replaces
                    // the ad.
                    MoPubNative moPubNative = new MoPubNative(getMainActivity(), android_ad_unit_id, moPubNativeListener);

                    moPubNative.registerAdRenderer(adRenderer);
                    moPubNative.makeRequest();
                }
            }
        }

        catch (Exception ex)
        { }
    }

    /**
     * ======== EXTERNAL MOPUB BANNER CLIP EVENT HANDLER =========================
     *
     */

    @SuppressLint("InflateParams")
    private void processExternalMoPubBannerClip(JSONObject clipJSON)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        String clipId = General.getText(clipJSON, "clip-id");

        LayoutInflater inflater = getMainActivity().getLayoutInflater();

        // Only the MoPubView is kept; onBannerLoaded registers it, not the inflated cell.
        View bannerCellView = inflater.inflate(R.layout.feed_cell_list_mopub_banner_stream, null);

        MoPubView moPubView = (MoPubView)bannerCellView.findViewById(R.id.adview);

        try
        {
            JSONObject provider = getExternalClipProvider(clipJSON);

            JSONObject properties = new JSONObject(General.getText(provider, "properties"));

            if (properties != null)
            {
                String android_ad_unit_id = General.getText(properties, "ad_unit_id_android");

                if (!TextUtils.isEmpty(android_ad_unit_id))
                {
                    // The tag carries the clip id into the banner callbacks, and this fragment
                    // receives them.
                    moPubView.setAdUnitId(android_ad_unit_id);
                    moPubView.setTag(clipId);
                    moPubView.setBannerAdListener(this);
                    moPubView.loadAd();
                }
            }
        }

        catch (Exception ex)
        { }
    }

    /**
     * ======== EXTERNAL MOPUB BANNER LISTENER INTERACES =========================
     *
     */

    @Override
    public void onBannerLoaded(MoPubView banner)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        // Registration replaces the null placeholder and redraws the list.
        String clipId = (String)banner.getTag();

        if (clipId != null)
        {
            registerAdView(clipId, banner);
        }
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        // A failed banner is replaced by another ad clip.
        String clipId = (String)banner.getTag();

        if (clipId != null)
        {
            promoteExternalClip(clipId);
        }
    }

    @Override
    public void onBannerClicked(MoPubView banner)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        // Delegates to the private overload that logs the click with the ad's position.
        String clipId = (String)banner.getTag();

        onBannerClicked(clipId);
    }

    @Override
    public void onBannerExpanded(MoPubView banner)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }
    }

    @Override
    public void onBannerCollapsed(MoPubView banner)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }
    }

    private void onBannerClicked(String clipId)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        // When the clip is not found, a null clip and position 0 are logged.
        JSONObject clipJSON = null;

        try
        {
            if (clipId != null)
            {
                int positionOf = 0;

                FeedStreamJSONObject feedStreamJSONObject;

                // The adapter is picked by the current view mode, as in autoPlayPreviousFeedPIN.
                int count = isGridViewEnabled() ? mFeedListGridViewAdapter.getCount() : mFeedListViewAdapter.getCount();

                for (int i = 0; i < count; i++)
                {
                    feedStreamJSONObject = isGridViewEnabled() ? (FeedStreamJSONObject)mFeedListGridViewAdapter.getItem(i) : (FeedStreamJSONObject)mFeedListViewAdapter.getItem(i);

                    if (feedStreamJSONObject != null)
                    {
                        String feedClipId = General.getText(feedStreamJSONObject, "clip-id");

                        if ((feedClipId != null) && (feedClipId.equals(clipId)))
                        {
                            clipJSON = feedStreamJSONObject;

                            positionOf = i + 1;

                            break;
                        }
                    }
                }

                getMainActivity().eventFollowStuntLink(General.getText(clipJSON, "feed-code"), clipJSON, null, null, SECTION_GENERAL_FEED.toUpperCase(), String.valueOf(positionOf));
            }
        }

        catch (Exception ex)
        { }
    }

    /**
     * Requests a medium-rectangle Google publisher ad for the clip and registers it when it loads.
     */
    private void processExternalGoogleBannerClip(JSONObject clipJSON)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        final String clipId = General.getText(clipJSON, "clip-id");

        try
        {
            JSONObject provider = getExternalClipProvider(clipJSON);

            JSONObject properties = new JSONObject(General.getText(provider, "properties"));

            if (properties != null)
            {
                String android_ad_unit_id = General.getText(properties, "ad_unit_id_android");

                if (!TextUtils.isEmpty(android_ad_unit_id))
                {
                    final PublisherAdView publisherAdView = new PublisherAdView(getMainActivity());

                    publisherAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                    publisherAdView.setAdUnitId(android_ad_unit_id);
                    publisherAdView.setTag(clipId);
                    // Load registers the view, failure promotes a replacement, and opening counts
                    // as a click.
                    publisherAdView.setAdListener(new AdListener()
                    {
                        @Override
                        public void onAdLoaded()
                        {
                            try
                            {
                                General.Log.v();
                            }

                            catch (Exception ex)
                            { }

                            if (clipId != null)
                            {
                                registerAdView(clipId, publisherAdView);
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode)
                        {
                            try
                            {
                                General.Log.v();
                            }

                            catch (Exception ex)
                            { }

                            if (clipId != null)
                            {
                                promoteExternalClip(clipId);
                            }
                        }

                        @Override
                        public void onAdOpened()
                        {
                            try
                            {
                                General.Log.v();
                            }

                            catch (Exception ex)
                            { }

                            onBannerClicked(clipId);
                        }

                        @Override
                        public void onAdClosed()
                        {
                            try
                            {
                                General.Log.v();
                            }

                            catch (Exception ex)
                            { }
                        }

                        @Override
                        public void onAdLeftApplication()
                        {
                            try
                            {
                                General.Log.v();
                            }

                            catch (Exception ex)
                            { }
                        }
                    });

                    PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

                    publisherAdView.loadAd(adRequest);
                }
            }
        }

        catch (Exception ex)
        { }
    }

    /**
     * Stores a loaded ad view for its clip and redraws the adapter so the row can show it.
     */
    private void registerAdView(String clipId, View adView)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        // The map may not exist yet when an ad loads after unregisterAdViews has dropped it.
        if (mAdViews == null)
        {
            mAdViews = new HashMap<>();
        }

        // Replaces the null placeholder put in by collectFeedImpression.
        mAdViews.put(clipId, adView);

        if (isGridViewEnabled())
        {
            mFeedListGridViewAdapter.notifyDataSetChanged();
        }

        else
        {
            mFeedListViewAdapter.notifyDataSetChanged();
        }
    }

    private void unregisterAdViews()
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        if (mAdViews != null)
        {
            for (Map.Entry<String,View> entry : mAdViews.entrySet())
            {
                // Publisher and banner views are destroyed; native ad views and null placeholders
                // are simply dropped.
                if (entry.getValue() instanceof PublisherAdView)
                {
                    PublisherAdView publisherAdView = (PublisherAdView)entry.getValue();

                    publisherAdView.destroy();
                }

                else if (entry.getValue() instanceof MoPubView)
                {
                    MoPubView moPubView = (MoPubView)entry.getValue();

                    moPubView.destroy();
                }
            }
        }

        mAdViews = null;
    }

    public View getAdView(String clipId)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        // Returns null when the map is missing, the id is unknown, or only the placeholder exists.
        return (mAdViews != null) ? mAdViews.get(clipId) : null;
    }

    /**
     * ======== EXTERNAL PROMOTE UTILITY METHOD ==================================
     *
     */

    private void promoteExternalClip(String clipId)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        // Replaces the failed ad clip in mClipList with another supported ad clip not yet
        // requested, then redraws.
        try
        {
            // Locks on the current mClipList string object, which this block replaces.
            synchronized(mClipList)
            {
                if (!TextUtils.isEmpty(mClipList))
                {
                    JSONObject promoteClipJSON = null;

                    JSONArray jsonArray = new JSONObject(mClipList).getJSONArray("chits");

                    // Scans from the end, so the last eligible ad clip is chosen.
                    for (int i = jsonArray.length() - 1; i >= 0; i--)
                    {
                        JSONObject clip = jsonArray.getJSONObject(i);

                        if (clip != null)
                        {
                            if (onDisplayExternalBehavior(clip))
                            {
                                if (isExternalClipProviderSupported(clip))
                                {
                                    String id = General.getText(clip, "clip-id");

                                    // The failed clip itself cannot be its replacement.
                                    if (id.equals(clipId))
                                    {
                                        continue;
                                    }

                                    else
                                    {
                                        boolean adViewIsValid = false;

                                        // An id already in mAdViews, loaded or requested, is not
                                        // eligible.
                                        if (mAdViews == null)
                                        {
                                            adViewIsValid = true;
                                        }

                                        else
                                        {
                                            adViewIsValid = !mAdViews.containsKey(id);
                                        }

                                        if (adViewIsValid)
                                        {
                                            promoteClipJSON = clip;

                                            break;
                                        }
                                    }
                                }
                            }

                            else
                            {
                                continue;
                            }
                        }
                    }

                    if (promoteClipJSON != null)
                    {
                        JSONArray newArray = new JSONArray();

                        // Rebuild example: [n1, adA, n2, adB] with adA failed becomes [n1, adB,
                        // n2]; normal clips keep their places.
                        JSONArray chitsCopy = new JSONObject(mClipList).getJSONArray("chits");

                        for (int j = 0; j < chitsCopy.length(); j++)
                        {
                            JSONObject clip = chitsCopy.getJSONObject(j);

                            if (clip != null)
                            {
                                if (onDisplayExternalBehavior(clip))
                                {
                                    String id = General.getText(clip, "clip-id");

                                    // An external clip whose provider is not supported is not
                                    // copied, so the rebuild drops it. Clips without external
                                    // behavior are always kept, in the else branch below.
                                    if (isExternalClipProviderSupported(clip))
                                    {
                                        // The replacement takes the failed clip's position. Its
                                        // own original slot is skipped by the promoteId check below, so it appears
                                        // only once.
                                        if (id.equals(clipId))
                                        {
                                            newArray.put(promoteClipJSON);
                                        }

                                        else
                                        {
                                            String promoteId = General.getText(promoteClipJSON, "clip-id");

                                            if (!id.equals(promoteId))
                                            {
                                                newArray.put(clip);
                                            }
                                        }
                                    }
                                }

                                else
                                {
                                    // Clips without external behavior are always copied.
                                    newArray.put(clip);
                                }
                            }
                        }

                        // The new list replaces mClipList, so later promotions and resolves work
                        // on it.
                        mClipList = new JSONObject().put("chits", newArray).toString();

                        // firstPage false leaves the featured items as they are.
                        refreshView(mClipList, false);
                    }
                }
            }
        }

        catch (Exception ex)
        { }
    }

    private FeedStreamJSONObject feedStreamJSONObject(JSONObject clipJSON)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        FeedStreamJSONObject feedStreamJSONObject;

        // Copies the clip by reparsing its text; a failure gives an empty object.
        try
        {
            feedStreamJSONObject = new FeedStreamJSONObject(clipJSON.toString());
        }

        catch (Exception ex)
        {
            feedStreamJSONObject = new FeedStreamJSONObject();
        }

        return feedStreamJSONObject;
    }

    /**
     * ======== REFRESH FEED EVENT HANDLER =======================================
     *
     */

    private void refreshFeed()
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        // Does nothing until onEnable has run.
        if (mAlreadyEnabled)
        {
            // With a station argument the saved stream codes are restored and the feed or ad-hoc
            // code set to the playlist code, or the station code; the feed family fetch then leads
            // to onFeedResult.
            if (mStationCode != null)
            {
                LocalModel.setPrimaryStreamingStationCode(mPrimaryStreamingStationCode);
                LocalModel.setSecondaryStreamingStationCode(mSecondaryStreamingStationCode);

                if (mPlaylistCode != null)
                {
                    LocalModel.setFeedStationCode(mPlaylistCode);
                    LocalModel.setAdHocStreamingStationCode(mPlaylistCode);
                }

                else
                {
                    LocalModel.setFeedStationCode(mStationCode);
                    LocalModel.setAdHocStreamingStationCode(mStationCode);
                }

                getFeedFamily(this, true);
            }

            else
            {
                // Without a station argument the clip stream is fetched directly.
                getClipStream();
            }
        }
    }

    /**
     * ======== FEED IMPRESSIONS EVENT HANDLER ===================================
     *
     */

    private void collectNowPlayingImpressions(final String clipId, final JSONObject clipJSON, final int positionOf)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        // Recorded only while the now-playing thumbnail is on screen.
        if (mNowPlayingThumbnail.isShown())
        {
            // The impression call runs on a background thread.
            new AsyncTask<Void,Void,Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    try
                    {
                        General.Log.v();
                    }

                    catch (Exception ex)
                    { }

                    String onImpressionCallURLs = General.getText(clipJSON, "on-impression-call-urls");

                    LibraryFragment.recordFeedImpression(clipId, onImpressionCallURLs, SECTION_NOW_PLAYING.toUpperCase(), positionOf);

                    return null;
                }
            }.execute(null, null, null);
        }
    }

    /**
     * Records a featured impression in the background, with no visibility check here.
     */
    private void collectFeaturedImpressions(final String clipId, final FeedFeaturedJSONObject feedFeaturedJSONObject, final int positionOf)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        new AsyncTask<Void,Void,Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    General.Log.v();
                }

                catch (Exception ex)
                { }

                String onImpressionCallURLs = General.getText(feedFeaturedJSONObject, "on-impression-call-urls");

                LibraryFragment.recordFeedImpression(clipId, onImpressionCallURLs, SECTION_FEATURED.toUpperCase(), positionOf);

                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Records a playlist impression. A supported ad clip's first impression only requests the ad;
     * later impressions count once the ad has loaded.
     */
    public void collectFeedImpression(String clipId, FeedStreamJSONObject feedStreamJSONObject, int positionOf)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        if (onDisplayExternalBehavior(feedStreamJSONObject))
        {
            if (isExternalClipProviderSupported(feedStreamJSONObject))
            {
                if (mAdViews == null)
                {
                    mAdViews = new HashMap<>();
                }

                String id = General.getText(feedStreamJSONObject, "clip-id");

                // The first impression puts in a placeholder, requests the ad and returns without
                // recording.
                if (!mAdViews.containsKey(id))
                {
                    // The null placeholder marks this clip's ad as requested, so later impressions
                    // of the same row don't start a second request. While it stays null, the adView check
                    // below returns and no impression is recorded.
                    mAdViews.put(id, null);

                    processExternalClip(feedStreamJSONObject);

                    return;
                }

                else
                {
                    // Later impressions record only once the ad view has loaded.
                    View adView = getAdView(id);

                    if (adView == null)
                    {
                        return;
                    }
                }
            }
        }

        try
        {
            String onImpressionCallURLs = General.getText(feedStreamJSONObject, "on-impression-call-urls");

            // Ad clips carry their provider JSON; other clips pass null.
            recordFeedImpression(getResources(), clipId, getImpressionProvider(feedStreamJSONObject), onImpressionCallURLs, SECTION_GENERAL_FEED.toUpperCase(), positionOf);
        }

        catch (Exception ex)
        {
            try
            {
                General.Log.w(ex.getMessage());
            }

            catch (Exception exx)
            { }
        }
    }

    private String getImpressionProvider(JSONObject clip)
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        String result = null;

        try
        {
            if (onDisplayExternalBehavior(clip))
            {
                String provider = getExternalClipProviderName(clip);

                if (!TextUtils.isEmpty(provider))
                {
                    // Gives {"provider": {...}} with the first provider entry, for external clips
                    // with a named provider.
                    result = new JSONObject().put("provider", getExternalClipProvider(clip)).toString();
                }
            }
        }

        catch (Exception ex)
        { }

        return result;
    }

    /**
     * ======== UTILITY METHOD FOR SETTING THE STREAM SWICTH STATE ===============
     *
     */

    private void setStreamSwitchState()
    {
        try
        {
            General.Log.v();
        }

        catch (Exception ex)
        { }

        // Multi-stream feeds with a switch show it with the selected station's name; an empty name
        // appears when that station is unknown.
        if ((resolveFeedHasMultipleStreams()) && (mSwitchStream != null))
        {
            JSONObject streamingStationJSON;

            if (mSwitchStream.isChecked())
            {
                streamingStationJSON = resolveSecondaryStreamingStationJSON();
            }

            else
            {
                streamingStationJSON = resolvePrimaryStreamingStationJSON();
            }

            mSwitchText.setVisibility(View.VISIBLE);
            mSwitchStream.setVisibility(View.VISIBLE);

            if (streamingStationJSON != null)
            {
                mSwitchText.setText(General.getText(streamingStationJSON, "name"));
            }

            else
            {
                mSwitchText.setText("");
            }
        }

        else if (mSwitchStream != null)
        {
            // Single-stream feeds hide an existing switch; with no switch nothing changes.
            mSwitchText.setVisibility(View.GONE);
            mSwitchStream.setVisibility(View.GONE);
        }
    }


	private void onScrollChanged() {
		try { General.Log.v(); } catch (Exception e) { }

		// Lowest translation for the more toggle by screen height: 1000 gives -225, 2000 gives
		// -340, and 2392 or more gives -390 below density 4, else -445.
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
		// Position 0 means the header is at least partly visible, so the sections move with it.
		if (position == 0) {
			// Each scroll step records an impression for the centered cover flow item.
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
			
			// The header's top is the scroll offset; it is 0 or negative as the header leaves the
			// top.
			View c = mPlaylistListView.getChildAt(0);
			int scrollY = (c == null) ? 0 : c.getTop();
			
			float tModifier = 0.0F;

			// The modifier is set only for artist feeds on short screens; artist feeds take the
			// non-grid branch below.
			if (isArtistFeed()) {
				if (LocalModel.getHeight() <= 888) {
					tModifier = -105.0F;
				}
			}

			if (isGridViewEnabled()) {
				// With cover flow items the now-playing section moves at two thirds speed: a
				// header top of -300 gives -200.
				float yNowPlaying = (float) (scrollY / (mFeaturedCoverFlowHorizontalView.getChildCount() > 0 ? 1.5 : 1.0));
				mNowPlayingSectionView.setTranslationY(yNowPlaying);
				
				float yFeaturedCoverFlow =  scrollY + tModifier;
				mFeaturedSectionCoverFlowView.setTranslationY(yFeaturedCoverFlow);
				
				// The toggle follows the section but stops at max: -200 stays -200 at height 1000,
				// while -266 is clamped to -225.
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
			// With the header gone the now-playing section hides and the featured views park at
			// fixed offsets.
			if (isGridViewEnabled()) {
				mNowPlayingSectionView.setVisibility(View.INVISIBLE);
				
				// Parking offset by height: 1000 gives -360, 2000 gives -540, and 2392 or more
				// gives -630 below density 4, else -720.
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
				
				// Artist feeds shift further by a height-based amount; for example 1000 adds -60.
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

		// Player mode changes refresh every control that depends on what is playing.
		if (key.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE")) {
			if (getMainActivity().isServiceStreaming()) {
				mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
			}

			// Streaming has replaced the radio, so the radio icon goes back to play.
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

			// The streaming button is refreshed after 500 ms.
			if (!isArtistFeed()) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						configureStreamingButton();
					}
				}, 500);
			}

			setStreamSwitchState();
			
			resolveNowPlayingTitle();

			// When playback stops or finishes, the rows are redrawn to drop their playing state.
			if (value != null && (value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STOPPED") || value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_DONE"))) {
				if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
					if (isGridViewEnabled())
						mFeedListGridViewAdapter.notifyDataSetChanged();
					else
						mFeedListViewAdapter.notifyDataSetChanged();
				}
			}
		}
		// A new streaming station refetches the feed.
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
		// New ad clips first go into the cache, then replace unsupported external clips in the
		// current list.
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

		// Entries are merged by clip-id; a later entry replaces an earlier one, and invalid JSON
		// is ignored.
		if (mAdClips == null)
			mAdClips = new HashMap<String, JSONObject>();
		if (!TextUtils.isEmpty(dynamicClipsCache)) {
			try {
				JSONArray clipsList = new JSONArray(dynamicClipsCache);
				for (int i = 0; i < clipsList.length(); i++) {
					JSONObject clip = clipsList.getJSONObject(i);
					String clipId = General.getText(clip, "clip-id");
					mAdClips.put(clipId, clip);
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
			// Same lock and replace pattern as promoteExternalClip.
			synchronized(mClipList) {
				if (!TextUtils.isEmpty(mClipList)) {
					JSONArray listCollection = new JSONArray();
					JSONArray chitsCollection = new JSONObject(mClipList).getJSONArray("chits");
					for (int i = 0; i < chitsCollection.length(); i++) {
						JSONObject clip = chitsCollection.getJSONObject(i);
						if (clip != null) {
							if (onDisplayExternalBehavior(clip)) {
								// Supported ad clips stay as they are.
								if (isExternalClipProviderSupported(clip)) {
									listCollection.put(clip);
								}
								else {
									final String clipId = General.getText(clip, "clip-id");
									if (mAdClips != null && mAdClips.containsKey(General.getText(clip, "clip-id"))) {
										JSONObject adClip = mAdClips.get(clipId);
										// An unsupported clip is swapped for its cached ad clip,
										// marked as non-external so it shows as a normal row;
										// without a cache entry it is dropped.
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
					mClipList = new JSONObject().put("chits", listCollection).toString();
					// firstPage false leaves the featured items as they are.
					refreshView(mClipList, false);
				}
			}
		} catch (Exception e) { }
	}

	@Override
	protected void onFeedExpiringSoon(int flag, Long difference) {
		try { General.Log.v(); } catch (Exception e) { }

		// The favorite fades unless this is an artist feed or the grid panel is open.
		if (!isArtistFeed() && (!isGridViewEnabled() || (isGridViewEnabled() && !moreToggleOpen()))) {
			General.fadeViewOut(null, mNowPlayingFavorite, 0, difference, true);
		}
		// Only the thumbnail fade reports back here; its end (onFadeViewOutEnd) hides the controls
		// and refetches the feed.
		General.fadeViewOut(this, mNowPlayingThumbnail, 0, difference, true);
		if (!isArtistFeed() && mNowPlayingPromotion.getVisibility() == View.VISIBLE) {
			General.fadeViewOut(null, mNowPlayingPromotion, 0, difference, true);
		}
	}

	@Override
	protected void onFeedExpired(String[] expiredStations) {
		try { General.Log.v(); } catch (Exception e) { }

		// Expired stations are refetched right away.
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
		// False unless radio is supported and the station's market parses.
		if (getMainActivity().isRadioSupported()) {
			JSONObject feed = resolveCurrentStationJSON();
			if (feed != null) {
				try {
					JSONObject stationMarket = new JSONObject(General.getText(feed, "market"));
					if (stationMarket != null) {
						double currentLatitude = Double.valueOf(General.getText(stationMarket, "latitude"));
						double currentLongitude = Double.valueOf(General.getText(stationMarket, "longitude"));
						String currentRadius = General.getText(stationMarket, "radius");
						// The market radius is in miles, converted to meters: "10" gives 16093.44.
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
		// False when either code is null.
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
		// True only when the stored and resolved streaming codes are both non-null and equal.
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
			// Stop icon while this station's radio plays, play icon otherwise; the accent color is
			// used only while playing.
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
			// Offline, the icons are left as they are; onNetworkUnvailable resets them.
			if (LocalModel.isNetworkConnected()) {
				if (getMainActivity().isRadioSupported()) {
					mNowPlayingStreaming.setText((isStationStreaming()) ? getMainActivity().getResources().getString(R.string.icon_stop_stream) : getMainActivity().getResources().getString(R.string.icon_play_stream));
				}
				else {
					mNowPlayingStreaming.setText((isStationStreaming()) ? getMainActivity().getResources().getString(R.string.icon_stop_big) : getMainActivity().getResources().getString(R.string.icon_play_big));
				}
				// Accent color only while this station streams and no PIN playback runs.
				if (isGridViewEnabled())
					mNowPlayingStreaming.setTextColor((isStationStreaming() && !isPINStarted()) ? Color.parseColor(mThemeColor) : getResources().getColor(R.color.color_black));
				else
					mNowPlayingStreaming.setTextColor((isStationStreaming() && !isPINStarted()) ? Color.parseColor(getMainActivity().getResources().getString(R.color.color_teal)) : getResources().getColor(R.color.color_black));
			}
		} catch (Exception e) { }
	}
	
	/**
	 * Gets the clip stream station code.
	 * 
	 * @return the clip stream station code
	 */
	private String getClipStreamStationCode() {
		try { General.Log.v(); } catch (Exception e) { }

		// While the station stream plays without PIN, the resolved streaming code is used when it
		// matches the stored one; otherwise the feed station code is returned.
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
	 * Gets the clip stream.
	 */
	private void getClipStream() {
		try { General.Log.v(); } catch (Exception e) { }

		// Basic layouts fetch no clip stream; the busy overlay just closes.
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
					String sClipStreamPollingStationCodes = String.format("%s,%s", mStationCode, sClipStreamStationCode);
					startPollingClipStream(this, sClipStreamPollingStationCodes);
				}
				else {
					// Example: station "S" and playlist "P", not streaming, fetch (S, P) and poll
					// "S,P".
					getClipStream(this, mStationCode, mPlaylistCode, String.valueOf(mOnlyNowPlaying), String.valueOf(mStreaming));
					String sClipStreamPollingStationCodes = String.format("%s,%s", mStationCode, mPlaylistCode);
					startPollingClipStream(this, sClipStreamPollingStationCodes);
				}
			}
			else {
				// Without a playlist only the clip stream station is fetched and polled.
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

		// A null result still needs the themed views and a reset now-playing section.
		if (clipList == null) {
			if (!mThemeInitialized)
				initializeThemedControls();

			initializeNowPlayingView();
		}

		// New list: cached ad clips and ad views from the old list are dropped before the full
		// redraw.
		mClipList = clipList;
		mAdClips = null;
		
		unregisterAdViews();
		refreshView(mClipList, true);
		// Tiled feeds ask for 320x320 ad images, others 160x160.
		getMainActivity().processExternalClips(mThemeTiledLayout ? "320x320" : "160x160");
		
		// Auto start happens once per fragment, after 1000 ms, and only if the station is not
		// already streaming then.
		if (clipList != null && mStreamAutoStart && mNowPlayingStreaming.getVisibility() == View.VISIBLE) {
			if (!mStreamAlreadyAutoStarted) {
				mStreamAlreadyAutoStarted = !mStreamAlreadyAutoStarted;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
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

		// Failure handling is the same for every request.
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

		// A result is used only while the busy overlay still shows, so one arriving after the user
		// dismissed it is ignored.
		if (BusyView.isShowing()) {
			BusyView.Hide();
			mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
			if (clipList != null) {
				if (clipList.length() > 0) {
					try {
						// The activity shows the list starting from the first clip's id.
						getMainActivity().processClips(General.getText(clipList.getJSONObject(0), "clip-id"), clipList, section, position);
					} catch (JSONException e) { try { General.Log.w(e.getMessage()); } catch (Exception ex) { } }
					cacheMaterializedClips(stuntClipID, entourageIDs, clipList);
				}
				else {
					// An empty clip list means the clip is unavailable, and an error dialog says
					// so.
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

		// The feed family is stored before the theme is read from it.
		LocalModel.setFavoriteStationsFeedFamily(result);
		if (!mThemeInitialized) {
			// Remembers whether a layout came from the arguments before initializeThemedControls
			// may set one from the station.
			String themeLayout = mThemeLayout;
			initializeThemedControls();
			// initializeThemedControls posts onThemeInitialized itself when it has just read the
			// layout from the station.
			if (themeLayout != null || mThemeLayout == null)
				onThemeInitialized();
		}
		resolveFeedHasMultipleStreams();
		
		// The action bar and controls are configured again once the station data has arrived.
		if (mAlreadyEnabled)
			configure();

		if (isBasicViewEnabled() || isBasicFeaturedViewEnabled()) {
			initializeNowPlayingView();
		}
		
		// The clip stream fetch always follows the feed family.
		getClipStream();
	}

	@Override
	public void onFeedException(Exception e) {
		try { General.Log.v(); } catch (Exception ex) { }
		
		onGeneralFeedException(e);
	}
	private final static long SPONSORED_SPLASH_DELAY = 0;

	@Override
	public void onNowPlayingThumbsPostResult(String thumbState) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		// The server's answer becomes the new state and updates the icon.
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
	 * Shared error path: closes busy state, clears selections, then shows the base error with a
	 * retry that refetches the feed.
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
		if (!isGridViewEnabled() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
			mFeaturedListView.clearChoices();
		}
		// Only layouts with a playlist have choices to clear.
		if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) mPlaylistListView.clearChoices();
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
		// The strip's alpha fade has ended; it is now marked visible.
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
			// Splash fade: the image is cleared. Any other view here is the expiring thumbnail, so
			// the controls hide and the feed is refetched.
			if (view.equals(mSponsoredSplash)) {
				mSponsoredSplash.setImageResource(android.R.color.transparent);
			} else {
				mNowPlayingFavorite
						.setVisibility(isGridViewEnabled() ? View.GONE
								: View.INVISIBLE);
				mNowPlayingPromotion.setVisibility(View.INVISIBLE);
				refreshFeed();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onShouldImageBeShown(ImageView imageView) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		boolean result = true;
		// The splash is shown only when this station's flag is already set, so the first load for
		// a station writes the flag and skips it.
		if (imageView.equals(mSponsoredSplash)) {
			result = false;
			if (getMainActivity().getPreferences(Context.MODE_PRIVATE)
					.getBoolean(
							getMainActivity().getPackageName()
									+ SHOW_SPONSORED_SPLASH
									+ LocalModel.getFeedStationCode(), false)) {
				// The splash fades out after mSponsoredSplashDelay, then the feed starts through
				// onEnabled.
				result = true;
				Handler h = new Handler();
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
				// First load for this station: the flag is stored and the feed starts without a
				// splash.
				SharedPreferences.Editor sharedPreferencesEditor = getMainActivity()
						.getPreferences(Context.MODE_PRIVATE).edit();
				sharedPreferencesEditor.putBoolean(
						getMainActivity().getPackageName()
								+ SHOW_SPONSORED_SPLASH
								+ LocalModel.getFeedStationCode(), true);
				sharedPreferencesEditor.commit();
				onEnabled();
			}
		} else if ((isGridViewEnabled() || isBasicFeaturedViewEnabled())
				&& imageView.getTag() != null
				&& ((Integer) imageView.getTag()) == 0) {
			// The first cover flow image (tag 0) centers item 0 after 500 ms, and the strip fades
			// in 250 ms after that.
			Handler h = new Handler();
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
		// Images other than the splash are always shown.
		return result;
	}

	@Override
	public void onImageCached(Uri imageUri, Bitmap bitmap) {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		// Any non-null bitmap delivered to this callback becomes the action bar icon;
		// configureActionBar requests the station tile this way.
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
		// Waits 5000 ms and refetches only if the network is still up.
		Handler h = new Handler();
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
		// Offline, the streaming icon returns to play in black.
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
			// Position is a list position; position 3 reads adapter item 2, and an index out of
			// range gives false.
			if (isGridViewEnabled()) {
				// There is a header in the list view adapter.
				feedStreamJSONObject = (FeedStreamJSONObject) mFeedListGridViewAdapter
						.getItem(position - 1);
			} else {
				feedStreamJSONObject = (FeedStreamJSONObject) mFeedListViewAdapter
						.getItem(position - 1);
			}
			// Anything but "true" in any case means access is off.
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
		// Personality and artist feeds never use the grid, even with the "tiled" layout.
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
	 * Order: action bar, menu, artist list button, radio, streaming button.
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

	private void configureArtistList() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		// Not for artist feeds, and nothing happens before the theme is built.
		if (mThemeInitialized && !isArtistFeed()) {
			if (isPersonalityFeed()) {
				// Determine whether now playing artist name list button is
				// enabled for the current station or not.
				JSONObject currentStationJSONObject = resolveCurrentStationJSON();
				// Determine whether now playing artist name list button is
				// enabled for the current personality or not.
				// Switch station code to the personality.
				String stationCode = LocalModel.getFeedStationCode();
				// Temporarily points LocalModel at the personality's code to read its JSON, then
				// restores the feed code.
				LocalModel.setFeedStationCode(mStationCode);
				JSONObject personalityJSONObject = resolveCurrentStationJSON();
				// Make sure you restore the station code.
				LocalModel.setFeedStationCode(stationCode);
				// The button shows only when both the station and the personality enable it.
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
					// Re-enables the button that its click handler disabled.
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
			// Classic layout with no station JSON: the button stays invisible.
			if (!isGridViewEnabled() && !isBasicViewEnabled()
					&& !isBasicFeaturedViewEnabled()) {
				mNowPlayingArtistList.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void configureMoreArtistList() {
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		// Same checks as configureArtistList, applied to the artist row of the more panel.
		if (mThemeInitialized) {
			if (isPersonalityFeed()) {
				// Determine whether now playing artist name list button is
				// enabled for the current station or not.
				JSONObject currentStationJSONObject = resolveCurrentStationJSON();
				// Determine whether now playing artist name list button is
				// enabled for the current personality or not.
				// Switch station code to the personality.
				String stationCode = LocalModel.getFeedStationCode();
				// Same temporary switch of the feed station code to read the personality's JSON.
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
		// The on-air row shows when the station has a calendar.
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
		// Shown when the station's market covers the location; in grid mode only while the panel
		// is open.
		if (mNowPlayingRadio != null && isRadioLocationSupported()) {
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
		// Shows the streaming button when the streaming station has a stream_url, and hides it
		// otherwise.
		if (mThemeInitialized && !isArtistFeed()) {
			JSONObject stationJSONObject = resolveCurrentStreamingStationJSON();
			if (stationJSONObject != null) {
				String streamURL = General.getText(stationJSONObject,
						"stream_url", null);
				if (streamURL != null && !streamURL.isEmpty()) {
					// Pre-fetch the current station thumbnail in the main
					// activity.
					String currentStationThumbnail = General.getText(stationJSONObject,
							"small_logo_url");
					// The station's small logo is passed to the activity ahead of playback.
					getMainActivity().setCurrentStationThumbnail(
							currentStationThumbnail);
					// In grid mode the button stays hidden while the panel is open.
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

	@Override
	protected void configureActionBar() {
		super.configureActionBar();
		try {
			General.Log.v();
		} catch (Exception e) {
		}
		// Basic action bar properties.
		if (isGridViewEnabled()) {
			// Grid mode drops the home icon; other modes show it.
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
			// Artist feeds use a black bar with the artist layout, others a white bar.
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
			// In grid mode a tap on the custom bar opens or closes the drawer.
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
			// Web-launch artist feeds show the radio icon only on the default portal feed; others
			// always show it.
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
				// The station tile downloads with no target view; onImageCached sets it as the
				// icon.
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
		// Keeps the old subtitle text because the custom view was just replaced.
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
            // While this station's radio plays, only the output action that switches away from the
            // current output is enabled.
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
		// The bar is shown 500 ms later, after its new views are in place.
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
		ArrayList<MenuDrawerItem> menuDrawerItems = new ArrayList<MenuDrawerItem>();
		String menuItems = null;
		try {
			// JSON object.
			JSONObject jsonObject = resolveCurrentStationJSON();
			if (jsonObject != null) {
				// The station's feed_menu wins over the app-level menu items.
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
						// The activity turns the menu JSON into drawer items.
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
			// Opt-out items are added only when LocalModel enables their services.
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
