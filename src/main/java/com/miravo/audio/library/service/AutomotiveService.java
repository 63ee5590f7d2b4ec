/*
 * Connects a car media browser to the app's radio stations. It publishes a MediaSession and a
 * browse tree (root, favorites, recents, near me, genres) built from station JSON kept in
 * LocalModel. Play requests arrive by media id, by voice search or as plain play, and each one
 * becomes a feed lookup through FeedModelAdapter; onFeedResult passes the feed JSON to playFeed,
 * which requests audio focus and calls the subclass's playAudioUrl. The subclass reports back
 * through setPlaybackStatePlaying, playFeedRetrying and playFeedError, and while a stream plays,
 * clip stream results refresh the now-playing metadata. The current station, station codes, menu
 * caches and start source are fields shared by session callbacks, browse worker threads and
 * adapter callbacks, and several of these lock on the service instance. onAndroidAutoStarted has
 * to run first, because it creates the session that the playback methods write to.
 */
package com.miravo.audio.library.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser.MediaItem;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.miravo.audio.library.R;
import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.ClipStreamModelAdapter;
import com.miravo.library.adapter.FeedModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.utility.AudioStartReason;
import com.miravo.utility.AudioStopReason;
import com.miravo.utility.StationFeedStartSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MediaSession, MediaMetadata and PlaybackState are framework classes from API 21, which the
 * TargetApi annotation declares for lint.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class AutomotiveService
        extends WebPollingService
        implements AudioManager.OnAudioFocusChangeListener,
        IFeedModelCallback,
        IClipStreamModelCallback,
        IMAMSModelCallback {

    /**
     * The station that play() starts or last started; its media id is taken as the station code.
     * setPlaybackStatePlaying rebuilds it with the station format as subtitle, and
     * setPlaybackStateStopped and setPlaybackStateBuffering publish it to the session.
     */
    private MediaMetadata mMediaMetadataCurrentStation;
    /**
     * Created in createMediaSession and released in releaseMediaSession. Apart from
     * setPlaybackState and releaseMediaSession, the methods that use it require createMediaSession
     * to have run.
     */
    private MediaSession mMediaSession;
    /**
     * Passed to eventStationFeedStart by play(). Set by whichever browse menu onLoadChildren
     * loaded last, or by the voice-search path that chose the station.
     */
    private StationFeedStartSource mMediaStartSource;
    /**
     * Code of the station whose feed play() requested. While it is non-null, a feed start has been
     * reported, and setPlaybackStateStopped pairs that report with eventStationFeedStop before
     * clearing it.
     */
    private String mStationCode;
    /**
     * Feed code of the entry handed to playAudioUrl. Clip stream results and feed expiries are
     * acted on only when they name this code, and eventStreamStop reports it when playback stops.
     */
    private String mStreamingStationCode;
    /**
     * Top-level station object (the entry without parent_feed) from the last feed result.
     * setPlaybackStatePlaying saves it to recents and takes its format for the subtitle.
     */
    private JSONObject mStation;

    /**
     * Cached root menu. loadMediaMetadataRootMenu rebuilds it only while it is null or empty, and
     * onMAMSApplicationResult nulls it.
     */
    private ArrayList<MediaMetadata> mMediaMetadataRootMenu;
    /**
     * Genre menu. It is built on the first request and reused for the rest of the instance's life,
     * because no shown code resets it.
     */
    private ArrayList<MediaMetadata> mMediaMetadataGenreMenu;
    /**
     * The playable list that was loaded most recently (favorites, recents, a genre, near me, or
     * the non-portal root). getCurrentTrack searches only this list, so a play from media id finds
     * only stations in the list the car loaded last.
     */
    private ArrayList<MediaMetadata> mMediaMetadataStations;

    /**
     * Keys read through General.getText from station, market, owner and clip JSON objects.
     */
    private static final String BAND_CODE = "band_code";
    private static final String CATEGORY = "category";
    private static final String CITY = "city";
    private static final String CLIP_TYPE_TEXT = "clip-type-text";
    private static final String CLIP_SUBTITLE = "clip-subtitle";
    private static final String CLIP_TITLE = "clip-title";
    /**
     * Key of the clip array inside the clip stream response that refreshMediaMetadata parses.
     */
    private static final String CLIPS = "chits";
    private static final String DETAIL_IMAGE_URL = "detail-image-url";
    private static final String DEFAULT_NOW_PLAYING = "default_now_playing";
    private static final String FEED_CODE = "feed_code";
    private static final String FEED_OWNER = "feed_owner";
    private static final String FORMAT = "format";
    private static final String FREQUENCY_BAND = "frequency_band";
    private static final String MARKET = "market";
    private static final String NAME = "name";
    private static final String NOW_PLAYING = "now_playing";
    private static final String PARENT_FEED = "parent_feed";
    private static final String RADIO_STATION = "radio-station";
    private static final String SONG = "song";
    private static final String STATE = "state";
    private static final String STREAM_URL = "stream_url";
    private static final String TILE_URL = "tile_url";

    /**
     * Album name that refreshMediaMetadata appends to the now-playing subtitle.
     */
    private static final String DETAIL_ALBUM_NAME = "song-detail-album-name";

    private static final String MEDIA_SESSION_NAME = "AutomotiveService";

    /**
     * Media ids of the browse nodes. onGetRoot returns MEDIA_ROOT_MENU, and onLoadChildren uses
     * these ids to pick a loader.
     */
    private static final String MEDIA_ROOT_MENU = "MEDIA_ROOT_MENU";
    private static final String MEDIA_ALL_MENU = "MEDIA_ALL_MENU";
    private static final String MEDIA_ALL_MENU_TITLE = "All Stations";
    private static final String MEDIA_FAVORITES_MENU = "MEDIA_FAVORITES_MENU";
    private static final String MEDIA_FAVORITES_MENU_TITLE = "Favorites";
    private static final String MEDIA_RECENTS_MENU = "MEDIA_RECENTS_MENU";
    private static final String MEDIA_RECENTS_MENU_TITLE = "Recent";
    private static final String MEDIA_NEAR_MENU = "MEDIA_NEAR_MENU";
    private static final String MEDIA_NEAR_MENU_TITLE = "Near Me";
    /**
     * Prefix of genre node ids; the colon separates it from the format. "MEDIA_GENRE_MENU:" plus
     * "Jazz" gives the id "MEDIA_GENRE_MENU:Jazz", and loadMediaMetadataGenreStations splits the
     * id on this prefix to get "Jazz" back.
     */
    private static final String MEDIA_GENRE_MENU = "MEDIA_GENRE_MENU:";

    /**
     * STATION_NOT_FOUND becomes the session's error message. STATION_UNAVAILABLE is shown through
     * playFeedError as the station subtitle.
     */
    private static final String STATION_NOT_FOUND = "No match found.";
    private static final String STATION_UNAVAILABLE = "Station Not Currently Available.";

    /**
     * Static, so it is shared by every instance. onAndroidAutoStarted sets it to true, and the
     * first getConfig call after that sets it to false before fetching, so config is fetched at
     * most once per start.
     */
    private static boolean mGetConfig = true;

    /**
     * True only after a transient focus loss that stopped a playing stream, until the next focus
     * gain or the next requestAudioFocus call. hasAudioFocus returns its negation.
     */
    private static boolean mAudioFocusLossTransient = false;

    /**
     * Starts the actual stream. playFeed passes null for the four fields after the frequency band
     * and false for the last flag.
     */
    protected abstract void playAudioUrl(String audioUrl, String audioBandCode, String audioFeed, String audioTitle, String audioOwner, String audioFrequencyBand, String audioMounted, String audioPublisher, String audioSourceId, String audioWebPrefix, boolean audioOrigin);

    protected abstract void pauseMediaPlayer();

    protected abstract void resumeMediaPlayer();

    /**
     * Called with true everywhere in this class: before each stopped state is published, and
     * before playFeed starts a new stream.
     */
    protected abstract void stopAudioPlayers(boolean enableUI);

    /**
     * Creates the session, which also restores the most recent station as stopped. Location
     * updates start only for portal apps that are not web-launch apps. The config flag is re-armed
     * so that the next root menu load fetches config and reports app start.
     */
    protected void onAndroidAutoStarted() {
        try { General.Log.v(); } catch (Exception ex) {}

        // Runs first because the steps after it, and every session callback, need mMediaSession.
        createMediaSession();

        if (LocalModel.getIsPortalApp() && !LocalModel.getMAMSIsWebLaunchApp()) {
            requestLocationUpdates();
        }

        // Lets getConfig fetch again on the next root menu build, which then fires eventAppStart
        // and eventAppStartFocus.
        mGetConfig = true;
    }

    /**
     * Undoes onAndroidAutoStarted. Location updates stop under the same portal and non-web-launch
     * condition, and focus stop is reported before app stop, the reverse of the order in
     * setContext.
     */
    protected void onAndroidAutoStopped() {
        try { General.Log.v(); } catch (Exception ex) {}

        releaseMediaSession();

        if (LocalModel.getIsPortalApp() && !LocalModel.getMAMSIsWebLaunchApp()) {
            stopListeningForLocationUpdates();
        }

        eventAppStopFocus();
        eventAppStop();
    }

    /**
     * Builds and activates the session, hands its token to the browser service, and then restores
     * the last recent station. Play callbacks lock the service like the browse task in
     * onLoadChildren does, so they never read a station list that is only partly built; pause and
     * stop do not lock.
     */
    private void createMediaSession() {
        try { General.Log.v(); } catch (Exception ex) {}
        mMediaSession = new MediaSession(this, MEDIA_SESSION_NAME);
        mMediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                synchronized (AutomotiveService.this) {
                    playMusicByVoiceSearch(query, extras);
                }
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                synchronized (AutomotiveService.this) {
                    mMediaMetadataCurrentStation = getCurrentTrack(mediaId);
                    play();
                }
            }

            @Override
            public void onPlay() {
                synchronized (AutomotiveService.this) {
                    if (mMediaMetadataCurrentStation != null) {
                        play();
                    }
                    else if (mMediaMetadataStations != null) {
                        mMediaMetadataCurrentStation = getCurrentTrack();
                        play();
                    }
                }
            }

            @Override
            public void onPause() {
                if (isStreaming()) {
                    stopAudioPlayers(true);
                    setPlaybackStateStopped(false, false);
                }
            }

            @Override
            public void onStop() {
                if (isStreaming()) {
                    stopAudioPlayers(true);
                    setPlaybackStateStopped(true, false);
                }
            }
        });
        // Routes media buttons and transport controls from the car to the callback above.
        mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setActive(true);

        // setSessionToken is the MediaBrowserService call that tells connecting browsers which
        // session to control.
        setSessionToken(mMediaSession.getSessionToken());

        // Must follow session creation, because restoring publishes a stopped state and metadata
        // on mMediaSession.
        restoreRecentStation();
    }

    /**
     * The null check lets onAndroidAutoStopped run even if no session was created.
     */
    private void releaseMediaSession() {
        try { General.Log.v(); } catch (Exception ex) {}
        if (mMediaSession != null) {
            mMediaSession.release();
        }
    }

    /**
     * First entry of the last loaded list, or null when none is loaded or the list is empty.
     */
    private MediaMetadata getCurrentTrack() {
        try { General.Log.v(); } catch (Exception ex) {}
        return getCurrentTrack(null);
    }

    /**
     * With a media id, scans mMediaMetadataStations for an exact id match; with null, takes the
     * first entry. Returns null when the list is null or empty or nothing matches.
     */
    private MediaMetadata getCurrentTrack(String mediaId) {
        try { General.Log.v(); } catch (Exception ex) {}
        MediaMetadata metadata = null;
        if (mMediaMetadataStations != null) {
            if (mediaId != null) {
                for (MediaMetadata m : mMediaMetadataStations) {
                    if (m.getDescription().getMediaId().equals(mediaId)) {
                        metadata = m;
                        break;
                    }
                }
            }
            else if (!mMediaMetadataStations.isEmpty()) {
                metadata = mMediaMetadataStations.get(0);
            }
        }
        return metadata;
    }

    /**
     * Publishes buffering first, so the car shows the station at once. With network and a current
     * station that has a media id, it reports the feed start with mMediaStartSource and requests
     * the station's feed detail asynchronously; the answer comes back in onFeedResult or
     * onFeedException. Offline, it goes to playFeedError. With no usable station, it publishes
     * STATION_NOT_FOUND.
     */
    private void play() {
        try { General.Log.v(); } catch (Exception ex) {}

        setPlaybackStateBuffering();

        if (LocalModel.isNetworkConnected()) {

            if (mMediaMetadataCurrentStation != null) {
                mStationCode = mMediaMetadataCurrentStation.getDescription().getMediaId();
                if (mStationCode != null) {
                    eventStationFeedStart(mMediaStartSource, mStationCode);
                    // The adapter gets this service as its callback, which is why the result
                    // arrives in onFeedResult.
                    FeedModelAdapter adapter = new FeedModelAdapter(this);
                    adapter.get(resolveMAMSURL(LocalModel.getContext(), getResources().getString(R.string.feedFamilyDetailQuery)), mStationCode);
                    return;
                }
            }

            // Reached when there is no current station or its media id is null.
            setPlaybackStateError(STATION_NOT_FOUND);
        }
        else {
            playFeedError(STATION_UNAVAILABLE);
        }
    }

    // Playback Management

    private void setPlaybackStateError(String message) {
        try { General.Log.v(); } catch (Exception ex) {}
        mMediaSession.setPlaybackState(buildErrorState(message));
    }

    /**
     * Null-guarded, so it does nothing when no session exists.
     */
    private void setPlaybackState(int state) {
        try { General.Log.v(); } catch (Exception ex) {}
        if (mMediaSession != null) {
            mMediaSession.setPlaybackState(buildState(state));
        }
    }

    /**
     * Publishes STOPPED, then ends the reports that are open: a stream stop, with reason FAILURE
     * when error is true and USER otherwise, clears the streaming code, and a feed stop clears the
     * station code and station JSON. When clear is true, the plain current station metadata is
     * republished, which replaces any clip-derived now-playing text. For example, playFeedError
     * passes true and true, so it reports STOP_REASON_FAILURE and then shows the station.
     */
    protected void setPlaybackStateStopped(boolean clear, boolean error) {
        try { General.Log.v(); } catch (Exception ex) {}

        setPlaybackState(PlaybackState.STATE_STOPPED);

        if (mStreamingStationCode != null) {
            eventStreamStop((error ? AudioStopReason.STOP_REASON_FAILURE : AudioStopReason.STOP_REASON_USER), mStreamingStationCode, null, null);
            mStreamingStationCode = null;
        }

        if (mStationCode != null) {
            eventStationFeedStop(mStationCode);
            mStationCode = null;
            mStation = null;
        }

        // The streaming code is null here in every case, because the block above clears it
        // whenever it was set, so poll always receives null.
        poll(mStreamingStationCode);

        if (clear) {
            mMediaSession.setMetadata(mMediaMetadataCurrentStation);
        }
    }

    /**
     * Also reports the stream start request and republishes the current station metadata. The
     * metadata can be null when no station is selected.
     */
    protected void setPlaybackStateBuffering() {
        try { General.Log.v(); } catch (Exception ex) {}

        setPlaybackState(PlaybackState.STATE_BUFFERING);

        eventStreamStartRequest();

        mMediaSession.setMetadata(mMediaMetadataCurrentStation);
    }

    /**
     * Called when the stream actually starts. It reports the start, requests clips for the
     * streaming feed so that now-playing text follows, saves the station to recents, and rebuilds
     * the current metadata.
     */
    protected void setPlaybackStatePlaying() {
        try { General.Log.v(); } catch (Exception ex) {}

        setPlaybackState(PlaybackState.STATE_PLAYING);

        eventStreamStart(AudioStartReason.START_REASON_USER, mStreamingStationCode);

        if (!TextUtils.isEmpty(mStreamingStationCode)) {
            getClipStream(mStreamingStationCode);
        }

        // mStation is null when the last feed result had no top-level entry; then recents and
        // metadata are left unchanged.
        if (mStation != null) {
            saveRecentStation(mStation);

            // Keeps the id, title and art, and replaces the subtitle (market, retry message or
            // error text) with the station's format.
            mMediaMetadataCurrentStation = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, mMediaMetadataCurrentStation.getDescription().getMediaId())
                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE))
                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, General.getText(mStation, FORMAT))
                    .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI))
                    .build();
        }
    }

    /**
     * The position is unknown and the speed is 1.0, stamped with elapsedRealtime as PlaybackState
     * expects.
     */
    private PlaybackState buildErrorState(String message) {
        try { General.Log.v(); } catch (Exception ex) {}
        return new PlaybackState.Builder()
                .setErrorMessage(message)
                .setState(PlaybackState.STATE_ERROR, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime())
                .build();
    }

    /**
     * Advertises stop, play and play from media id, which are the requests that the callback in
     * createMediaSession turns into playback.
     */
    private PlaybackState buildState(int state) {
        try { General.Log.v(); } catch (Exception ex) {}
        return new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_STOP
                    | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                    | PlaybackState.ACTION_PLAY)
                .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime())
                .build();
    }

    // Playback By Voice Search

    private void playCurrentStationByVoiceSearch() {
        try { General.Log.v(); } catch (Exception ex) {}

        if (mMediaMetadataCurrentStation != null) {
            mMediaStartSource = StationFeedStartSource.START_SOURCE_RECENT;
            play();
            return;
        }

        if (mMediaMetadataStations == null || mMediaMetadataStations.isEmpty()) {
            if (LocalModel.getIsPortalApp() && !LocalModel.getMAMSIsWebLaunchApp()) {
                mMediaStartSource = StationFeedStartSource.START_SOURCE_FAVORITE;
                // The returned items are not used; the call matters only because it fills
                // mMediaMetadataStations.
                loadMediaMetadataFavoriteStations();
            }
        }

        mMediaMetadataCurrentStation = getCurrentTrack();
        play();
    }

    /**
     * Normalizes the spoken genre: uppercase, then remove the " ON <app name>" suffix, a leading
     * "GENRE " and a trailing " MUSIC". "genre country music" becomes "COUNTRY". Plays the first
     * findable feed whose format contains that text, with source MORE_STATIONS. Returns false when
     * there are no feeds, nothing matches or parsing fails.
     */
    private boolean playStationGenreByVoiceSearch(String genre) {
        try { General.Log.v(); } catch (Exception ex) {}

        String sstGenre = genre.toUpperCase();

        String sstAppName = String.format(" ON %s", this.getResources().getString(R.string.app_name).toUpperCase());
        if (sstGenre.endsWith(sstAppName)) {
            sstGenre = sstGenre.replace(sstAppName, "");
        }

        if (sstGenre.startsWith("GENRE ")) {
            sstGenre = sstGenre.replace("GENRE ", "");
        }

        if (sstGenre.endsWith(" MUSIC")) {
            sstGenre = sstGenre.replace(" MUSIC", "");
        }

        String feeds = LocalModel.getMAMSFindableFeeds(null);
        if (!TextUtils.isEmpty(feeds)) {
            try {
                JSONArray stations = new JSONArray(feeds);

                for (int i = 0; i < stations.length(); i++) {
                    JSONObject station = new JSONObject(stations.getJSONObject(i).toString());

                    String format = General.getText(station, FORMAT);
                    String compare = format.toUpperCase();
                    // contains already covers the equals, startsWith and endsWith tests, so any
                    // format that contains the genre text matches. An empty genre matches the
                    // first feed.
                    if (compare.equals(sstGenre) || compare.startsWith(sstGenre) || compare.endsWith(sstGenre) || compare.contains(sstGenre)) {

                        mMediaMetadataCurrentStation = new MediaMetadata.Builder()
                                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, General.getText(station, FEED_CODE))
                                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, General.getText(station, NAME))
                                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, General.getText(station, FORMAT))
                                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, General.getText(station, TILE_URL))
                                .build();

                        // Stops before playing, so the previous station's stream and feed reports
                        // are closed. clear publishes the newly chosen station.
                        setPlaybackStateStopped(true, false);

                        mMediaStartSource = StationFeedStartSource.START_SOURCE_MORE_STATIONS;
                        play();
                        return true;
                    }
                }
            } catch (Exception ex) {}
        }

        return false;
    }

    /**
     * Like the genre search, but it compares station names after insertFrequencyDecimal has
     * rewritten the query and the app-name suffix is removed. In strict mode only an exact
     * uppercase name match counts; otherwise any name that contains the query matches. The first
     * match is played with its market as subtitle.
     */
    private boolean playStationByVoiceSearch(String query, boolean strict) {
        try { General.Log.v(); } catch (Exception ex) {}

        String sstStation = insertFrequencyDecimal(query).toUpperCase();

        String sstAppName = String.format(" ON %s", this.getResources().getString(R.string.app_name).toUpperCase());
        if (sstStation.endsWith(sstAppName)) {
            sstStation = sstStation.replace(sstAppName, "");
        }

        String feeds = LocalModel.getMAMSFindableFeeds(null);
        if (!TextUtils.isEmpty(feeds)) {
            try {
                JSONArray stations = new JSONArray(feeds);

                for (int i = 0; i < stations.length(); i++) {
                    JSONObject station = new JSONObject(stations.getJSONObject(i).toString());

                    String name = General.getText(station, NAME);
                    String compare = name.toUpperCase();
                    if (compare.equals(sstStation) || (!strict && (compare.startsWith(sstStation) || compare.endsWith(sstStation) || compare.contains(sstStation)))) {

                        mMediaMetadataCurrentStation = new MediaMetadata.Builder()
                                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, General.getText(station, FEED_CODE))
                                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, General.getText(station, NAME))
                                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, getMarket(station))
                                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, General.getText(station, TILE_URL))
                                .build();

                        setPlaybackStateStopped(true, false);

                        mMediaStartSource = StationFeedStartSource.START_SOURCE_MORE_STATIONS;
                        play();
                        return true;
                    }
                }
            } catch (Exception ex) {}
        }

        return false;
    }

    /**
     * Chooses a search. An empty query or a non-portal app replays the current station, and
     * web-launch apps ignore the request. A genre focus in the extras searches the genre extra.
     * Any other query tries an exact name match, then a containing name, then the query as a
     * genre, and publishes STATION_NOT_FOUND only when all three fail.
     */
    private void playMusicByVoiceSearch(String query, Bundle extras) {
        try { General.Log.v(); } catch (Exception ex) {}

        if (TextUtils.isEmpty(query) || !LocalModel.getIsPortalApp()) {
            playCurrentStationByVoiceSearch();
            return;
        }

        if (LocalModel.getMAMSIsWebLaunchApp()) {
            return;
        }

        if (TextUtils.equals(extras.getString(MediaStore.EXTRA_MEDIA_FOCUS), MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE)) {
            if (!playStationGenreByVoiceSearch(extras.getString(MediaStore.EXTRA_MEDIA_GENRE))) {
                setPlaybackStateError(STATION_NOT_FOUND);
            }
        }
        else if (!playStationByVoiceSearch(query, true)) {
            if (!playStationByVoiceSearch(query, false)) {
                if (!playStationGenreByVoiceSearch(query)) {
                    setPlaybackStateError(STATION_NOT_FOUND);
                }
            }
        }
    }

    // Recent Station Management

    private void saveRecentStation(JSONObject currentStation) {
        try { General.Log.v(); } catch (Exception ex) {}

        String currentStationCode = General.getText(currentStation, FEED_CODE);
        try {
            JSONArray stationsArray = new JSONArray();
            stationsArray.put(currentStation);

            String stations = LocalModel.getRecentStations();
            if (!TextUtils.isEmpty(stations)) {
                JSONArray stationArray = new JSONArray(stations);
                for (int i = 0; i < stationArray.length(); i++) {
                    JSONObject station = stationArray.getJSONObject(i);

                    String stationCode = General.getText(station, FEED_CODE);
                    if (!stationCode.equals(currentStationCode)) {
                        stationsArray.put(station);
                        // The check runs only after an older entry is added, so the saved list
                        // holds at most 10 stations, the current one included.
                        if (stationsArray.length() >= 10) {
                            break;
                        }
                    }
                }
            }

            LocalModel.setRecentStations(stationsArray.toString());
        } catch (JSONException ex) {}
    }

    /**
     * Runs while the session is created. It loads the recents as the playable list, selects the
     * most recent one and publishes it as stopped, so the car shows the last station without
     * starting it.
     */
    private synchronized void restoreRecentStation() {
        try { General.Log.v(); } catch (Exception ex) {}
        loadMediaMetadataRecentStations();
        mMediaMetadataCurrentStation = getCurrentTrack();
        setPlaybackStateStopped(true, false);
    }

    // Context Assignment

    private void setApplicationContext() {
        try { General.Log.v(); } catch (Exception ex) {}

        if (!LocalModel.hasMAMSApplication()) {
            LocalModel.setMAMSApplication(getMAMSApplicationSynchronously(LocalModel.getContext()));

            if (LocalModel.getIsPortalApp() && !LocalModel.getMAMSIsWebLaunchApp()) {
                LocalModel.setFavoriteStations(getFavoriteStationsSynchronously(LocalModel.getContext()));
            }
        }
    }

    /**
     * Returns true only when config was fetched and came back non-null. The flag is cleared before
     * the fetch, so a failed fetch is not retried until onAndroidAutoStarted sets it again. A
     * non-empty server_url is stored as a shared preference.
     */
    private boolean getConfig() {
        try { General.Log.v(); } catch (Exception ex) {}

        boolean refreshContext = false;

        if (mGetConfig) {
            mGetConfig = !mGetConfig;

            JSONObject config = getConfigSynchronously(LocalModel.getContext());
            if (config != null) {
                refreshContext = true;

                String serverUrl = General.getText(config, "server_url", null);
                if (serverUrl != null && serverUrl.length() > 0) {
                    LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", serverUrl);
                }
            }
        }

        return refreshContext;
    }

    /**
     * App start and focus events are reported only when getConfig fetched a config, which happens
     * at most once per start.
     */
    private void setContext() {
        try { General.Log.v(); } catch (Exception ex) {}

        setApplicationContext();

        boolean refreshContext = getConfig();

        if (refreshContext) {
            eventAppStart();
            eventAppStartFocus();
        }
    }

    // Media Browsing

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        try { General.Log.v(); } catch (Exception ex) {}
        return new BrowserRoot(MEDIA_ROOT_MENU, null);
    }

    @Override
    public void onLoadChildren(final String parentId, final Result<List<MediaItem>> result) {
        try { General.Log.v(); } catch (Exception ex) {}

        // onLoadChildren may be called on an IPC thread, but we need to load the
        // metadata asynchronously, so detach the result here will allow calling sendResult
        // from any thread.
        result.detach();

        Runnable loadMediaMetadataTask = new Runnable() {
            @Override
            public void run() {
                // The menu and the start source are set under the service's lock, so a play request
                // or another menu load never sees them half done.
                synchronized (AutomotiveService.this) {
                    if (parentId.equals(MEDIA_ROOT_MENU)) {
                        // Stations played from the root belong to recents or to the non-portal
                        // station list; either way they are reported as START_SOURCE_RECENT.
                        mMediaStartSource = StationFeedStartSource.START_SOURCE_RECENT;
                        result.sendResult(loadMediaMetadataRootMenu());
                    }
                    else if (parentId.equals(MEDIA_ALL_MENU)) {
                        mMediaStartSource = StationFeedStartSource.START_SOURCE_MORE_STATIONS;
                        result.sendResult(loadMediaMetadataGenreMenu());
                    }
                    else if (parentId.equals(MEDIA_FAVORITES_MENU)) {
                        mMediaStartSource = StationFeedStartSource.START_SOURCE_FAVORITE;
                        result.sendResult(loadMediaMetadataFavoriteStations());
                    }
                    else if (parentId.equals(MEDIA_RECENTS_MENU)) {
                        mMediaStartSource = StationFeedStartSource.START_SOURCE_RECENT;
                        result.sendResult(loadMediaMetadataRecentStations());
                    }
                    else if (parentId.equals(MEDIA_NEAR_MENU)) {
                        mMediaStartSource = StationFeedStartSource.START_SOURCE_NEAR;
                        result.sendResult(loadMediaMetadataNearStations());
                    }
                    else if (parentId.startsWith(MEDIA_GENRE_MENU)) {
                        mMediaStartSource = StationFeedStartSource.START_SOURCE_MORE_STATIONS;
                        result.sendResult(loadMediaMetadataGenreStations(parentId));
                    }
                }
            }
        };

        Thread thread = new Thread(loadMediaMetadataTask);
        thread.start();
    }

    /**
     * Wraps each entry's description as a MediaItem; every item in one call gets the same flag,
     * playable or browsable.
     */
    private List<MediaItem> loadMediaMetadata(ArrayList<MediaMetadata> mediaMetadata, boolean playable) {
        try { General.Log.v(); } catch (Exception ex) {}
        List<MediaItem> results = new ArrayList<>();
        for (MediaMetadata m : mediaMetadata) {
            results.add(new MediaItem(m.getDescription(), playable ? MediaItem.FLAG_PLAYABLE : MediaItem.FLAG_BROWSABLE));
        }
        return results;
    }

    /**
     * Portal apps get browsable category nodes, each added only when it has data. Non-portal apps
     * get the first top-level station from a synchronous feed fetch, as a playable item.
     * Web-launch apps get an empty root.
     */
    private List<MediaItem> loadMediaMetadataRootMenu() {
        try { General.Log.v(); } catch (Exception ex) {}

        // The root menu is built until it has entries and then cached; onMAMSApplicationResult
        // sets it back to null to force a rebuild from fresh application data.
        if (mMediaMetadataRootMenu == null || mMediaMetadataRootMenu.isEmpty()) {

            // Starts empty. If nothing is added, it stays empty and the next root request builds
            // it again.
            mMediaMetadataRootMenu = new ArrayList<>();

            // The root is the first node a browser loads, so this is where application data and
            // config are fetched.
            setContext();

            if (!LocalModel.getMAMSIsWebLaunchApp()) {
                if (LocalModel.getIsPortalApp()) {
                    if (!TextUtils.isEmpty(LocalModel.getFavoriteStations())) {
                        mMediaMetadataRootMenu.add(new MediaMetadata.Builder()
                                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, MEDIA_FAVORITES_MENU)
                                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, MEDIA_FAVORITES_MENU_TITLE)
                                .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.auto_favorites))
                                .build());
                    }

                    if (!TextUtils.isEmpty(LocalModel.getRecentStations())) {
                        mMediaMetadataRootMenu.add(new MediaMetadata.Builder()
                                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, MEDIA_RECENTS_MENU)
                                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, MEDIA_RECENTS_MENU_TITLE)
                                .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.auto_recents))
                                .build());
                    }

                    // Boolean.parseBoolean accepts only "true" in any case, so any other stored
                    // value hides Near Me and All Stations.
                    if (Boolean.parseBoolean(LocalModel.getMAMSAppSearchEnabled(String.valueOf(true)))) {
                        String feeds = LocalModel.getMAMSFindableFeeds(null);
                        if (!TextUtils.isEmpty(feeds)) {

                            // Near Me appears only when a findable feed's category starts with
                            // "NEAR ME"; All Stations appears whenever findable feeds are present.
                            if (nearMe()) {
                                mMediaMetadataRootMenu.add(new MediaMetadata.Builder()
                                        .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, MEDIA_NEAR_MENU)
                                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, MEDIA_NEAR_MENU_TITLE)
                                        .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.auto_nearby))
                                        .build());

                            }

                            mMediaMetadataRootMenu.add(new MediaMetadata.Builder()
                                    .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, MEDIA_ALL_MENU)
                                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, MEDIA_ALL_MENU_TITLE)
                                    .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.auto_stations))
                                    .build());
                        }
                    }
                } else {
                    String stationCodes = delimitidStationCodesFromSupportedStations(LocalModel.getMAMSSupportedFeeds(null));

                    FeedModelAdapter adapter = new FeedModelAdapter();
                    // Synchronous fetch of the supported stations' details. It blocks the calling
                    // thread until the server answers.
                    String feeds = adapter.getSynchronously(resolveMAMSURL(LocalModel.getContext(), getResources().getString(R.string.feedFamilyDetailQuery)), stationCodes);

                    if (feeds != null) {
                        try {
                            JSONArray stations = new JSONArray(feeds);

                            if (stations != null) {
                                for (int i = 0; i < stations.length(); i++) {
                                    JSONObject currentStation = stations.getJSONObject(i);

                                    if (currentStation != null) {
                                        String parent = General.getText(currentStation, PARENT_FEED, null);
                                        if (parent == null) {
                                            mMediaMetadataRootMenu.add(new MediaMetadata.Builder()
                                                    .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, General.getText(currentStation, FEED_CODE))
                                                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, General.getText(currentStation, NAME))
                                                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, General.getText(currentStation, FORMAT))
                                                    .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, General.getText(currentStation, TILE_URL))
                                                    .build());

                                            // The station list and the root menu become the same
                                            // list object, so onPlay and onPlayFromMediaId find
                                            // the root's station. The break keeps only the first
                                            // entry without a parent feed.
                                            mMediaMetadataStations = mMediaMetadataRootMenu;
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {}
                    }
                }
            }
        }

        // Items are playable only for non-portal apps, whose root holds stations instead of
        // category nodes.
        return loadMediaMetadata(mMediaMetadataRootMenu, !LocalModel.getIsPortalApp());
    }

    /**
     * Collects the distinct formats of the findable feeds and sorts them in String order, which is
     * case-sensitive. Each format becomes a browsable node whose id is the prefix plus the format.
     * Formats Rock, Country, Rock give Country, then Rock. If there were no feeds at the first
     * call, the cached menu stays empty.
     */
    private List<MediaItem> loadMediaMetadataGenreMenu() {
        try { General.Log.v(); } catch (Exception ex) {}

        if (mMediaMetadataGenreMenu == null) {
            mMediaMetadataGenreMenu = new ArrayList<>();

            String feeds = LocalModel.getMAMSFindableFeeds(null);
            if (!TextUtils.isEmpty(feeds)) {
                try {
                    List<String> formats = new ArrayList<>();

                    JSONArray stations = new JSONArray(feeds);

                    for (int i = 0; i < stations.length(); i++) {
                        JSONObject station = new JSONObject(stations.getJSONObject(i).toString());

                        String format = General.getText(station, FORMAT);
                        if (!formats.contains(format)) {
                            formats.add(format);
                        }
                    }

                    Collections.sort(formats);

                    for (String s : formats) {
                        mMediaMetadataGenreMenu.add(new MediaMetadata.Builder()
                                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, String.format("%s%s", MEDIA_GENRE_MENU, s))
                                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, s)
                                .build());
                    }
                } catch (Exception ex) {}
            }
        }

        return loadMediaMetadata(mMediaMetadataGenreMenu, false);
    }

    /**
     * Replaces the playable list with the stored favorites in their stored order. If parsing fails
     * partway, the entries added before the failure are kept.
     */
    private List<MediaItem> loadMediaMetadataFavoriteStations() {
        try { General.Log.v(); } catch (Exception ex) {}

        mMediaMetadataStations = new ArrayList<>();

        String stations = LocalModel.getFavoriteStations();
        if (!TextUtils.isEmpty(stations)) {
            try {
                JSONArray stationArray = new JSONArray(stations);
                for (int i = 0; i < stationArray.length(); i++) {
                    JSONObject station = stationArray.getJSONObject(i);

                    mMediaMetadataStations.add(new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, General.getText(station, FEED_CODE))
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, General.getText(station, NAME))
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, General.getText(station, FORMAT))
                            .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, General.getText(station, TILE_URL))
                            .build());
                }
            } catch (Exception ex) {}
        }

        return loadMediaMetadata(mMediaMetadataStations, true);
    }

    /**
     * Same as favorites, but reads recents, which saveRecentStation stores most recent first.
     */
    private List<MediaItem> loadMediaMetadataRecentStations() {
        try { General.Log.v(); } catch (Exception ex) {}

        mMediaMetadataStations = new ArrayList<>();

        String stations = LocalModel.getRecentStations();
        if (!TextUtils.isEmpty(stations)) {
            try {
                JSONArray stationArray = new JSONArray(stations);
                for (int i = 0; i < stationArray.length(); i++) {
                    JSONObject station = stationArray.getJSONObject(i);

                    mMediaMetadataStations.add(new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, General.getText(station, FEED_CODE))
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, General.getText(station, NAME))
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, General.getText(station, FORMAT))
                            .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, General.getText(station, TILE_URL))
                            .build());
                }
            } catch (Exception ex) {}
        }

        return loadMediaMetadata(mMediaMetadataStations, true);
    }

    /**
     * Reads market as JSON with city and state: {"city":"Springfield","state":"IL"} gives
     * "Springfield, IL", a city alone gives just the city, and an empty city gives "". If market
     * is not JSON, the raw market text is used instead.
     */
    private String getMarket(JSONObject station) {
        try { General.Log.v(); } catch (Exception ex) {}

        String market = "";

        try {
            JSONObject marketObject = new JSONObject(General.getText(station, MARKET));
            if (marketObject != null) {
                String city = General.getText(marketObject, CITY);
                String state = General.getText(marketObject, STATE);

                if (!TextUtils.isEmpty(city)) {
                    if (TextUtils.isEmpty(state)) {
                        market = city;
                    }
                    else {
                        market = String.format("%s, %s", city, state);
                    }
                }
            }
        }
        catch (Exception ex) {
            market = General.getText(station, MARKET);
        }

        if (market != null) {
            market = market.trim();
            // Only the trailing comma is removed, so "Springfield, IL," becomes "Springfield, IL".
            if (market.endsWith(",")) {
                market = market.substring(0, market.length() - 1);
            }
        }

        return market;
    }

    /**
     * True as soon as one findable feed's category starts with "NEAR ME". False when there are no
     * feeds or parsing fails.
     */
    private boolean nearMe() {
        try { General.Log.v(); } catch (Exception ex) {}

        String feeds = LocalModel.getMAMSFindableFeeds(null);
        if (!TextUtils.isEmpty(feeds)) {
            try {
                JSONArray stations = new JSONArray(feeds);
                for (int i = 0; i < stations.length(); i++) {
                    JSONObject station = new JSONObject(stations.getJSONObject(i).toString());

                    String category = General.getText(station, CATEGORY);
                    if (category.startsWith("NEAR ME")) {
                        return true;
                    }
                }
            } catch (Exception ex) {}
        }

        return false;
    }

    /**
     * Collects the distinct names of "NEAR ME" feeds and lists them sorted, with the format as
     * subtitle. Without feeds, stations stays null and the name list is empty, so the sorted
     * loader returns an empty list without reading stations.
     */
    private List<MediaItem> loadMediaMetadataNearStations() {
        try { General.Log.v(); } catch (Exception ex) {}

        JSONArray stations = null;
        List<String> stationNames = new ArrayList<>();

        String feeds = LocalModel.getMAMSFindableFeeds(null);
        if (!TextUtils.isEmpty(feeds)) {
            try {
                stations = new JSONArray(feeds);
                for (int i = 0; i < stations.length(); i++) {
                    JSONObject station = new JSONObject(stations.getJSONObject(i).toString());

                    String category = General.getText(station, CATEGORY);
                    if (category.startsWith("NEAR ME")) {
                        String name = General.getText(station, NAME);
                        if (!stationNames.contains(name)) {
                            stationNames.add(name);
                        }
                    }
                }
            } catch (Exception ex) {}
        }

        return loadMediaMetadataSortedStations(stationNames, stations, false);
    }

    /**
     * Recovers the format from the node id and keeps feeds whose format equals it exactly,
     * including case. Voice search, by contrast, matches on containment. Subtitles show the
     * market.
     */
    private List<MediaItem> loadMediaMetadataGenreStations(String genre) {
        try { General.Log.v(); } catch (Exception ex) {}

        JSONArray stations = null;
        List<String> stationNames = new ArrayList<>();

        String feeds = LocalModel.getMAMSFindableFeeds(null);
        if (!TextUtils.isEmpty(feeds)) {
            // "MEDIA_GENRE_MENU:Jazz" split on the prefix gives ["", "Jazz"], so index 1 is the
            // format.
            String sFormat = genre.split(MEDIA_GENRE_MENU)[1];
            try {
                stations = new JSONArray(feeds);
                for (int i = 0; i < stations.length(); i++) {
                    JSONObject station = new JSONObject(stations.getJSONObject(i).toString());

                    String format = General.getText(station, FORMAT);
                    if (format.equals(sFormat)) {
                        String name = General.getText(station, NAME);
                        if (!stationNames.contains(name)) {
                            stationNames.add(name);
                        }
                    }
                }
            } catch (Exception ex) {}
        }

        return loadMediaMetadataSortedStations(stationNames, stations, true);
    }

    /**
     * Sorts the names and, for each one, adds the first feed with that name, so feeds that share a
     * name appear once. A parse error skips only the name being processed. Names [Beta, Alpha]
     * become Alpha, then Beta. The result replaces the playable list.
     */
    private List<MediaItem> loadMediaMetadataSortedStations(List<String> stationNames, JSONArray stations, boolean useMarketSubtitle) {
        try { General.Log.v(); } catch (Exception ex) {}

        mMediaMetadataStations = new ArrayList<>();

        Collections.sort(stationNames);

        for (String n : stationNames) {
            try {
                for (int i = 0; i < stations.length(); i++) {
                    JSONObject station = new JSONObject(stations.getJSONObject(i).toString());

                    String name = General.getText(station, NAME);
                    if (n.equals(name)) {
                        mMediaMetadataStations.add(new MediaMetadata.Builder()
                                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, General.getText(station, FEED_CODE))
                                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, General.getText(station, NAME))
                                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, (useMarketSubtitle) ? getMarket(station) : General.getText(station, FORMAT))
                                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, General.getText(station, TILE_URL))
                                .build());

                        break;
                    }
                }
            } catch (Exception ex) {}
        }

        return loadMediaMetadata(mMediaMetadataStations, true);
    }

    // Location Updates

    @Override
    protected void onLocationChanged(Location loc) {
        try { General.Log.v(); } catch (Exception ex) {}

        if (loc != null) {
            String latitude = Double.toString(loc.getLatitude()).replaceAll(",", ".");
            String longitude = Double.toString(loc.getLongitude()).replaceAll(",", ".");

            if (!latitude.equals(null) && !longitude.equals(null)) {
                LocalModel.setSharedPreference("automatic.latitude", latitude);
                LocalModel.setSharedPreference("automatic.longitude", longitude);
                getMAMSApplication(LocalModel.getContext(), this);
            }
        }
    }

    // Feed Management

    protected void playFeedRetrying(String msg) {
        try { General.Log.v(); } catch (Exception ex) {}

        setPlaybackStateBuffering();

        MediaMetadata currentStationMetadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, mMediaMetadataCurrentStation.getDescription().getMediaId())
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE))
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, msg)
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI))
                .build();

        mMediaSession.setMetadata(currentStationMetadata);
    }

    /**
     * Stops the players, reports the stop as a failure, and then shows the message as the current
     * station's subtitle. With no current station, only the stopped state is published.
     */
    protected void playFeedError(String msg) {
        try { General.Log.v(); } catch (Exception ex) {}

        // As in onPause and onStop, the players are stopped before the stream is reported stopped.
        stopAudioPlayers(true);
        // clear publishes the plain station metadata first; the metadata built below then replaces
        // it with the message.
        setPlaybackStateStopped(true, true);

        if (mMediaMetadataCurrentStation == null) {
            return;
        }

        MediaMetadata currentStationMetadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, mMediaMetadataCurrentStation.getDescription().getMediaId())
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE))
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, msg)
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, mMediaMetadataCurrentStation.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI))
                .build();

        mMediaSession.setMetadata(currentStationMetadata);
    }

    /**
     * Stores the application and rebuilds the root menu. The returned items are discarded; what
     * counts is the new cache, which the next root request returns.
     */
    @Override
    public synchronized void onMAMSApplicationResult(String application) {
        try { General.Log.v(); } catch (Exception ex) {}
        if (application != null) {
            LocalModel.setMAMSApplication(application);
            mMediaMetadataRootMenu = null;
            loadMediaMetadataRootMenu();
        }
    }

    @Override
    public void onMAMSApplicationException(Exception ex) {
        try { General.Log.v(); } catch (Exception ex2) {}
        return;
    }

    /**
     * Goes through the feed entries. The entry without a parent feed becomes mStation, and each
     * entry with a stream URL sets the streaming code and, if focus is granted, stops the players
     * and starts that URL. If any exception is thrown, the scan stops there. If nothing was
     * started, playFeedError shows STATION_UNAVAILABLE.
     */
    private void playFeed(String audioData) {
        try { General.Log.v(); } catch (Exception ex) {}

        boolean audioPlayed = false;

        try {
            JSONArray audioDataArray = new JSONArray(audioData);
            if (audioDataArray != null) {
                String stationCode = mMediaMetadataCurrentStation.getDescription().getMediaId();
                if (!TextUtils.isEmpty(stationCode)) {
                    for (int i = 0; i < audioDataArray.length(); i++) {
                        JSONObject audioDataJSON = audioDataArray.getJSONObject(i);
                        if (audioDataJSON != null) {
                            String parentFeed = General.getText(audioDataJSON, PARENT_FEED, null);
                            if (parentFeed == null) {
                                mStation = audioDataJSON;
                            }

                            String audioUrl = General.getText(audioDataJSON, STREAM_URL);
                            if (!TextUtils.isEmpty(audioUrl)) {

                                String audioBandCode = General.getText(audioDataJSON, BAND_CODE);
                                // The feed passed on is the requested station code, while
                                // mStreamingStationCode takes the entry's own feed code; the two
                                // can differ.
                                String audioFeed = stationCode;
                                String audioTitle = General.getText(audioDataJSON, NAME);

                                String audioOwner = "";
                                // The owner must parse as JSON; if it does not, the exception ends
                                // the scan.
                                JSONObject ownerJSON = new JSONObject(General.getText(audioDataJSON, FEED_OWNER));
                                if (ownerJSON != null) {
                                    audioOwner = General.getText(ownerJSON, NAME);
                                }

                                String audioFrequencyBand = General.getText(audioDataJSON, FREQUENCY_BAND);

                                mStreamingStationCode = General.getText(audioDataJSON, FEED_CODE);

                                // When focus is denied, this entry is not started, and if no other
                                // entry starts, the station is reported unavailable.
                                if (requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                                    stopAudioPlayers(true);
                                    playAudioUrl(audioUrl, audioBandCode, audioFeed, audioTitle, audioOwner, audioFrequencyBand, null, null, null, null, false);
                                    audioPlayed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}

        if (!audioPlayed) {
            playFeedError(STATION_UNAVAILABLE);
        }
    }

    /**
     * Runs playFeed 500 ms later through a Handler created on the calling thread, so that thread
     * must have a Looper. A null result posts nothing.
     */
    @Override
    public void onFeedResult(final String result) {
        try { General.Log.v(); } catch (Exception ex) {}

        if (result != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try { General.Log.v(); } catch (Exception ex) {}
                    playFeed(result);
                }
            }, 500);
        }
    }

    @Override
    public void onFeedException(Exception ex) {
        try { General.Log.v(); } catch (Exception ex2) {}
        playFeedError(STATION_UNAVAILABLE);
    }

    // Clip Stream Management

    protected void getClipStream(String feedCode) {
        try { General.Log.v(); } catch (Exception ex) {}
        try {
            ClipStreamModelAdapter adapter = new ClipStreamModelAdapter(this);
            adapter.get(resolveMAMSAppContentHost(LocalModel.getContext(), getResources().getString(R.string.mobileStreamQuery)), feedCode, "", String.valueOf(true), String.valueOf(false));
        }
        catch(Exception ex) {}
    }

    /**
     * True only when clip-type-text equals "song" exactly. Any exception gives false.
     */
    private static boolean isSongType(JSONObject clipJSON) {
        try { General.Log.v(); } catch (Exception ex) {}
        boolean isSongType = false;
        try {
            isSongType = General.getText(clipJSON, CLIP_TYPE_TEXT).equals(SONG);
        }
        catch (Exception ex) {}
        return isSongType;
    }

    /**
     * Picks a clip in this order: the last now-playing song clip, then the last
     * default-now-playing clip that is not marked now playing, then the first other now-playing
     * clip. Title "Song A" with radio station "Station B" becomes "Song A | Station B" (portal
     * apps only), and the subtitle gets " - album" appended. With no clip chosen, the plain
     * station metadata is republished. A parse failure changes nothing.
     */
    private void refreshMediaMetadata(String clips) {
        try { General.Log.v(); } catch (Exception ex) {}
        try {
            if (clips != null) {
                JSONArray clipsArray = (new JSONObject(clips)).getJSONArray(CLIPS);

                JSONObject detaultNowPlayingJSON = null;
                JSONObject nowPlayingJSON = null;
                JSONObject songNowPlayingJSON = null;

                // get proper clip to show

                for (int i = 0; i < clipsArray.length(); i++) {
                    JSONObject clipJSON = clipsArray.getJSONObject(i);
                    if (clipJSON != null) {
                        // Boolean.valueOf treats only "true" in any case as true, and a missing
                        // flag defaults to "false".
                        boolean currentNowPlaying = Boolean.valueOf(General.getText(clipJSON, NOW_PLAYING, String.valueOf(false)));
                        boolean currentDetaultNowPlaying = Boolean.valueOf(General.getText(clipJSON, DEFAULT_NOW_PLAYING, String.valueOf(false)));
                        if (currentNowPlaying) {
                            if (isSongType(clipJSON)) {
                                songNowPlayingJSON = clipJSON;
                            }
                            else if (nowPlayingJSON == null) {
                                nowPlayingJSON = clipJSON;
                            }
                        }
                        else if (currentDetaultNowPlaying) {
                            detaultNowPlayingJSON = clipJSON;
                        }
                    }
                }

                if (songNowPlayingJSON == null) {
                    if (detaultNowPlayingJSON != null) {
                        songNowPlayingJSON = detaultNowPlayingJSON;
                    }
                    else if (nowPlayingJSON != null) {
                        songNowPlayingJSON = nowPlayingJSON;
                    }
                }

                if (songNowPlayingJSON != null) {
                    String title = General.getText(songNowPlayingJSON, CLIP_TITLE);

                    String songTitleRadioStation;
                    if (LocalModel.getIsPortalApp()) {
                        songTitleRadioStation = General.getText(songNowPlayingJSON, RADIO_STATION);
                    } else {
                        songTitleRadioStation = "";
                    }

                    title = String.format("%s%s", title, (songTitleRadioStation.isEmpty()) ? "" : String.format(" | %s", songTitleRadioStation));

                    String subTitle = General.getText(songNowPlayingJSON, CLIP_SUBTITLE);

                    String songSubtitleAlbumName = General.getText(songNowPlayingJSON, DETAIL_ALBUM_NAME);
                    subTitle = String.format("%s%s", subTitle, (songSubtitleAlbumName.isEmpty()) ? "" : String.format(" - %s", songSubtitleAlbumName));

                    MediaMetadata currentStationMetadata = new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, mMediaMetadataCurrentStation.getDescription().getMediaId())
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title)
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subTitle)
                            .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, General.getText(songNowPlayingJSON, DETAIL_IMAGE_URL))
                            .build();

                    mMediaSession.setMetadata(currentStationMetadata);
                }
                else {
                    mMediaSession.setMetadata(mMediaMetadataCurrentStation);
                }
            }
        }
        catch (Exception ex) {}
    }

    @Override
    public void onClipStreamResult(String feedCode, String clips, boolean cached) {
        try { General.Log.v(); } catch (Exception ex) {}
        if (hasAudioFocus() && !TextUtils.isEmpty(mStreamingStationCode) && feedCode != null && feedCode.equals(mStreamingStationCode)) {
            refreshMediaMetadata(clips);
            poll(mStreamingStationCode);
        }
    }

    @Override
    public void onClipStreamException(Exception ex) {
        try { General.Log.v(); } catch (Exception ex2) {}
        return;
    }

    @Override
    protected void onFeedExpired(String[] feedCodes) {
        try { General.Log.v(); } catch (Exception ex) {}
        if (!TextUtils.isEmpty(mStreamingStationCode) && feedCodes != null && feedCodes.length > 0 && feedCodes[0].equals(mStreamingStationCode)) {
            getClipStream(mStreamingStationCode);
        }
    }

    // Audio Focus Management

    public boolean requestAudioFocus(int durationHint) {
        try { General.Log.v(); } catch (Exception ex) {}
        boolean result = (((AudioManager)this.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        if (result) {
            try { General.Log.d("Request for Audio Focus: GRANTED"); } catch (Exception ex) {}
        }
        else {
            try { General.Log.w("Request for Audio Focus: DENIED"); } catch (Exception ex) {}
        }
        // Cleared whether focus was granted or denied, so a transient loss recorded earlier no
        // longer triggers a replay on a later gain.
        mAudioFocusLossTransient = false;
        return result;
    }

    /**
     * Reports only whether a transient loss is pending; a permanent loss still returns true.
     */
    protected boolean hasAudioFocus() {
        try { General.Log.v(); } catch (Exception ex) {}
        return !mAudioFocusLossTransient;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        try { General.Log.v(String.valueOf(focusChange)); } catch (Exception ex) {}
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // gained focus: resume playback after a transient loss
            try { General.Log.i("Audio Focus Gained"); } catch (Exception ex) {}
            if (mAudioFocusLossTransient) {
                // Cleared before play() runs.
                mAudioFocusLossTransient = !mAudioFocusLossTransient;
                play();
            }
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

            try { General.Log.i("Audio Focus Lost"); } catch (Exception ex) {}

            // lost focus: stop the player
            boolean streaming = isStreaming();
            if (streaming) {
                stopAudioPlayers(true);
                setPlaybackStateStopped(true, false);
            }

            // Only the two transient losses of a playing station set the flag, so a later
            // AUDIOFOCUS_GAIN replays the station; a permanent loss, or a loss while stopped,
            // leaves it false and playback stays stopped until the user starts it again.
            mAudioFocusLossTransient = streaming && (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                    focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        }
    }
}
