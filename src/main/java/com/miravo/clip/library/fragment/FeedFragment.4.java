package com.miravo.clip.library.fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedFeaturedViewAdapter;
import com.miravo.clip.library.json.model.FeedFeaturedJSONObject;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.FeedFeaturedCell;
import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;
import com.miravo.library.utility.IImageDownloaderCallback;
import com.miravo.library.utility.Network;
import com.mopub.mobileads.MoPubView;

public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback, MoPubView.BannerAdListener {

    private ViewGroup mFeaturedCoverFlowHorizontalView = null;
    private ListView mFeaturedListView = null;
    private View mFeaturedSectionView = null;
    private View mFeaturedSectionCoverFlowView = null;
    private View mFeedFragmentView = null;
    private ImageView mNowPlayingThumbnail = null;
    private FeedFeaturedViewAdapter mFeedFeaturedViewAdapter = null;
    private TextView mMoreToggle = null;
    private View mMoreToggleView = null;
    private ProgressBar mNowPlayingProgressBar = null;
    private TextView mNowPlayingRadio = null;
    private View mNowPlayingSectionView = null;
    private TextView mNowPlayingStreaming = null;
    private ListView mPlaylistListView = null;
    private Switch mSwitchStream = null;
    private TextView mSwitchText = null;
    private String mThemeColor = "#000000";

    private boolean moreToggleOpen() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }

        // The open state is kept in the toggle view's tag as an Integer: 1 means open. A missing
        // view or tag counts as closed.
        return ((mMoreToggle != null) && (mMoreToggle.getTag() != null) && (((Integer) mMoreToggle.getTag()) == 1));
    } // proc

    private void openMoreToggle() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }

        // The guard makes repeated opens a no-op. Without it the rotate animation and the delayed
        // section setup would run again.
        if (!moreToggleOpen()) {
            setMoreToggleOpen(true);

            mPlaylistListView.smoothScrollBy(0, 0);
            mPlaylistListView.setSelection(0);
            // The cover flow is hidden only when it has children, so an empty cover flow keeps
            // whatever visibility it already had.
            if (mFeaturedCoverFlowHorizontalView.getChildCount() > 0) {
                mFeaturedSectionCoverFlowView.setVisibility(View.INVISIBLE);
            }

            mPlaylistListView.setVisibility(View.INVISIBLE);
            // When both radio support and location support apply, the streaming label is
            // collapsed. Otherwise it is only made invisible and keeps its space.
            if (((getMainActivity().isRadioSupported()) && (isRadioLocationSupported()))) {
                mNowPlayingStreaming.setVisibility(View.GONE);
            }
            else {
                mNowPlayingStreaming.setVisibility(View.INVISIBLE);
            }

            configureRadio();
            refreshNowPlayingThumbState();
            refreshNowPlayingLyricsState();

            // The more sections are filled 300 ms later, after the list and cover flow have been
            // hidden. If the toggle is closed within that time, these sections are still made
            // visible afterwards.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    configureMoreArtistList();
                    configureMoreOnAir();
                    configureMoreMyStations();

                    // my bookmarks -----
                    mMoreToggleView.findViewById(R.id.my_bookmarks_layout).setVisibility(View.VISIBLE);

                }
            }, 300);

            mMoreToggle.setText(getMainActivity().getResources().getString(R.string.icon_more));

            Animation animation = AnimationUtils.loadAnimation(getMainActivity(), R.anim.rotate_menu_right_anim);
            // Without fill-after, the icon would snap back to its unrotated pose when the
            // animation ends.
            animation.setFillAfter(true); // Needed to keep the result of the animation
            mMoreToggle.startAnimation(animation);
        }
    } // proc

    private void closeMoreToggle(boolean animate) {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }

        // Closing does the reverse of opening: it restores the list and cover flow and collapses
        // every more section, including bookmarks.
        if (moreToggleOpen()) {
            setMoreToggleOpen(false);

            if (mFeaturedCoverFlowHorizontalView.getChildCount() > 0) {
                mFeaturedSectionCoverFlowView.setVisibility(View.VISIBLE);
            }

            mPlaylistListView.setVisibility(View.VISIBLE);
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

            // With animate false, the rotation is not reversed, so the icon keeps whatever
            // transform the last animation left on it.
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

        // This tag is the only record of the open state read by moreToggleOpen, so it must be set
        // before any code that checks it.
        mMoreToggle.setTag(open ? 1 : 0);
    } // proc

    private void pressRadioButton() {
        try {
            if (getMainActivity().isRadioPoweredOn()) {
                getMainActivity().hideAudioPlayerBarFragment();
                // Passing 0 as the frequency is the power-off request; the label switches back to
                // the play icon only when the activity reports the press was handled.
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
                AudioManager audioManager = (AudioManager) getMainActivity().getSystemService(getMainActivity().AUDIO_SERVICE);
                // The wired headset is checked before tuning because, without one, the user gets
                // the antenna warning instead and no tuning is attempted.
                if (audioManager.isWiredHeadsetOn()) {

                    int frequency = 0;
                    String frequencyText = General.getText(resolveCurrentStationJSON(), "frequency");
                    if (!(frequencyText == null || frequencyText.isEmpty())) {
                        // Frequency text is read as megahertz and scaled to hertz for
                        // onRadioButtonPressed; "98.7" gives about 98700000. Float precision can
                        // shift the low digits, and text that does not parse throws and is
                        // swallowed by the outer catch.
                        frequency = (int) (1000000 * (Float.valueOf(frequencyText)));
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

        // The checks run in order and the first match wins, so a grid view takes precedence over
        // basic, basic featured, artist and stream-count layouts.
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

        // Every other now-playing layout is hidden before one is chosen. mNowPlayingSectionView
        // and mNowPlayingThumbnail then always point into the single visible section.
        mFeedFragmentView.findViewById(R.id.nowPlaying).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingBasic).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingBasicFeatured).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingDouble).setVisibility(View.GONE);
        mFeedFragmentView.findViewById(R.id.nowPlayingDoubleRadio).setVisibility(View.GONE);

        mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingArtist);
        setStreamSwitchState();
        mNowPlayingThumbnail = (ImageView) mNowPlayingSectionView.findViewById(R.id.thumbnail);
        mNowPlayingSectionView.setVisibility(View.VISIBLE);
    } // proc

    private void configureNowPlayingForBasicStream() {
        try {
            General.Log.v();
        } catch (Exception ignore) {
        }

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

        if (getMainActivity().isRadioSupported()) {
            mFeedFragmentView.findViewById(R.id.nowPlayingSingle).setVisibility(View.GONE);
            mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio);
        }
        else {
            mFeedFragmentView.findViewById(R.id.nowPlayingSingleRadio).setVisibility(View.GONE);
            mNowPlayingSectionView = mFeedFragmentView.findViewById(R.id.nowPlayingSingle);
        }

        // A single stream has no switch. Clearing the field stops setStreamSwitchState from acting
        // on a switch left over from an earlier multi-stream layout.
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
        // The switch starts checked only when the last stream stored for this feed differs from
        // the primary code, so checked means the secondary stream.
        mSwitchStream.setChecked(!(LocalModel.getPrimaryStreamingStationCode().equals(LocalModel.getLastStreamingStationCode(LocalModel.getFeedStationCode()))));
        mSwitchStream.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
                try {
                    General.Log.v();
                } catch (Exception ignore) {
                }

                // The stored choice is saved after this delay. It stays 0 unless a restart of
                // streaming was accepted, in which case it waits 1000 ms.
                long delay = 0;

                if ((getMainActivity().isNetworkConnected()) && (isFragmentStreaming())) {
                    getMainActivity().hideAudioPlayerBarFragment();
                    // When streaming is live, the first call with true stops the current stream.
                    // After 2500 ms the same call runs again under the busy view to start the
                    // newly chosen stream.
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

                        if (isChecked) {
                            // Which stream is remembered follows isChecked from the moment of the
                            // toggle, not the switch state when the delayed runnable runs.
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

        mFeaturedSectionView = mFeedFragmentView.findViewById(R.id.featured_layout);
        mFeaturedSectionView.setVisibility(View.VISIBLE);
        mFeaturedListView = (ListView) mFeedFragmentView.findViewById(R.id.featured);
        if (isArtistFeed()) {
            // The top margin is a fixed pixel value picked by screen height bands (up to 782, up
            // to 1280, under 2392), with density deciding between the two largest values. A
            // 1920-high screen gets 627.
            int marginTop = (LocalModel.getHeight() <= 782) ? 420 : (LocalModel.getHeight() <= 1280) ? 418 : (LocalModel.getHeight() < 2392) ? 627 : (LocalModel.getDensity() < 4) ? 735 : 838;
            ((ViewGroup.MarginLayoutParams) mFeaturedSectionView.getLayoutParams()).setMargins(0, marginTop, 0, 0);
            mFeaturedSectionView.requestLayout();

            mFeaturedSectionView.setBackgroundResource(R.color.color_very_light_gray);
            mFeaturedListView.setDivider(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_very_light_gray))));
        }
        else {
            mFeaturedSectionView.setBackgroundResource(R.color.color_pale_yellow);
            mFeaturedListView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_pale_yellow)));
        }
        // Dividers are one pixel tall and use the section background colour for each feed type.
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

                // Item data comes from the adapter by the clicked position, which is assumed to
                // match the list row.
                FeedFeaturedJSONObject bJSONObject = (FeedFeaturedJSONObject) mFeedFeaturedViewAdapter.getItem(position);

                String customURL = General.getText(bJSONObject, "on-click-custom-url");
                String command = Network.parseURLCommand(customURL);

                // A custom URL command can open a site. Materializing the clip still follows
                // unless the item sets skip-materialize to "true"; a missing value is read as
                // "false".
                if ((command != null) && (command.contains("open-internal-site"))) {
                    customURLOpenInternalSite(customURL);
                }
                else if ((command != null) && (command.contains("open-external-site"))) {
                    customURLOpenExternalSite(customURL);
                }

                boolean skipMaterialize = Boolean.valueOf(General.getText(bJSONObject, "skip-materialize", "false"));
                if (!skipMaterialize) {
                    BusyView.Show(getMainActivity(), mBusyViewOnDismissListener);
                    // The featured position is sent as a 1-based string, so the first row is "1".
                    // The station is the feed station while a PIN is started, otherwise the clip
                    // stream station.
                    clipMaterialize(FeedFragment.this
                            , true
                            , General.getText(bJSONObject, "clip-id")
                            , "" + ""
                            , isPINStarted() ? LocalModel.getFeedStationCode() : getClipStreamStationCode()
                            , "" + ""
                            , "Featured".toUpperCase()
                            , "" + (position + 1));
                }
            }
        });

        mFeaturedListView.setAdapter(mFeedFeaturedViewAdapter);
    } // proc

}// class
