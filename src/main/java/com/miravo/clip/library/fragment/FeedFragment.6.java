package com.miravo.clip.library.fragment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedFeaturedViewAdapter;
import com.miravo.clip.library.adapter.FeedListGridViewAdapter;
import com.miravo.clip.library.adapter.FeedListViewAdapter;
import com.miravo.clip.library.json.model.FeedStreamJSONObject;
import com.miravo.clip.library.view.BaseCell;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.FeedStreamAudioListViewCell;
import com.miravo.clip.library.view.FeedStreamGridViewCell;
import com.miravo.clip.library.view.FeedStreamListGridViewCell;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFragment extends BaseWebPollingFragment implements General.IFadeViewCallback, IFeedModelCallback, IImageDownloaderCallback, INowPlayingThumbsModelPostCallback, IClipStreamModelCallback, IClipMaterializeModelPostCallback, MoPubView.BannerAdListener {
    private View                                    mFeedFragmentView                       = null;
    private ListView                                mPlaylistListView                       = null;
    private TextView                                mScrollFeaturedCoverFlowRightArrow      = null;
    private TextView                                mScrollFeaturedCoverFlowLeftArrow       = null;
    private HorizontalScrollView                    mFeaturedCoverFlowScrollView            = null;
    private ListView                                mFeaturedListView                       = null;
    private FeedFeaturedViewAdapter                 mFeedFeaturedViewAdapter                = null;
    private ViewGroup                               mFeaturedCoverFlowHorizontalView        = null;
    private View                                    mFeaturedSectionCoverFlowView           = null;

    private Switch                                  mSwitchStream                           = null;
    private ImageView                               mNowPlayingThumbnail                    = null;
    private TextView                                mNowPlayingSubtitle                     = null;
    private TextView                                mNowPlayingFavorite                     = null;
    private ImageView                               mNowPlayingFreeBanner                   = null;
    private ImageView                               mNowPlayingPromotion                    = null;
    private TextView                                mNowPlayingStreaming                    = null;

    private ArrayList<String>                       mNowPlayingEntourageStuntClipIDs        = null;
    private FeedListGridViewAdapter                 mFeedListGridViewAdapter                = null;
    private FeedListViewAdapter                     mFeedListViewAdapter                    = null;

    private boolean                                 mThemeInitialized                       = false;
    private String                                  mStationCode                            = null;

    private Handler                                 mAutomaticScrollFeaturedHandler         = null;
    private Handler                                 mAutomaticPlayBarHandler                = null;
    private boolean                                 mAudioBarAutomaticallyHidden            = false;

    /**
     * Plays the song that sits just before lastUniqueID in the feed. If there is no such song, it
     * switches to the live stream.
     */
    @Override
    public void autoPlayPreviousFeedPIN(String lastUniqueID) {
        try{General.Log.v();}catch (Exception e){}
        int     feedIndex                           = 0;
        int     position                            = 0;
        String  nextUniqueID                        = null;
        String  nextClipID                          = null;
        String  nextPlaylistID                      = null;
        int     feedCount;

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

            boolean         nowPlaying          = Boolean.valueOf(General.getText(clipJSON, "now_playing", "false"));
            boolean         featured            = Boolean.valueOf(General.getText(clipJSON, "featured", "false"));
            boolean         nowPlayingSomewhere = Boolean.valueOf(General.getText(clipJSON, "now-playing-somewhere", "false"));

            // Now-playing, featured and playing-elsewhere items are never chosen for auto-play.
            // Only plain song items count.
            if (nowPlaying || featured || nowPlayingSomewhere) {
                continue;
            }

            String              clipType        = General.getText(clipJSON, "clip-type-text", null);
            boolean             songType        = clipType != null && clipType.equals("song");
            String              clipID          = null;

            if (!songType) {
                continue;
            }

            clipID      = General.getText(clipJSON, "clip-id");
            uniqueID    = General.getText(clipJSON, "audio-segment-filename");

            // A clip with no audio segment filename is matched by its clip id instead, and cells
            // must use the same rule for the comparison below to succeed.
            if (TextUtils.isEmpty(uniqueID)) {
                uniqueID = clipID;
            }

            // The scan stops at the clip that just finished, so the values kept are those of the
            // last qualifying song placed above it. With songs A, B, C in order and lastUniqueID
            // equal to C, B is chosen at position 2. If lastUniqueID is never found, the last song
            // in the feed is chosen.
            if (uniqueID != null && lastUniqueID != null && uniqueID.equals(lastUniqueID)) {
                break;
            }
            // Position is one-based. Item index 3 is reported as position 4.
            position        = feedIndex + 1;
            nextUniqueID    = uniqueID;
            nextClipID      = clipID;
            nextPlaylistID  = General.getText(clipJSON, "playlist_id");
        }
        // No earlier song was found, either because the finished clip was the first song or
        // because the feed has none. Playback falls back to the live station stream, but only when
        // the feed is not an artist feed and the station has a non-empty stream URL; otherwise
        // nothing plays.
        if (nextUniqueID == null) {
            if (!isArtistFeed()) {
                JSONObject          stationJSON          = resolveCurrentStreamingStationJSON();

                if (stationJSON != null) {
                    String          streamURL = General.getText(stationJSON, "stream_url", null);

                    if (streamURL != null && !streamURL.isEmpty()) {
                        // Haptic feedback is turned off only around this programmatic click, so
                        // the automatic switch to the live stream does not vibrate the device; it
                        // is turned back on right after so that taps by the user still give
                        // feedback.
                        mNowPlayingStreaming.setHapticFeedbackEnabled(false);
                        mNowPlayingStreaming.performClick();
                        mNowPlayingStreaming.setHapticFeedbackEnabled(true);
                    }
                }
            }
        }
        else{
            if (isGridViewEnabled()) {
                // Each grid row holds up to two cells. The second cell is considered only while it
                // is visible, so a hidden filler cell in an odd-sized last row is not matched.
                // Cast failures on non-grid rows are swallowed, and the scan moves on.
                for (feedIndex=0; feedIndex < mPlaylistListView.getChildCount(); feedIndex++) {
                    try {
                        FeedStreamListGridViewCell      listViewListGridViewCell    = (FeedStreamListGridViewCell) mPlaylistListView.getChildAt(feedIndex);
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

            // The target song is not among the rows currently on screen, so the play request is
            // made without a cell.
            PINClicked(null, nextUniqueID, nextClipID, nextPlaylistID, "song", position, true);
        }
    }

    /**
     * Progress updates go only to visible list-view rows; grid view receives no progress display.
     */
    @Override
    public void setAudioProgress(String uniqueID, String elapsed, int duration, int progress, String remaining) {
        try{General.Log.v();}catch (Exception e){}
        int         feedIndex;
        int         minFeedIndex;
        int         maxFeedIndex;

        try {
            if (isGridViewEnabled()) {
                return;
            }
            // A count of one or less means there are no song rows to update. Index 0 is skipped
            // below because the list's first child is not a song cell.
            if(mFeedListViewAdapter.getCount() <= 1){
                return;
            }

            minFeedIndex=1;
            // A row scrolled partly above the top edge is skipped.
            if(mPlaylistListView.getChildAt(minFeedIndex).getTop() < 0){
                minFeedIndex++;
            }
            maxFeedIndex = mPlaylistListView.getChildCount() - 1;
            // When the last child extends below the list, the trailing rows are excluded: one for
            // each featured item plus one. Those rows are the blank placeholders that refreshView
            // appends after the feed.
            if (mPlaylistListView.getChildAt(maxFeedIndex).getBottom() + 1 > mPlaylistListView.getHeight()) {
                // Example: with 2 featured items, maxFeedIndex drops by 3. The result can be lower
                // than minFeedIndex, and then the loop does not run.
                maxFeedIndex -= mFeedFeaturedViewAdapter.getCount() + 1;
            }
        }
        catch(Exception exception){
            try{General.Log.w(exception.getMessage());}catch(Exception e){}
            return;
        }
        // Only the first cell whose id matches is updated. A cell of any other type fails the
        // cast, the failure is logged, and the loop continues.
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

    /**
     * Moves the cover flow back by one. Nothing happens at index 0, or when the current position
     * is unknown (negative).
     */
    private void scrollFeaturedRight() {
        try{General.Log.v();}catch (Exception e){}
        int currentX = featureCoverFlowCurrentPosition();

        currentX--;
        if (currentX >= 0) {
            featuredCoverFlowScrollTo(currentX);
        }
    }

    /**
     * Moves forward by one. Past the last item it wraps to the first only when redisplay is true;
     * otherwise it stays where it is.
     */
    private void scrollFeaturedLeft(boolean redisplay) {
        try{General.Log.v();}catch (Exception e){}
        int currentX = featureCoverFlowCurrentPosition();

        if (currentX >= 0) {
            currentX++;
            if (currentX >= mFeaturedCoverFlowHorizontalView.getChildCount()) {
                if (redisplay) {
                    featuredCoverFlowScrollTo(0);
                }
            }
            else {
                featuredCoverFlowScrollTo(currentX);
            }
        }
    }

    private void automaticallyScrollFeaturedLeft() {
        try{General.Log.v();}catch (Exception e){}
        // A new Handler is created on every schedule. Callbacks check the field for null, so
        // clearing the field stops any pending run.
        mAutomaticScrollFeaturedHandler = new Handler();

        mAutomaticScrollFeaturedHandler.postDelayed(new Runnable() {
            public void run() {
                try{General.Log.v();}catch (Exception e){}
                if (mAutomaticScrollFeaturedHandler != null) {
                    scrollFeaturedLeft(true);
                    // The Runnable reschedules itself, so the cover flow keeps advancing every 10
                    // seconds until it is cancelled.
                    rescheduleAutomaticallyScrollFeaturedLeft();
                }
            }
        }, 10000);
    }

    private void cancelAutomaticallScrollFeaturedLeft() {
        try{General.Log.v();}catch (Exception e){}
        if (mAutomaticScrollFeaturedHandler != null) {
            // Clearing the field is what actually cancels the pending run: removeMessages(0) does
            // not remove the posted Runnable, but the callback sees null and does nothing.
            mAutomaticScrollFeaturedHandler.removeMessages(0);
            mAutomaticScrollFeaturedHandler = null;
        }
    }

    private void rescheduleAutomaticallyScrollFeaturedLeft() {
        try{General.Log.v();}catch (Exception e){}
        // Cancelling first leaves only one pending cycle, so repeated refreshes do not speed up
        // the scrolling.
        cancelAutomaticallScrollFeaturedLeft();
        automaticallyScrollFeaturedLeft();
    }

    private void automaticallyRedisplayPlayerBar() {
        try{General.Log.v();}catch (Exception e){}
        mAutomaticPlayBarHandler = new Handler();

        mAutomaticPlayBarHandler.postDelayed(new Runnable() {
            public void run() {
                try{General.Log.v();}catch (Exception e){}
                // The bar is restored 2.5 seconds later, and only if it was hidden automatically
                // and this schedule has not been cancelled.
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
            // As with the cover flow timer, clearing the field is what stops the pending restore.
            mAutomaticPlayBarHandler.removeMessages(0);
            mAutomaticPlayBarHandler = null;
        }
    }

    private void initializeNowPlayingView() {
        try{General.Log.v();}catch (Exception e){}
        JSONObject  nowPlayingJSON  = null;

        // For feeds with multiple streams, the stream switch chooses between the primary station
        // (unchecked) and the secondary station (checked).
        if (resolveFeedHasMultipleStreams()) {
            if (mSwitchStream != null && mSwitchStream.isChecked()) {
                nowPlayingJSON      = resolveSecondaryStreamingStationJSON();
            }
            else{
                nowPlayingJSON      = resolvePrimaryStreamingStationJSON();
            }
        }
        else{
            // A personality feed first tries the station for mStationCode, then falls back to the
            // current station when that lookup returns null.
            if (isPersonalityFeed()) {
                nowPlayingJSON      = resolveCurrentStationJSON(mStationCode);
            }
            if (nowPlayingJSON == null) {
                nowPlayingJSON      = resolveCurrentStationJSON();
            }
        }
        String      logoURL = null;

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
            // When there is no logo URL, a plain color fills the thumbnail so that an old logo
            // does not remain: black for artist feeds, white for all others.
            mNowPlayingThumbnail.setImageResource(isArtistFeed() ? R.color.color_black : R.color.color_white);
        }
        mNowPlayingThumbnail.clearAnimation();
        // Artist and basic views have no favorite, banner, promotion or subtitle controls to
        // reset, so the method stops here.
        if (isArtistFeed() || isBasicViewEnabled() || isBasicFeaturedViewEnabled()) {
            return;
        }
        // In grid view the favorite control is GONE and takes no space; in list view it is
        // INVISIBLE and keeps its layout slot.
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
     * Rebuilds the feed from a response whose "chits" array holds items. Featured items go to the
     * cover flow or featured list only when firstPage is true, while the main adapters are cleared
     * on every call.
     */
    private  void refreshView(String responsePayload, boolean firstPage) {
        try{General.Log.v();}catch (Exception e){}
        int     featuredCount               = 0;

        if (!mThemeInitialized) {
            initializeThemedControls();
        }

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
            if(firstPage) {
                mFeedFeaturedViewAdapter.clear();
            }
            mFeedListViewAdapter.clear();
        }
        if (!isBasicFeaturedViewEnabled()) {
            // The list is created on first use and cleared on each refresh, so ids from an earlier
            // payload do not carry over.
            mNowPlayingEntourageStuntClipIDs    = mNowPlayingEntourageStuntClipIDs == null ? new ArrayList<String>() : mNowPlayingEntourageStuntClipIDs;
            mNowPlayingEntourageStuntClipIDs.clear();
        }
        if (responsePayload != null) {
            try {
                JSONObject      responseJSON                    = new JSONObject(responsePayload);
                JSONArray       chitsJSON                       = responseJSON.getJSONArray("chits");
                JSONObject      nowPlayingEntourageStuntJSON    = null;
                JSONObject      nowPlayingEntourageJSON         = null;
                JSONObject      nowPlayingStuntJSON             = null;
                for (int feedIndex=0; feedIndex < chitsJSON.length(); feedIndex++) {
                    JSONObject          feedJSON                = chitsJSON.getJSONObject(feedIndex);
                    if (feedJSON == null) {
                        continue;
                    }
                    boolean           nowPlayingEntourageStunt  = Boolean.valueOf(General.getText(feedJSON, "now_playing", "false"));
                    boolean           nowPlayingEntourage       = Boolean.valueOf(General.getText(feedJSON, "default_now_playing", "false"));
                    boolean           stuntFeed                 = Boolean.valueOf(General.getText(feedJSON, "featured", "false"));

                    // Among now-playing items, a song wins over everything else. A non-song only
                    // records its clip id, and the first non-song is kept as a fallback.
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
                        nowPlayingEntourageJSON = feedJSON;
                    }
                    else if (stuntFeed) {
                        if(firstPage) {
                            appendFeaturedView(feedJSON);
                        }
                        featuredCount++;
                    }
                    else if (!isBasicFeaturedViewEnabled()) {
                        appendFeedView(feedJSON);
                    }
                }
                if(!isGridViewEnabled() && !isBasicFeaturedViewEnabled()) {
                    // In list view one blank row is added for each featured item. These are the
                    // trailing rows that setAudioProgress skips.
                    for (int feedIndex = 0; feedIndex < featuredCount; feedIndex++) {
                        appendFeedView(new JSONObject());
                    }
                }
                if (!isBasicFeaturedViewEnabled()) {
                    if (nowPlayingEntourageStuntJSON != null) {
                        refreshNowPlayingView(nowPlayingEntourageStuntJSON);
                    }
                    else if (nowPlayingEntourageJSON != null) {
                        refreshNowPlayingView(nowPlayingEntourageJSON);
                    }
                    else if (nowPlayingStuntJSON != null) {
                        // The fallback item is shown as now playing, so its id is removed from the
                        // list of other ids. It was added first, so index 0 is that item.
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
        // Adapters are not notified while the busy view is showing.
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
                // The tag marks that the grid offset and padding have already been applied, so
                // later pages do not shift the list again.
                if (mPlaylistListView.getTag() == null) {
                    mFeaturedSectionCoverFlowView.setVisibility(View.VISIBLE);

                    int         bottom;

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
                    // Each offset is picked by screen height: up to 888, up to 1280, below 2392,
                    // and then by density for taller screens.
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
                    mPlaylistListView.setTag(Integer.valueOf(1));
                }
                rescheduleAutomaticallyScrollFeaturedLeft();
            }
            else if (isBasicFeaturedViewEnabled()) {
                audioPlayerBarVisibilityChanged();
                mFeaturedSectionCoverFlowView.setVisibility(View.VISIBLE);
                rescheduleAutomaticallyScrollFeaturedLeft();
            }
            else{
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
                // The list is moved below the featured rows. For example, 3 featured items on a
                // 1280 screen give 3 × 130 + 21 = 411 pixels below the featured list's own
                // translation.
                mPlaylistListView.setTranslationY(mFeaturedListView.getTranslationY() + (featuredCount * rowHeight) + bufferRowHeight);
            }
        }
        else if (isGridViewEnabled()) {
            mFeaturedSectionCoverFlowView.setVisibility(View.INVISIBLE);
            // Without featured items the grid list goes back to the cover flow's position, which
            // removes the space for the cover flow.
            mPlaylistListView.setTranslationY(mFeaturedCoverFlowScrollView.getTranslationY());
        }
        else if (isBasicFeaturedViewEnabled()) {
            mFeaturedSectionCoverFlowView.setVisibility(View.INVISIBLE);
        }
        else {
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
}
