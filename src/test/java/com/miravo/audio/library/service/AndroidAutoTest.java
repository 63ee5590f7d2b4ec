/*
 * Drives the player service end to end, the way Android Auto does. A MediaBrowser connects,
 * browses menu ids, then play, search, pause, stop and audio-focus changes go to the session
 * callback. The tests check the session metadata and playback state, the stored station lists and
 * preferences, and the events and requests the stub server recorded. Starting a stream, polling
 * and server events happen asynchronously, so those checks use waitFor or waitForState instead of
 * asserting at once. Tests browse ROOT and a menu before playing from a media id, since an id
 * found in no loaded list ends in an error.
 */
package com.miravo.audio.library.service;

import static android.media.MediaMetadata.*;
import static android.media.session.PlaybackState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.browse.MediaBrowser;
import android.media.browse.MediaBrowser.MediaItem;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.MediaStore;

import com.miravo.library.LocalModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** The Android Auto jobs, each driven as Android Auto drives the service. */
public class AndroidAutoTest extends AutoHarness {

    /**
     * A single recent station; after connecting, the session offers KJAZ as its media id.
     */
    private static final String RECENT_KJAZ = "[{\"feed_code\":\"KJAZ\",\"name\":\"Jazz 101.5\",\"format\":\"Jazz\"}]";

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A prefix match lets checks ignore whatever follows the named fields of an event.
     */
    private boolean hasEvent(String prefix) {
        return server.events().stream().anyMatch(e -> e.startsWith(prefix));
    }

    @Test
    public void connectCreatesSessionAndDisconnectReleasesItAndEndsTheService() throws Exception {
        LocalModel.setMAMSApplication(application());
        LocalModel.setRecentStations(RECENT_KJAZ);
        MediaBrowser browser = connect();
        assertNotNull(service.getSessionToken());
        assertEquals(service.getSessionToken(), browser.getSessionToken());
        assertEquals("KJAZ", meta(METADATA_KEY_MEDIA_ID));
        // The station is offered but not played: the state stays STOPPED.
        assertEquals(STATE_STOPPED, state().getState());
        // Exactly one location listener is registered while connected.
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners().size());

        // The disconnect broadcast releases the session, removes the location listener, and sends
        // app_unfocus before app_stop.
        carStatus("media_disconnected");
        assertTrue(SessionShadow.released);
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        // app_stop reaches the server asynchronously, so it is waited for before the order is
        // checked.
        waitFor(() -> server.events().contains("event app_stop"));
        List<String> events = server.events();
        assertTrue(events.indexOf("event app_unfocus") >= 0 && events.indexOf("event app_unfocus") < events.indexOf("event app_stop"));

        // The service stopped itself, so it ends once Android Auto unbinds; the next connection binds a new one.
        assertTrue(shadowOf(service).isStoppedBySelf());
        browser.disconnect();
        service.onDestroy();
        // A fresh service instance, as the next Android Auto binding would create.
        service = Robolectric.setupService(AudioPlayerService.class);
        // Favorites are fetched from the stub server so that playFavorite can find KXYZ.
        LocalModel.setFavoriteStations(WebPollingService.getFavoriteStationsSynchronously(context));
        playFavorite("KXYZ");
        assertTrue(service.isStreaming());
    }

    @Test
    public void rootMenuOfThePortalApp() {
        LocalModel.setRecentStations(RECENT_KJAZ);
        List<MediaItem> root = children(connect(), ROOT);
        // The portal app's root, in this order; Recent appears because a recent station is stored.
        assertEquals(Arrays.asList("Favorites", "Recent", "Near Me", "All Stations"), titles(root));
        assertTrue(root.get(0).isBrowsable());
        // The first build fetched the config, which sends the app start events.
        waitFor(() -> server.events().contains("event app_start") && server.events().contains("event app_focus"));
    }

    @Test
    public void rootMenuOfTheNonPortalAppIsItsStation() throws Exception {
        LocalModel.setMAMSApplication(application("portal_app", false));
        MediaBrowser browser = connect();
        // While the server is away the root is empty, and the next browse builds it again.
        LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", "http://127.0.0.1:1/");
        assertEquals(Arrays.asList(), titles(children(browser, ROOT)));
        LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", server.baseUrl());
        // The same browser browses again after the server returns, and the root is rebuilt.
        List<MediaItem> root = children(browser, ROOT);
        assertEquals(Arrays.asList("KXYZ 98.7"), titles(root));
        // A non-portal root is the app's single station, playable directly.
        assertTrue(root.get(0).isPlayable());
    }

    @Test
    public void allStationsListsGenresThenTheirStations() {
        MediaBrowser browser = connect();
        children(browser, ROOT);
        List<MediaItem> genres = children(browser, "MEDIA_ALL_MENU");
        // The genres come out sorted, so index 2 below is Rock.
        assertEquals(Arrays.asList("Jazz", "Pop", "Rock", "Talk"), titles(genres));
        List<MediaItem> rock = children(browser, genres.get(2).getMediaId());
        assertEquals(Arrays.asList("KXYZ 98.7"), titles(rock));
        // Here the subtitle is the market, city and state joined.
        assertEquals("Austin, TX", rock.get(0).getDescription().getSubtitle());
        assertTrue(rock.get(0).isPlayable());
    }

    @Test
    public void favoritesRecentAndNearMeLists() {
        LocalModel.setRecentStations("[{\"feed_code\":\"WPOP\",\"name\":\"Pop 104\",\"format\":\"Pop\"}]");
        MediaBrowser browser = connect();
        children(browser, ROOT);
        assertEquals(Arrays.asList("KXYZ 98.7", "Jazz 101.5"), titles(children(browser, "MEDIA_FAVORITES_MENU")));
        assertEquals(Arrays.asList("Pop 104"), titles(children(browser, "MEDIA_RECENTS_MENU")));
        List<MediaItem> near = children(browser, "MEDIA_NEAR_MENU");
        assertEquals(Arrays.asList("KXYZ 98.7"), titles(near));
        // In Near Me the subtitle is the format, not the market.
        assertEquals("Rock", near.get(0).getDescription().getSubtitle());
    }

    @Test
    public void playAStationFromAList() throws Exception {
        // The stub server's clock is held at 0, the time that the "Blue Hour" check below expects.
        server.setClock(() -> 0L);
        JSONArray recent = new JSONArray();
        for (int i = 0; i < 10; i++) {
            // Ten recent stations, with KJAZ at index 4.
            recent.put(new JSONObject().put("feed_code", i == 4 ? "KJAZ" : "R" + i).put("name", "R" + i));
        }
        LocalModel.setRecentStations(recent.toString());
        MediaBrowser browser = connect();
        children(browser, ROOT);
        // KJAZ is found in the favorites just loaded, so the start source below is a favorite,
        // even though KJAZ is also in the recents.
        children(browser, "MEDIA_FAVORITES_MENU");

        SessionShadow.callback.onPlayFromMediaId("KJAZ", null);
        // BUFFERING is set at once; PLAYING comes later.
        assertEquals(STATE_BUFFERING, state().getState());
        waitForState(STATE_PLAYING);
        assertEquals(server.baseUrl() + "streams/KJAZ.mp3", dataSource);
        assertTrue(service.isStreaming());

        JSONArray saved = new JSONArray(LocalModel.getRecentStations());
        // KJAZ moves to the front: R0 follows it, the length stays 10, and KJAZ occurs exactly
        // once.
        assertEquals(10, saved.length());
        assertEquals("KJAZ", saved.getJSONObject(0).getString("feed_code"));
        assertEquals("R0", saved.getJSONObject(1).getString("feed_code"));
        assertEquals(1, saved.toString().split("\"KJAZ\"").length - 1);

        waitFor(() -> "Blue Hour | Jazz 101.5".equals(meta(METADATA_KEY_DISPLAY_TITLE)));
        assertEquals("Ella Stone - Late Set", meta(METADATA_KEY_DISPLAY_SUBTITLE));
        // The album art URL asks the server for a 320 by 320 image.
        assertEquals(server.baseUrl() + "images/s6.png?w=320&h=320", meta(METADATA_KEY_ALBUM_ART_URI));
        waitFor(() -> hasEvent("event stream_start feed_code=KJAZ reason=START_REASON_USER"));
        assertTrue(server.events().contains("event station_feed_start feed_code=KJAZ source=START_SOURCE_FAVORITE"));
    }

    @Test
    public void aPlayRequestDuringAMenuLoadFindsTheWholeList() throws Exception {
        // A long favorites list, KJAZ last, shown; the car loads it again as the user plays from it.
        JSONArray favorites = new JSONArray();
        // 400 favorites, with KJAZ last at index 399.
        for (int i = 0; i < 400; i++) {
            favorites.put(new JSONObject().put("feed_code", i == 399 ? "KJAZ" : "F" + i).put("name", "F" + i));
        }
        LocalModel.setFavoriteStations(favorites.toString());
        MediaBrowser browser = connect();
        children(browser, ROOT);
        children(browser, "MEDIA_FAVORITES_MENU");
        // Twenty times the car resubscribes and plays at once; each play must still find KJAZ at
        // the end of the reloaded list and start buffering.
        for (int i = 0; i < 20; i++) {
            browser.subscribe("MEDIA_FAVORITES_MENU", new MediaBrowser.SubscriptionCallback() {});
            // Running the main looper lets the reload begin before the play request arrives.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            SessionShadow.callback.onPlayFromMediaId("KJAZ", null);
            assertEquals(STATE_BUFFERING, state().getState());
            browser.unsubscribe("MEDIA_FAVORITES_MENU");
        }
        waitForState(STATE_PLAYING);
        assertTrue(server.events().contains("event station_feed_start feed_code=KJAZ source=START_SOURCE_FAVORITE"));
    }

    private String search(String query, Bundle extras) {
        SessionShadow.callback.onPlayFromSearch(query, extras);
        return meta(METADATA_KEY_MEDIA_ID);
    }

    @Test
    public void voiceSearch() {
        children(connect(), ROOT);
        Bundle none = new Bundle();
        // Matches by station name, feed code, genre words, and frequency digits ("1015" finds the
        // 101.5 station).
        assertEquals("WPOP", search("pop 104", none));
        assertEquals("KXYZ", search("kxyz", none));
        assertEquals("KXYZ", search("rock music", none));
        assertEquals("KJAZ", search("1015", none));
        Bundle genre = new Bundle();
        // Genre-focused extras select by the given genre, Talk.
        genre.putString(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE);
        genre.putString(MediaStore.EXTRA_MEDIA_GENRE, "Talk");
        assertEquals("WTLK", search("talk radio", genre));
        // An empty query plays the station chosen last, WTLK, which begins buffering.
        assertEquals("WTLK", search("", none));
        assertEquals(STATE_BUFFERING, state().getState());

        search("polka", none);
        // No match sets ERROR with its message.
        assertEquals(STATE_ERROR, state().getState());
        assertEquals("No match found.", state().getErrorMessage());

        // Without a network, the station is still chosen but is shown unavailable and stopped.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("WPOP", search("pop 104", none));
        assertEquals("Station Not Currently Available.", meta(METADATA_KEY_DISPLAY_SUBTITLE));
        assertEquals(STATE_STOPPED, state().getState());
    }

    @Test
    public void pauseStopAndPlay() {
        playFavorite("KJAZ");
        SessionShadow.callback.onPause();
        // Pause behaves like stop: STOPPED and not streaming.
        assertEquals(STATE_STOPPED, state().getState());
        assertFalse(service.isStreaming());

        SessionShadow.callback.onPlay();
        waitForState(STATE_PLAYING);
        assertTrue(service.isStreaming());
        // The player mode preference follows each start and stop.
        assertEquals(AudioPlayerService.PLAYER_MODE_PLAYING, pref(AudioPlayerService.ACTION_PLAYER_MODE));

        SessionShadow.callback.onStop();
        assertEquals(STATE_STOPPED, state().getState());
        assertFalse(service.isStreaming());
        assertEquals(AudioPlayerService.PLAYER_MODE_STOPPED, pref(AudioPlayerService.ACTION_PLAYER_MODE));
        // The stop event reaches the server asynchronously, with the user as its reason.
        waitFor(() -> hasEvent("event stream_stop feed_code=KJAZ reason=STOP_REASON_USER"));
    }

    @Test
    public void audioFocusLossStopsAndTransientLossResumes() {
        playFavorite("KJAZ");
        // The listener passed with the most recent focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isStreaming());
        assertEquals(STATE_STOPPED, state().getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // After a permanent loss, regaining focus does not restart the stream.
        assertEquals(STATE_STOPPED, state().getState());

        SessionShadow.callback.onPlay();
        waitForState(STATE_PLAYING);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isStreaming());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // After a transient loss, regaining focus resumes playing.
        waitForState(STATE_PLAYING);
        assertTrue(service.isStreaming());

        // Stopped by the user, the station stays stopped when a transient loss ends.
        SessionShadow.callback.onStop();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(STATE_STOPPED, state().getState());
    }

    @Test
    public void pollingRefreshesNowPlayingWhenTheStreamExpires() {
        AtomicLong clock = new AtomicLong(0);
        server.setClock(clock::get);
        playFavorite("KJAZ");
        waitFor(() -> "Blue Hour | Jazz 101.5".equals(meta(METADATA_KEY_DISPLAY_TITLE)));
        // The first poll only fetches the token; then the song of that time ends.
        waitFor(() -> "0".equals(ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mPoller"), "mSince")));
        // The server clock is moved forward; the stub then reports the next song to the poll.
        clock.set(261000);
        waitFor(() -> "Take Five Again | Jazz 101.5".equals(meta(METADATA_KEY_DISPLAY_TITLE)));
        // The poll request carries the feed codes and the since token it kept.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("content/stream/poll?feed_codes=KJAZ&since=0&")));
    }

    @Test
    public void locationChangeStoresPositionAndRebuildsRootMenu() throws Exception {
        // Without a position no station is near.
        JSONObject app = new JSONObject(application());
        // A category of "ROCK" alone does not bring Near Me while there is no position.
        app.getJSONArray("findable_feeds").getJSONObject(0).put("category", "ROCK");
        LocalModel.setMAMSApplication(app.toString());
        MediaBrowser browser = connect();
        assertFalse(titles(children(browser, ROOT)).contains("Near Me"));

        Location austin = new Location(LocationManager.NETWORK_PROVIDER);
        austin.setLatitude(30.2672);
        austin.setLongitude(-97.7431);
        shadowOf(locationManager()).simulateLocation(austin);
        // The position is stored as strings under automatic.latitude and automatic.longitude.
        waitFor(() -> "30.2672".equals(pref("automatic.latitude")));
        assertEquals("-97.7431", pref("automatic.longitude"));
        // The app config is fetched again with the position in the query.
        waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("mams/application?latitude=30.2672&longitude=-97.7431")));
        // The root menu is rebuilt from that answer, now with Near Me.
        waitFor(() -> titles(children(browser, ROOT)).contains("Near Me"));
    }
}
