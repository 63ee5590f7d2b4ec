package com.miravo.clip.library.fragment;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.miravo.clip.library.R;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.mopub.mobileads.MoPubView;
import org.json.JSONObject;

public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback,
        INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback, MoPubView.BannerAdListener {

    private View mPlaylistHeaderView;
    private boolean mThemeInitialized = false;
    private boolean mThemeTiledLayout = false;
    private boolean mThemeBasicLayout = false;
    private boolean mThemeBasicFeaturedLayout = false;
    private String mThemeLayout = null;
    private String mThemeColor = "#000000";
    private String mThemeBGColor = "#000000";

    /**
     * Reads the station's layout and colour settings once, then builds the
     * feed views that fit the chosen layout.
     */
    private void initializeThemedControls() {

        // Logging must never interrupt setup, so any exception from it is swallowed.
        try {
            General.Log.v();
        } catch (Exception ignored) {
        }

        if (!mThemeInitialized) {

            // Layout stays null when no current station is found, so the next call retries reading
            // the station settings while keeping the default black colours.
            if (mThemeLayout == null) {

                JSONObject currentStation = resolveCurrentStationJSON();

                if (currentStation != null) {
                    // A station without a "layout" key falls back to "classic", which matches none
                    // of the three flags and so takes the featured-plus-playlist path.
                    mThemeLayout = General.getText(currentStation, "layout", "classic");
                    mThemeTiledLayout = mThemeLayout.equals("tiled");
                    mThemeBasicLayout = mThemeLayout.equals("basic");
                    mThemeBasicFeaturedLayout = mThemeLayout.equals("basic_featured");
                    mThemeColor = General.getText(currentStation, "theme_color", mThemeColor);
                    mThemeBGColor = General.getText(currentStation, "theme_background_color", mThemeBGColor);
                    // Posted rather than called directly so onThemeInitialized runs on a later
                    // pass of this thread's looper, after the views below have been configured.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            onThemeInitialized();
                        }
                    });

                }
            }

            configureNowPlaying();

            // Basic layouts use only the now-playing view and skip the playlist; the featured
            // cover flow is added only for basic_featured.
            if (isBasicViewEnabled() || isBasicFeaturedViewEnabled()) {
                initializeNowPlayingView();

                if (isBasicFeaturedViewEnabled()) {
                    configureFeaturedCoverFlow(getMainActivity().getLayoutInflater());
                }

            } else {
                if (mThemeTiledLayout) {
                    configureFeaturedCoverFlow(getMainActivity().getLayoutInflater());
                } else {
                    configureFeatured(getMainActivity().getLayoutInflater());
                }

                configurePlaylist(getMainActivity().getLayoutInflater());
            }

            // Flipping is equivalent to setting true here, since this block runs only while the
            // flag is false; the whole setup therefore runs at most once per fragment instance.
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
        if (isArtistFeed()) {
            // Inflated without a parent, so the root layout parameters are not applied until the
            // header is attached.
            mPlaylistHeaderView = inflater.inflate(R.layout.feed_header_artist, null);
        } else {
            mPlaylistHeaderView = inflater.inflate(R.layout.feed_header, null);
        }
    }
}
