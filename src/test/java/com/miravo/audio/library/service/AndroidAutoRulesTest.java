/*
 * Checks, one rule at a time, how the Android Auto side turns the stored app config and station
 * JSON into menu items, session metadata and playback states. Each test first stores the config or
 * station lists through LocalModel, then invokes a private method by name and compares item
 * titles, metadata fields or the session state. Tests that refresh metadata or play a feed call
 * startSession first, so that a current station exists. Cached results, such as the root menu, are
 * cleared between steps so that each assertion sees a fresh build.
 */
package com.miravo.audio.library.service;

import static android.media.MediaMetadata.*;
import static android.media.session.PlaybackState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser.MediaItem;

import com.miravo.library.LocalModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the Android Auto jobs rest on, through AutomotiveService's own members. */
public class AndroidAutoRulesTest extends AutoHarness {

    /**
     * The subtitle the session shows when a feed cannot be played; each failure case below
     * compares against it.
     */
    private static final String UNAVAILABLE = "Station Not Currently Available.";

    /**
     * A minimal feed entry; market may be a JSONObject with city and state, or a plain string, and
     * both forms are exercised.
     */
    private static JSONObject station(String code, String name, String format, Object market) throws Exception {
        return new JSONObject().put("feed_code", code).put("name", name).put("format", format).put("market", market);
    }

    /**
     * putOpt leaves the "market" key out entirely when market is null, which is how the null case
     * in marketText is reached.
     */
    private String market(Object market) throws Exception {
        return call("getMarket", JSONObject.class, new JSONObject().putOpt("market", market));
    }

    /** A session, with KJAZ as the current station. */
    private void startSession() {
        service.onAndroidAutoStarted();
        // The current station is written straight into the field, so no stream or network is
        // needed; the refresh tests then expect KJAZ as the media id.
        ReflectionHelpers.setField(service, "mMediaMetadataCurrentStation", new MediaMetadata.Builder()
                .putString(METADATA_KEY_MEDIA_ID, "KJAZ").putString(METADATA_KEY_DISPLAY_TITLE, "Jazz 101.5").build());
    }

    @Test
    public void marketText() throws Exception {
        // City and state are joined with ", ".
        assertEquals("Austin, TX", market(new JSONObject().put("city", "Austin").put("state", "TX")));
        assertEquals("Austin", market(new JSONObject().put("city", "Austin")));
        // A state without a city yields empty text, not "TX".
        assertEquals("", market(new JSONObject().put("state", "TX")));
        // A plain string market is trimmed.
        assertEquals("Boston", market(" Boston "));
        // Only a trailing comma goes.
        assertEquals("Springfield, IL", market("Springfield, IL,"));
        // A missing market gives "", never null.
        assertEquals("", market(null));
    }

    @Test
    public void genreMenuAndGenreIds() throws Exception {
        // Two feeds share the name "Rock B" within the same genre, and the market comes once as an
        // object and once as a string.
        LocalModel.setMAMSApplication(new JSONObject().put("findable_feeds", new JSONArray()
                .put(station("B1", "Rock B", "Classic Rock", new JSONObject().put("city", "Austin")))
                .put(station("J1", "Jazz J", "Jazz", "Reno"))
                .put(station("A1", "Rock A", "Classic Rock", "Boston"))
                .put(station("B2", "Rock B", "Classic Rock", "Denver"))).toString());
        // Three feeds are "Classic Rock", yet the genre appears only once, and the genres are
        // sorted.
        List<MediaItem> genres = call("loadMediaMetadataGenreMenu");
        assertEquals(Arrays.asList("Classic Rock", "Jazz"), titles(genres));
        // The genre item's id is the prefix plus the genre name, and it is this id that
        // loadMediaMetadataGenreStations takes.
        assertEquals("MEDIA_GENRE_MENU:Classic Rock", genres.get(0).getMediaId());

        // Sorted by name, the first feed of a name only, the market as subtitle.
        List<MediaItem> rock = call("loadMediaMetadataGenreStations", String.class, "MEDIA_GENRE_MENU:Classic Rock");
        assertEquals(Arrays.asList("Rock A", "Rock B"), titles(rock));
        // B1 rather than B2, since only the first feed with the name "Rock B" is kept; it sits at
        // index 1 because "Rock A" sorts first.
        assertEquals("B1", rock.get(1).getMediaId());
        // The object market {"city":"Austin"} becomes "Austin", as in marketText.
        assertEquals("Austin", rock.get(1).getDescription().getSubtitle());
        // An unknown genre gives an empty list, not a failure.
        assertEquals(Collections.emptyList(), titles(call("loadMediaMetadataGenreStations", String.class, "MEDIA_GENRE_MENU:Polka")));
    }

    @Test
    public void rootMenuEntries() throws Exception {
        service.onAndroidAutoStarted();
        JSONArray feeds = new JSONArray().put(station("KX", "KX", "Rock", "Austin").put("category", "near me"));
        LocalModel.setMAMSApplication(new JSONObject().put("portal_app", true).put("search_enabled", false).put("findable_feeds", feeds).toString());
        // With search disabled and the category in lower case, no entry is built.
        assertEquals(Collections.emptyList(), titles(call("loadMediaMetadataRootMenu")));

        // The category test is case sensitive; search on brings All Stations.
        ReflectionHelpers.setField(service, "mMediaMetadataRootMenu", null);
        // Storing the feed as a favorite brings "Favorites"; with search_enabled left out, "All
        // Stations" appears.
        LocalModel.setFavoriteStations(feeds.toString());
        LocalModel.setMAMSApplication(new JSONObject().put("portal_app", true).put("findable_feeds", feeds).toString());
        assertEquals(Arrays.asList("Favorites", "All Stations"), titles(call("loadMediaMetadataRootMenu")));

        ReflectionHelpers.setField(service, "mMediaMetadataRootMenu", null);
        // The upper-case category brings "Near Me", placed between Favorites and All Stations,
        // where "near me" did not.
        feeds.getJSONObject(0).put("category", "NEAR ME TOO");
        LocalModel.setMAMSApplication(new JSONObject().put("portal_app", true).put("findable_feeds", feeds).toString());
        assertEquals(Arrays.asList("Favorites", "Near Me", "All Stations"), titles(call("loadMediaMetadataRootMenu")));
    }

    /**
     * The now_playing flags are given as the strings "true" and "false".
     */
    private static JSONObject clip(String type, String title, boolean nowPlaying, boolean defaultNowPlaying) throws Exception {
        return new JSONObject().put("clip-type-text", type).put("clip-title", title).put("clip-subtitle", "Artist")
                .put("radio-station", "Jazz 101.5").put("now_playing", String.valueOf(nowPlaying)).put("default_now_playing", String.valueOf(defaultNowPlaying));
    }

    /**
     * Sends the clips as a "chits" array and returns the display title the refresh produced.
     */
    private String refresh(JSONObject... clips) throws Exception {
        call("refreshMediaMetadata", String.class, new JSONObject().put("chits", new JSONArray(Arrays.asList(clips))).toString());
        return meta(METADATA_KEY_DISPLAY_TITLE);
    }

    @Test
    public void choiceOfTheNowPlayingClip() throws Exception {
        // With portal_app true, the title carries the station, as in "Last | Jazz 101.5".
        LocalModel.setMAMSApplication("{\"portal_app\":true}");
        startSession();
        JSONObject news = clip("talk", "News", true, false);
        JSONObject promo = clip("promo", "Promo", false, true);
        // The last now-playing song wins, then the default clip, then the first other now-playing clip.
        assertEquals("Last | Jazz 101.5", refresh(news, clip("song", "First", true, false), clip("song", "Last", true, false), promo));
        // With no now-playing song, the default clip wins over the talk clip.
        assertEquals("Promo | Jazz 101.5", refresh(news, promo));
        // With neither a song nor a default clip, the first now-playing clip, "News", wins over
        // "Later".
        assertEquals("News | Jazz 101.5", refresh(news, clip("talk", "Later", true, false)));
        // With no now-playing clip at all, the title is the station alone.
        assertEquals("Jazz 101.5", refresh(clip("song", "Old", false, false)));
        assertEquals("KJAZ", meta(METADATA_KEY_MEDIA_ID));

        // The station is named in the portal app only; the album follows the artist.
        LocalModel.setMAMSApplication("{\"portal_app\":false}");
        // With portal_app false, the title is the clip title alone.
        assertEquals("Song", refresh(clip("song", "Song", true, false).put("song-detail-album-name", "Album")));
        // The subtitle is the clip subtitle, then the album, joined with " - ".
        assertEquals("Artist - Album", meta(METADATA_KEY_DISPLAY_SUBTITLE));

        // Cleared first, so a null afterwards shows that input which is not JSON publishes
        // nothing.
        SessionShadow.metadata = null;
        call("refreshMediaMetadata", String.class, "not a clip stream");
        assertNull(SessionShadow.metadata);
    }

    @Test
    public void playFeedFailuresShowTheStationUnavailable() throws Exception {
        startSession();
        // The inputs are unparsable text, an empty list, a feed without stream_url, and a feed
        // whose feed_owner is not an object.
        for (String feed : new String[] { "not json", "[]", "[{\"feed_code\":\"KJAZ\",\"name\":\"Jazz 101.5\"}]",
                "[{\"feed_code\":\"KJAZ\",\"stream_url\":\"http://x/a.mp3\",\"feed_owner\":\"not json\"}]" }) {
            SessionShadow.metadata = null;
            call("playFeed", String.class, feed);
            // The feed is the assertion message, so a failure names its input.
            assertEquals(feed, UNAVAILABLE, meta(METADATA_KEY_DISPLAY_SUBTITLE));
            assertEquals(STATE_STOPPED, state().getState());
            assertFalse(service.isStreaming());
        }

        // A parent feed without a stream, then two HD children that each have one.
        String family = new JSONArray()
                .put(new JSONObject().put("feed_code", "KX").put("name", "KX"))
                .put(new JSONObject().put("feed_code", "KX-HD1").put("parent_feed", "KX").put("stream_url", "http://x/hd1.mp3").put("feed_owner", new JSONObject().put("name", "O")))
                .put(new JSONObject().put("feed_code", "KX-HD2").put("parent_feed", "KX").put("stream_url", "http://x/hd2.mp3").put("feed_owner", new JSONObject().put("name", "O"))).toString();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With audio focus refused, even a playable family ends as unavailable.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        call("playFeed", String.class, family);
        assertEquals(UNAVAILABLE, meta(METADATA_KEY_DISPLAY_SUBTITLE));

        // With focus, the last entry with a stream is the one left playing.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        call("playFeed", String.class, family);
        // Playback starts asynchronously, so this waits for PLAYING before the stream is checked.
        waitForState(STATE_PLAYING);
        assertEquals("http://x/hd2.mp3", dataSource);
        // A failure stops the stream that was playing.
        call("playFeed", String.class, "[]");
        // Not streaming afterwards, so the earlier hd2 stream was stopped.
        assertFalse(service.isStreaming());

        // A media id that is in no loaded list.
        SessionShadow.callback.onPlayFromMediaId("NOPE", null);
        // The error carries its own message rather than the unavailable subtitle.
        assertEquals(STATE_ERROR, state().getState());
        assertEquals("No match found.", state().getErrorMessage());
    }

    @Test
    public void frequenciesStationCodesAndServerUrl() {
        // "1015" and "987" gain a decimal before their last digit; "talk 1200" and an already
        // dotted value stay as they are.
        assertEquals("101.5", WebPollingService.insertFrequencyDecimal("1015"));
        assertEquals("kxyz 98.7", WebPollingService.insertFrequencyDecimal("kxyz 987"));
        assertEquals("talk 1200", WebPollingService.insertFrequencyDecimal("talk 1200"));
        assertEquals("jazz 101.5", WebPollingService.insertFrequencyDecimal("jazz 101.5"));
        // Feed codes are comma-joined in array order; null input gives "".
        assertEquals("KX,KJ", WebPollingService.delimitidStationCodesFromSupportedStations("[{\"feed_code\":\"KX\"},{\"feed_code\":\"KJ\"}]"));
        assertEquals("", WebPollingService.delimitidStationCodesFromSupportedStations(null));

        // The path is appended to the configured server base URL.
        assertEquals(server.baseUrl() + "mams/application", WebPollingService.resolveMAMSURL(context, "mams/application"));
        LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", null);
        assertEquals("http://localhost:8080/content/stream", WebPollingService.resolveMAMSAppContentHost(context, "content/stream"));
    }
}
