package com.miravo.clip.library.fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;

/**
 * Fragment for a station feed's now-playing section. It wires the section's buttons and receives
 * the model, image-download, thumbs, clip-stream, clip-materialize and banner-ad callbacks.
 */
public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback, MoPubView.BannerAdListener
{

    private View mFeedFragmentView = null;
    /**
     * Passed to Color.parseColor when streaming starts in grid view, so it must always hold a
     * parseable color string such as "#000000".
     */
    private String mThemeColor = "#000000";
    private ImageView mNowPlayingThumbnail = null;
    private TextView mNowPlayingAlbum = null;
    private TextView mNowPlayingArtist = null;
    private TextView mNowPlayingArtistList = null;
    private TextView mNowPlayingLyrics = null;
    private TextView mNowPlayingOnAir = null;
    private View mMoreToggleView = null;
    private TextView mMoreToggle = null;
    private TextView mNowPlayingFavorite = null;
    private boolean mNowPlayingLyricsAvailable = false;
    private boolean mNowPlayingSongType = false;
    private String mNowPlayingStuntClipID = null;
    private ArrayList<String> mNowPlayingEntourageStuntClipIDs = null;
    private ProgressBar mNowPlayingProgressBar = null;
    private TextView mNowPlayingRadio = null;
    private TextView mNowPlayingStreaming = null;
    private ImageView mNowPlayingFreeBanner = null;
    private ImageView mNowPlayingPromotion = null;
    private View mNowPlayingSectionView = null;

    /**
     * Builds the now-playing controls for the current view mode. mNowPlayingSectionView,
     * mFeedFragmentView and, outside artist feeds, mNowPlayingThumbnail must already be set. They
     * are dereferenced here without null checks.
     */
    private void configureNowPlaying()
    {
        try {
            General.Log.v();
        } catch (Exception e) {}

        //Player Stream UI...
        configureNowPlayingStreams();

        // Assigned before any listener so that the thumbnail, radio and stream taps can show and
        // hide it.
        mNowPlayingProgressBar = (ProgressBar) mNowPlayingSectionView.findViewById(R.id.progress_bar);

        // The grid-view work is split across three blocks with the same test. Each block assumes
        // the earlier ones ran, for example the lyrics tap reads mNowPlayingAlbum and
        // mNowPlayingArtist.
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

        if (isGridViewEnabled())
        {
            TextView moreStub = (TextView) mNowPlayingSectionView.findViewById(R.id.more_stub);
            moreStub.setTypeface(LocalModel.getClipAppTypeface());
            moreStub.setText(getMainActivity().getResources().getString(R.string.icon_more));
            moreStub.setTextSize(45f);
            moreStub.setTextColor(getResources().getColor(R.color.color_black));
            // INVISIBLE rather than GONE, so the stub keeps its place in the layout without being
            // drawn.
            moreStub.setVisibility(View.INVISIBLE);

            mMoreToggleView = mFeedFragmentView.findViewById(R.id.more);
            mMoreToggleView.setVisibility(View.VISIBLE);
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

                    try {
                        if (v.isHapticFeedbackEnabled()) {
                            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }catch (Exception e){
                        try {
                            General.Log.w(e.getMessage());
                        } catch (Exception e1) {}
                    }

                    if (moreToggleOpen()) {
                        // Tapping the toggle flips the menu between open and closed. Closing here
                        // passes true, unlike the on-air entry, which passes false.
                        closeMoreToggle(true);
                    }
                    else
                    {
                        openMoreToggle();
                    }
                }
            });

            // Each menu entry starts GONE and stays hidden until something else makes it visible.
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
                            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }catch (Exception e){
                        try {
                            General.Log.w(e.getMessage());
                        } catch (Exception e1) {}
                    }
                    // Taps are ignored while the artist icon is not visible, even though its row
                    // can still receive the click.
                    if (mNowPlayingArtistList.getVisibility() == View.VISIBLE)
                    {
                        getMainActivity().displayArtistListFragment(new Bundle());
                    }
                }
            });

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
                            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }catch (Exception e){
                        try {
                            General.Log.w(e.getMessage());
                        } catch (Exception e1) {}
                    }
                    if (mNowPlayingOnAir.getVisibility() == View.VISIBLE)
                    {
                        getMainActivity().displayOnAirSchedule();
                        // Closes the menu after opening the schedule, passing false where the
                        // toggle tap passes true.
                        closeMoreToggle(false);
                    }
                }
            });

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
                            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }catch (Exception e){
                        try {
                            General.Log.w(e.getMessage());
                        } catch (Exception e1) {}
                    }
                    getMainActivity().onBackPressed();
                }
            });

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
                            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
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

        if (isGridViewEnabled())
        {
            mNowPlayingLyrics = (TextView) mNowPlayingSectionView.findViewById(R.id.lyrics);
            mNowPlayingLyrics.setTypeface(LocalModel.getClipAppTypeface());
            mNowPlayingLyrics.setText(getMainActivity().getResources().getString(R.string.icon_lyrics));
            mNowPlayingLyrics.setTextSize(45f);
            mNowPlayingLyrics.setTextColor(getResources().getColor(R.color.color_black));
            // Inside this grid-only block the condition is true, so lyrics start GONE rather than
            // INVISIBLE.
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
                            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }catch (Exception e){
                        try {
                            General.Log.w(e.getMessage());
                        } catch (Exception e1) {}
                    }
                    if (mNowPlayingLyrics.getVisibility() == View.VISIBLE)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("available", mNowPlayingLyricsAvailable);
                        bundle.putString("clipID", mNowPlayingStuntClipID);
                        bundle.putString("station", LocalModel.getFeedStationCode());
                        // Song and artist are read back from the labels currently shown, so they
                        // reflect whatever text was last set on them.
                        bundle.putString("song", (String) mNowPlayingAlbum.getText());
                        bundle.putString("artist", (String) mNowPlayingArtist.getText());
                        getMainActivity().displayLyricsFragment(bundle);
                    }
                }
            });
        }

        // This is the non-grid assignment of mNowPlayingArtistList. The grid branch assigns it
        // from the more-menu instead. The two branches exclude each other, so only one listener
        // owns the field.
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
                            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }catch (Exception e){
                        try {
                            General.Log.w(e.getMessage());
                        } catch (Exception e1) {}
                    }

                    // The button was disabled at the start of this tap and is not re-enabled here.
                    // Later taps depend on it being enabled again elsewhere.
                    if (mNowPlayingArtistList.getVisibility() == View.VISIBLE)
                    {
                        getMainActivity().displayArtistListFragment(new Bundle());
                    }
                }
            });
        }

        if (!isArtistFeed() && !isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
        {
            TextView nowPlayingFavoriteStub = (TextView) mNowPlayingSectionView.findViewById(R.id.stub);
            // The stub is optional in some layouts, so its absence is tolerated. The favorite view
            // below is required.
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
            // Hidden until a clip is known. In grid view it also gives up its space.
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
                            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }catch (Exception e){
                        try {
                            General.Log.w(e.getMessage());
                        } catch (Exception e1) {}
                    }

                    // A thumbs request needs a clip ID. Taps made before one arrives are ignored.
                    if (mNowPlayingFavorite.getVisibility() == View.VISIBLE && mNowPlayingStuntClipID != null)
                    {
                        // The tag records the favorite state: null or 0 means not yet favorited,
                        // so the tap sends "thumbs_up". Any other value sends "thumbs_down". A
                        // non-null tag must be an Integer or the cast throws.
                        if (mNowPlayingFavorite.getTag() == null || (mNowPlayingFavorite.getTag() != null && (Integer) mNowPlayingFavorite.getTag() == 0))
                        {
                            nowPlayingThumbs(FeedFragment.this, mNowPlayingStuntClipID, getClipStreamStationCode(), "thumbs_up");
                        }
                        else
                        {
                            nowPlayingThumbs(FeedFragment.this, mNowPlayingStuntClipID, getClipStreamStationCode(), "thumbs_down");
                        }
                    }
                }
            });
        }

        if (!isArtistFeed())
        {
            mNowPlayingThumbnail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    try {
                        General.Log.v();
                    } catch (Exception e) {}
                    // The busy overlay and spinner are shown before materializing. They are
                    // cleared by the result callback, not here.
                    BusyView.Show(getMainActivity(), mBusyViewOnDismissListener);
                    mNowPlayingProgressBar.setVisibility(View.VISIBLE);

                    try {
                        if (v.isHapticFeedbackEnabled()) {
                            // A long-press buzz signals that the current clip has entourage clips
                            // attached. Otherwise a normal key buzz is used.
                            if (mNowPlayingEntourageStuntClipIDs != null && mNowPlayingEntourageStuntClipIDs.size() > 0)
                            {
                                v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                            }
                            else
                            {
                                v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                            }
                        }
                    }catch (Exception e){
                        try {
                            General.Log.w(e.getMessage());
                        } catch (Exception e1) {}
                    }

                    // Joins the entourage IDs with commas, e.g. ["a","b","c"] becomes "a,b,c". A
                    // null or empty list gives "".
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
                    // Uses the feed station while a PIN session is started, otherwise the
                    // clip-stream station. The label is passed upper-cased as "NOW PLAYING", and
                    // the last argument is "1".
                    clipMaterialize(FeedFragment.this, true, mNowPlayingStuntClipID, entourageStuntClipIDs.toString(), (isPINStarted() ? LocalModel.getFeedStationCode() : getClipStreamStationCode()), String.valueOf(""), "Now Playing".toUpperCase(), String.valueOf(1));
                }
            });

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
                                    v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                                }
                                else
                                {
                                    v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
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
                            // Returning true consumes the long press, so the ordinary click
                            // (materialize) does not also fire. Returning false for non-song clips
                            // leaves normal handling in place.
                            return true;
                        }
                        return false;
                    }
                });
            }

            if (!isBasicViewEnabled() && !isBasicFeaturedViewEnabled())
            {
                mNowPlayingFreeBanner = (ImageView) mNowPlayingSectionView.findViewById(R.id.free_banner);
                mNowPlayingFreeBanner.setVisibility(View.INVISIBLE);
                mNowPlayingPromotion = (ImageView) mNowPlayingSectionView.findViewById(R.id.promo_star);
                mNowPlayingPromotion.setVisibility(View.INVISIBLE);
            }
        }

        mNowPlayingRadio = (TextView) mNowPlayingSectionView.findViewById(R.id.radio);
        // The radio view may be missing from some layouts, hence the null check before hiding it.
        if (mNowPlayingRadio != null)
        {
            mNowPlayingRadio.setVisibility(View.GONE);
        }
        if (!isArtistFeed() && !isPersonalityFeed() && getMainActivity().isRadioSupported())
        {
            // Any exception below, including a missing radio view, silently abandons the rest of
            // the radio setup. The button then stays GONE.
            try
            {
                mNowPlayingRadio.setTypeface(LocalModel.getClipAppTypeface());
                configureRadioButton();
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
                        // The spinner is shown only when a tap is about to start the station's
                        // radio, not when it stops it.
                        if (!isStationRadioPlaying())
                        {
                            mNowPlayingProgressBar.setVisibility(View.VISIBLE);
                        }

                        if (v.isHapticFeedbackEnabled()) {
                            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                        }

                        // If the radio is on but playing something other than this station, it is
                        // switched first with index 0. This station's button is pressed only after
                        // a 1000 ms delay, and the busy state is cleared then rather than
                        // immediately.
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
            // Called after the button is configured, so the switch state is applied to a fully
            // set-up view.
            setStreamSwitchState();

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
            // Kept invisible until the stream state is known. INVISIBLE keeps its layout space.
            mNowPlayingStreaming.setVisibility(View.INVISIBLE);
            mNowPlayingStreaming.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    try {
                        General.Log.v();
                    } catch (Exception e) {}

                    // The busy overlay is skipped only when this fragment and the station are both
                    // streaming, which is the plain stop case.
                    if (!isFragmentStreaming() || (isFragmentStreaming() && !isStationStreaming()))
                    {
                        BusyView.Show(getMainActivity(), true, mBusyViewOnDismissListener);
                    }
                    if (!isFragmentStreaming())
                    {
                        mNowPlayingProgressBar.setVisibility(View.VISIBLE);
                    }

                    if (v.isHapticFeedbackEnabled()) {
                        v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                    }

                    if (getMainActivity().isNetworkConnected())
                    {
                        // The fragment is streaming but the station is not, so the stream is
                        // switched in two steps. The player bar is hidden, the button is pressed
                        // after 250 ms, and if that press succeeds it is pressed again 250 ms
                        // later with the spinner shown.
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
                                            {                                                                                                    mNowPlayingProgressBar.setVisibility(View.VISIBLE);
                                                getMainActivity().onStreamingButtonPressed(true);
                                            }
                                        }, 250);
                                    }
                                }
                            }, 250);
                            // Returning here skips the Hide at the end, so the busy overlay stays
                            // up until the switch completes elsewhere.
                            return;
                        }
                        // When the press succeeds, the icon takes the theme color in grid view and
                        // teal otherwise. Returning keeps the busy overlay for whatever completes
                        // playback.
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
                    // Reached with no network or when the press fails. The busy overlay and
                    // spinner shown above are cleared here.
                    BusyView.Hide();
                    mNowPlayingProgressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
