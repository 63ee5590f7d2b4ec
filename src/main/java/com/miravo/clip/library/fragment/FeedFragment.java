package com.miravo.clip.library.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedFeaturedViewAdapter;
import com.miravo.clip.library.adapter.FeedListGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.FeedStreamAudioListViewCell;
import com.miravo.clip.library.view.FeedStreamListViewCell;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.Map;
import org.json.JSONObject;

public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback, MoPubView.BannerAdListener {
	
	private static final String SHOW_SPONSORED_SPLASH = ".FeedFragment.SHOW_SPONSORED_SPLASH_";
	
	public static final String SECTION_NOW_PLAYING = "Now Playing";
	public static final String SECTION_FEATURED = "Featured";
	public static final String SECTION_GENERAL_FEED = "General Feed";
	private static final String NOW_PLAYING_THUMBS_UP = "thumbs_up";
	private static final String NOW_PLAYING_THUMBS_DOWN = "thumbs_down";
	
	//Arguments
	private boolean mStreamAutoStart = false;
	private boolean mOnlyNowPlaying = false;
	private boolean mStreaming = false;
	private boolean mArtistFeed = false;
	private boolean mPersonalityFeed = false;
	
	private StationFeedStartSource mSource = null;
	private String mStationCode = null;
	
	private String mNowPlayingStuntClipID = null;
	private ArrayList<String> mNowPlayingEntourageStuntClipIDs;
	private String mPlaylistCode = null;
	
	private TextView mNowPlayingSubtitle = null;
	private TextView mNowPlayingTitle = null;
	private TextView mNowPlayingArtist = null;
	private TextView mNowPlayingArtistList = null;
	private TextView mNowPlayingAlbum = null;
	private ImageView mNowPlayingThumbnail = null;
	private ImageView mNowPlayingPromotion = null;
	private ImageView mNowPlayingFreeBanner = null;
	private TextView mNowPlayingLyrics = null;
	private TextView mNowPlayingOnAir = null;
	private TextView mNowPlayingStreaming = null;
	private TextView mNowPlayingRadio = null;
	private TextView mNowPlayingFavorite = null;
	private ProgressBar mNowPlayingProgressBar = null;
	private String mNowPlayingFavoriteState = null;
	private boolean mNowPlayingSongType;
	private boolean mNowPlayingLyricsAvailable = false;
	private Switch mSwitchStream = null;
	private TextView mSwitchText = null;
	
	private TextView mMoreToggle = null;	
	private View mMoreToggleView = null;
	
	private View mFeedFragmentView = null;
	private View mPlaylistHeaderView = null;
	private ListView mPlaylistListView = null;
	private FeedListViewAdapter mFeedListViewAdapter = null;
	private FeedListGridViewAdapter mFeedListGridViewAdapter = null;
	
	private View mFeaturedSectionView = null;
	private ListView mFeaturedListView = null;
	
	private FeedFeaturedViewAdapter mFeedFeaturedViewAdapter = null;
	
	private View mFeaturedSectionCoverFlowView = null;
	private HorizontalScrollView mFeaturedCoverFlowScrollView = null;	
	private ViewGroup mFeaturedCoverFlowHorizontalView = null;	
	private View mScrollFeaturedCoverFlowLeft = null;
	private TextView mScrollFeaturedCoverFlowLeftArrow = null;
	private View mScrollFeaturedCoverFlowRight = null;
	private TextView mScrollFeaturedCoverFlowRightArrow = null;
	
	private View mNowPlayingSectionView = null;
	
	private boolean mAlreadyEnabled = false;
	private boolean mSharedClipShown = false;
	
	private boolean mThemeInitialized = false;
	private String mThemeLayout = null;
	private boolean mThemeTiledLayout = false;
	private boolean mThemeBasicLayout = false;
	private boolean mThemeBasicFeaturedLayout = false;
	private String mThemeColor = "#000000";
	private String mThemeBGColor = "#000000";
	
	private int mPriorFirstVisibleItem = -1;
	private int mPriorVisibleItemCount = -1;
	private int mPriorTotalItemCount = -1;
	
	private Map<String, JSONObject> mAdClips = null;
	private Map<String, View> mAdViews = null;
	
	private boolean mSponsorSplashLoaded = false;
	private ImageView mSponsoredSplash = null;
	private String mSponsoredPageURL = null;
	private long mSponsoredSplashDelay = 0;
	
	private String mClipList = null;
	private String mPrimaryStreamingStationCode = null;
	private String mSecondaryStreamingStationCode = null;
	private String mStationTitle = null;
	
	private String mClipShareId = null;
	private boolean mStreamAlreadyAutoStarted = false;
	
	private Handler mAutomaticScrollFeaturedHandler = null;
	
	private Handler mAutomaticPlayBarHandler = null;
	private boolean mAudioBarAutomaticallyHidden = false;
	
	// Runs once after the first layout pass, then unregisters itself
	private ViewTreeObserver.OnGlobalLayoutListener mFeedOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		
		@Override
		@SuppressLint("NewApi")
		public void onGlobalLayout() {
			
			try {
				General.Log.v();
			} catch (Exception e) { }
			
			// Runs the scroll hook once the list has real dimensions, before any scroll event has
			// fired.
			onScrollChanged();
			
			ViewTreeObserver viewTreeObserver = mPlaylistListView.getViewTreeObserver();
			// removeOnGlobalLayoutListener exists from API 16; older devices need the deprecated
			// spelling.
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
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			try {
				General.Log.v(String.format("Scroll : %d", Integer.valueOf(scrollState)));
			} catch (Exception e) { }
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
			try {
				General.Log.v(String.format("First Visible: %d Visible Count: %d Total Items: %d", Integer.valueOf(firstVisibleItem), Integer.valueOf(visibleItemCount), Integer.valueOf(totalItemCount)));
			} catch (Exception e) { }
			
			// Only react once the fragment is enabled and the list overflows the screen; when
			// every item is visible there is nothing to scroll away from, so the bar stays as it
			// is.
			if(mAlreadyEnabled && visibleItemCount != totalItemCount) {
				
				// Scrolling back up (first visible row moved up, or same row with fewer rows
				// visible) brings back a bar this listener hid itself; a bar hidden by other means
				// is left alone.
				if(mAudioBarAutomaticallyHidden && 
				   (mPriorFirstVisibleItem > firstVisibleItem || 
				    mPriorFirstVisibleItem == firstVisibleItem && mPriorVisibleItemCount > visibleItemCount)) {
					
					restoreAudioPlayerBar();
					mAudioBarAutomaticallyHidden = false;
				}
				else if(!mAudioBarAutomaticallyHidden && 
						(mPriorFirstVisibleItem < firstVisibleItem || 
						 mPriorFirstVisibleItem == firstVisibleItem && mPriorVisibleItemCount < visibleItemCount && mPriorVisibleItemCount != mPriorTotalItemCount)) {
					
					hideAudioPlayerBar();
					mAudioBarAutomaticallyHidden = true;
				}
			}
			
			// Any scroll resets the redisplay timer, so the bar only comes back on its own after
			// scrolling has paused.
			cancelRedisplayPlayerBar();
			if(mAudioBarAutomaticallyHidden) {
				
				automaticallyRedisplayPlayerBar();
			}
			
			// The prior values start at -1, so the first callback after enabling always compares
			// as scrolling down.
			mPriorFirstVisibleItem = firstVisibleItem;
			mPriorVisibleItemCount = visibleItemCount;
			mPriorTotalItemCount = totalItemCount;
			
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
			
			// Position 0 is the header view and has no feed item, so clicks on it are ignored.
			if(position > 0) {
				
				// Any cell that is not an audio cell is cast to FeedStreamListViewCell, so the
				// list must only hold these two cell types.
				if(feedStreamCell instanceof FeedStreamAudioListViewCell) {
					
					((FeedStreamAudioListViewCell) feedStreamCell).showProgress(true);
				}
				else {
					
					((FeedStreamListViewCell) feedStreamCell).showProgress(true);
				}
				
				// The adapter does not hold the header, so list position 3 maps to adapter item 2.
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
			
			// Dismissing the busy view also clears the now-playing spinner and any row highlight
			// left by a click.
			mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
			
			// Basic layouts skip this step; the grid layout resets only the grid adapter, other
			// layouts reset the featured list and the feed list.
			if(!isBasicViewEnabled() && !isBasicFeaturedViewEnabled()) {
				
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
		}
	};
	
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
		
		// The base view is not used; this fragment returns its own inflated layout.
		super.onCreateView(layoutInflater, viewGroup, bundle);
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		mFeedFragmentView = layoutInflater.inflate(R.layout.feed_fragment, viewGroup, false);
		// Feed type must be known before the artist background and action bar are set up below.
		loadFeedConfiguration();
		if(isArtistFeed()) {
			
			mFeedFragmentView.setBackgroundResource(R.color.color_black);
			configureActionBar();
		}
		initializeControls(layoutInflater);
			
		return mFeedFragmentView;
	}	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		onEnable();
	}
	
	@Override
	public boolean onBackPressed(boolean keyDown) { 
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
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
		
		// Loading the payload first lets the later steps see station code, source and theme from
		// the arguments.
		restoreAudioPlayerBar();
		loadPayload();
		
		// Choice clearing only runs once the theme is set, since the lists and adapters are built
		// by themed setup.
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
		
		// The first enable runs the sponsored splash path, which ends in onEnabled; later enables
		// only reconfigure.
		if(mAlreadyEnabled) {
			
			configure();
		}
		else {
			
			// Set before the splash loads so that onScroll already treats the fragment as enabled.
			mAlreadyEnabled = !mAlreadyEnabled;
			
			loadSponsoredSplash();
		}
	}
	
	public void onEnabled() {
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		refreshFeed();

		if(mThemeInitialized) {
			
			onThemeInitialized();
		}	
	}
	
	public void onThemeInitialized() {
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		if(!isArtistFeed() && !isPersonalityFeed()) {
			
			configureRadioButton();
		}
		if(!isArtistFeed()) {
			
			configureStreamingButton();
		}
		
		setStreamSwitchState();
		startMonitoringNetworkConnectivity();
		startMonitoringAppPreferences();
		
		// With no station code from the arguments, the feed station stored in LocalModel is
		// reported instead.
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
		
		// The shared clip is shown at most once per fragment, 1.5 seconds after theming, and the
		// flag flips only when the delayed task runs.
		if(!mSharedClipShown && mClipShareId != null) {
			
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
		
		// Teardown only happens when enable completed, so a second disable does nothing.
		if(mAlreadyEnabled) {
			
			stopPollingClipStream(this);
			stopMonitoringExpiringSoon();
			stopMonitoringNetworkConnectivity();
			stopMonitoringAppPreferences();
			
			cancelAutomaticallScrollFeaturedLeft();
			
			canShowAudioPlayerBar();
			
			if(mStationCode == null) {
				
				getMainActivity().eventStationFeedStop(LocalModel.getFeedStationCode());
			}
			else {
				
				getMainActivity().eventStationFeedStop(mStationCode);
			}
			
			getMainActivity().unRegisterPINCell();
			try {
				
				getMainActivity().onDismissDialog();
			}
			catch(Exception ex) { }
			
			// The current station codes are stored so that a later enable without a station
			// argument can restore them.
			mStationCode = LocalModel.getFeedStationCode();
			
			mPrimaryStreamingStationCode = LocalModel.getPrimaryStreamingStationCode();
			mSecondaryStreamingStationCode = LocalModel.getSecondaryStreamingStationCode();
			
			// Only station feeds update the artist station code; artist and DJ feeds do not
			// overwrite it.
			if(!isArtistFeed() && !isPersonalityFeed()) {
				
				LocalModel.setArtistStationCode(mStationCode);	
			}
			
			if(isGridViewEnabled()) {
				
				closeMoreToggle(false);
			}
			
			unregisterAdViews();
			
			// Cleared last so that the checks above still see the enabled state.
			mAlreadyEnabled = false;
		}
	}
	
	@Override
	public void audioPlayerBarVisibilityChanged() {
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		if(isBasicFeaturedViewEnabled()) {

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mFeaturedSectionCoverFlowView.getLayoutParams());
			layoutParams.gravity = Gravity.BOTTOM;
			
			// Keeps the cover flow clear of the audio bar; 50 is scaled by screen density, so on a
			// 2.0 density screen the margin is 100 px.
			layoutParams.setMargins(0, 0, 0, getMainActivity().isAudioPlayBarVisible() ? (int)(50 * LocalModel.getDensity()) : 0);
			mFeaturedSectionCoverFlowView.setLayoutParams(layoutParams);
		}
	}
	
	@Override
	public boolean canShowAudioPlayerBar() {
		
		try {
			General.Log.v();
		} catch (Exception e) { }

		// Asking whether the bar may show also forgets the auto-hide, so scrolling up will not
		// restore it again.
		mAudioBarAutomaticallyHidden = false;
		
		return true;
	}
	
	private void loadSponsoredSplash() {
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		// A missing setting defaults to "false", so the splash only loads when it is explicitly
		// turned on.
		boolean sponsoredPagesEnabled = Boolean.parseBoolean(LocalModel.getMAMSAppSponsoredPagesEnabled(String.valueOf(false)));
		if(sponsoredPagesEnabled && !mSponsorSplashLoaded) {

			// Set before the checks on the URL, so the splash is tried once per fragment even when
			// no URL is given.
			mSponsorSplashLoaded = !mSponsorSplashLoaded;
			mSponsoredSplash = (ImageView)mFeedFragmentView.findViewById(R.id.sponsor_splash);
			
			Bundle bundle = getArguments();
			if(bundle != null) {
			
				mSponsoredPageURL = bundle.getString("sponsoredURL");
				if(mSponsoredPageURL != null && mSponsoredPageURL.length() > 0) {

					try {
						
						// The delay is sponsoredTime seconds plus 750 ms, so "2.5" gives 3250 ms;
						// text that is not a number falls back to 1750 ms.
						mSponsoredSplashDelay = (long)(Double.valueOf(bundle.getString("sponsoredTime")) * 1000) + 750;
					}
					catch(NumberFormatException ex) {
						
						mSponsoredSplashDelay = 1750;
					}
				
					// Returning here leaves onEnabled to the image download callback; every other
					// path calls it directly below.
					LocalModel.getSharedImageManager().download(mSponsoredPageURL, -1, -1, mSponsoredSplash, null, this);
					
					return;
				}
			}
		}
		onEnabled();
	}
	
	private void loadFeedConfiguration () {
		
		try {
			General.Log.v();
		} catch (Exception e) { }
		
		Bundle bundle = getArguments();
		if(bundle != null) {
			
			String feedType = bundle.getString("type");
			if(feedType != null && !feedType.isEmpty()) {
				
				// The type is matched without regard to case; any value other than ARTIST or DJ
				// leaves both flags false.
				mArtistFeed = feedType.toUpperCase().equals("ARTIST");
				mPersonalityFeed = feedType.toUpperCase().equals("DJ");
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
			
			// Each argument only overwrites its field when present, so values kept from an earlier
			// enable survive when absent.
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

			String streamAutoStart = bundle.getString("auto_start");
			if(streamAutoStart != null && !streamAutoStart.isEmpty()) {
				
				// Boolean.valueOf gives true only for "true" in any case; any other text gives
				// false.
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
			
			// Theme settings are read only until the theme is initialized, so later enables keep
			// the first layout.
			if(!mThemeInitialized) {
				
				mThemeLayout = bundle.getString("layout");
		        if(mThemeLayout != null) {

		        	try {
		        		
		        		// At most one of tiled, basic and basic_featured is true; an unknown
		        		// layout name leaves all three false.
		        		mThemeTiledLayout = Boolean.valueOf(mThemeLayout.equals("tiled"));
		        	}
		        	catch(Exception ex) {
		        		
		        		mThemeTiledLayout = false;
		        	}
		        	try {
		        		
		        		mThemeBasicLayout = Boolean.valueOf(mThemeLayout.equals("basic"));
		        	}
		        	catch(Exception ex) {
		        		
		        		mThemeBasicLayout = false;
		        	}
		        	try {
		        		
		        		mThemeBasicFeaturedLayout = Boolean.valueOf(mThemeLayout.equals("basic_featured"));
		        	}
		        	catch(Exception ex) {
		        		
		        		mThemeBasicFeaturedLayout = false;
		        	}
		        	
		        	String themeColor = bundle.getString("themeColor");
		        	if(themeColor != null && !themeColor.isEmpty()) {
		        		
		        		mThemeColor = themeColor;
		        	}
		        	String themeBGColor = bundle.getString("themeBackgroundColor");
		        	if(themeBGColor != null && !themeBGColor.isEmpty()) {
		        		
		        		mThemeBGColor = themeBGColor;
		        	}
		        	
		        	// Themed controls are built here only when no station argument is given.
		        	if(mStationCode == null) {
		        	
		        		initializeThemedControls();
		        	}
		        }
			}
		}
		
		// The menu station is set for web launch apps or for any start source other than the feed
		// itself.
		if(mSource != null && 
		   (LocalModel.getMAMSIsWebLaunchApp() || mSource != StationFeedStartSource.START_SOURCE_FEED)) {
			
			if(mStationCode == null) {
				
				LocalModel.setFeedMenuStationCode(LocalModel.getFeedStationCode());
			}
			else {
			
				LocalModel.setFeedMenuStationCode(mStationCode);
			}
		}
		
		// Without a station argument the streaming station codes are cleared before configuring.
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
}
