/*
 * Exercises MainActivity's feed screen against FeedHarness's stub server, covering branches and
 * error paths. These include the unreachable-server retry dialog, the drawer falling back to the
 * application menu, network loss blocking playback, feed start and stop events around screens
 * pushed over the feed, a shared clip that no longer exists, switching streams, and a song
 * thumbnail's expiry fade. Failures come from pointing the server URL preference at loopback port
 * 1, then pointing it back before the retry is pressed. Waits poll the main looper through the
 * harness, and advance moves app time for timed work such as fades.
 */
package com.miravo.clip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.ArtistListFragment;
import com.miravo.clip.library.fragment.ClipFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.WebFragment;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.LocalModel;

import org.junit.Test;

import java.util.Arrays;
import java.util.stream.Collectors;

/** The rules the feed screen's jobs rest on: their branches and error paths. */
public class FeedScreenRulesTest extends FeedHarness {

    @Test
    public void failedApplicationRequestOffersRetryThenOpensTheDefaultPortalFeed() {
        // Port 1 on the loopback address is used so the application request cannot reach the stub
        // server.
        LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", "http://127.0.0.1:1/");
        open(null);
        waitFor(() -> dialog() != null);
        assertEquals("Something went wrong: The server could not be reached.", dialogText());
        // No feed is shown while the error dialog waits.
        assertNull(feed());
        // The URL is restored before retry, so the retry reaches the stub and opens the default
        // portal feed, KXYZ.
        LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", server.baseUrl());
        answer(AlertDialog.BUTTON_POSITIVE);
        awaitFeed();
        assertEquals("KXYZ 98.7", bar(R.id.title).getText().toString());
        waitFor(() -> event("event station_feed_start feed_code=KXYZ source=START_SOURCE_FEED"));
        // One start for one feed opened.
        assertEquals(1, server.events().stream().filter(e -> e.startsWith("event station_feed_start")).count());
    }

    @Test
    public void drawerFallsBackToTheApplicationMenuAndBackClosesItFirst() {
        // KJAZ has no feed menu of its own.
        launch("KJAZ");
        // The home item opens the drawer; idle(1, 0) runs the posted work that shows it.
        choose(android.R.id.home);
        idle(1, 0);
        // Both entries come from the application menu, since KJAZ has no feed menu of its own.
        assertEquals(Arrays.asList("Jazz 101.5", "Contests"), texts(shown(R.id.main_drawer)));
        // Back with the drawer open closes the drawer and leaves the activity running.
        activity.onBackPressed();
        assertNull(shown(R.id.main_drawer));
        assertFalse(activity.isFinishing());

        choose(android.R.id.home);
        idle(1, 0);
        // Tapping the entry closes the drawer and opens a WebFragment titled with the entry's
        // text.
        tapItem(shown(R.id.main_drawer_list), "Contests");
        waitForScreen(WebFragment.class);
        assertNull(shown(R.id.main_drawer));
        assertEquals("Contests", activity.getActionBar().getTitle());
        assertFalse(menuItemShown(R.id.main_action_open_external));
    }

    @Test
    public void noStreamOrSongClipWithoutNetworkAndNoRadioOutsideTheMarket() {
        // These stored coordinates put the device outside KXYZ's market, so no radio button is
        // shown.
        LocalModel.setSharedPreference("automatic.latitude", "39.74");
        LocalModel.setSharedPreference("automatic.longitude", "-104.99");
        launch("KXYZ");
        assertNull(shown(R.id.radio));
        network(false);
        // With the network down, neither tapping stream nor the clip's play shows the busy view.
        // No intent reaches the service either, so player stays null, since the harness creates it
        // only for a started service.
        shown(R.id.stream).performClick();
        assertFalse(BusyView.isShowing());
        TextView play = row("Paper Planes").findViewById(R.id.play);
        play.performClick();
        // 500 ms of app time gives a delayed busy indicator time to appear.
        advance(500);
        assertFalse(BusyView.isShowing());
        assertEquals("Play", play.getText().toString());
        idle(2, 0);
        assertNull(player);
    }

    @Test
    public void screensOverTheFeedStopItsEventsAndMaterializedClipsAreCachedAsBookmarks() {
        // The tiled layout: the click goes to the cell two parents above the row's title.
        launch("KXYZ", "layout", "tiled");
        ((View) row("Traffic on the hour").findViewById(R.id.title).getParent().getParent()).performClick();
        waitForScreen(ClipFragment.class);
        activity.onBackPressed();
        awaitFeed();
        String start = "event station_feed_start feed_code=KXYZ source=START_SOURCE_FEED";
        // Three station events: a start on opening, a stop when the clip screen covers the feed,
        // and a start again after back.
        waitFor(() -> server.events().stream().filter(e -> e.startsWith("event station")).count() == 3);
        assertEquals(Arrays.asList(start, "event station_feed_stop feed_code=KXYZ", start),
                server.events().stream().filter(e -> e.startsWith("event station")).collect(Collectors.toList()));

        ((View) row("Traffic on the hour").findViewById(R.id.title).getParent().getParent()).performClick();
        waitForScreen(ClipFragment.class);
        assertEquals(Arrays.asList("Clips", "Traffic on the hour | Austin roads"), screenTexts());
        // The clip was opened twice but materialized once, so the second open reused the first
        // result.
        assertEquals(1, count("content/clips/materialize"));
        activity.onBackPressed();
        awaitFeed();

        shown(R.id.more_toggle).performClick();
        // 300 ms lets the opened panel show before "My bookmarks" is tapped.
        advance(300);
        ((View) withText("My bookmarks").getParent()).performClick();
        waitForScreen(ClipFragment.class);
        // The clip materialized earlier now appears under bookmarks.
        assertEquals(Arrays.asList("Bookmarks", "Traffic on the hour | Austin roads"), screenTexts());
    }

    @Test
    public void unknownSharedClipIsUnavailableAndAnArtistWithoutFeedStaysListed() {
        launch("KXYZ", "clip_share_id", "gone");
        // The share id is one the stub does not know, so the clip screen opens with the
        // unavailable dialog.
        advance(1500);
        waitForScreen(ClipFragment.class);
        waitFor(() -> dialog() != null);
        assertEquals("Clip unavailable: This clip is no longer available.", dialogText());
        assertEquals(Arrays.asList("Shared clip"), screenTexts());
        answer(AlertDialog.BUTTON_POSITIVE);
        activity.onBackPressed();

        // The artist in the now-playing area opens the artist list; tapping an artist without a
        // feed leaves the list on screen.
        awaitFeed().getView().findViewById(R.id.nowPlayingDoubleRadio).findViewById(R.id.artist).performClick();
        waitForScreen(ArtistListFragment.class);
        waitFor(() -> screenTexts().contains("Otis Crane"));
        tapItem(shown(R.id.main_list), "Otis Crane");
        idle(2, 0);
        assertTrue(screen() instanceof ArtistListFragment);
    }

    @Test
    public void switchingStreamsWhileStreamingRestartsWithTheOtherOne() {
        launch("KXYZ");
        shown(R.id.stream).performClick();
        // The HD1 stream plays first.
        waitFor(() -> player != null && player.isStreaming());
        assertTrue(dataSource.endsWith("streams/KXYZ-HD1.mp3"));
        ((Switch) shown(R.id.switch_stream)).performClick();
        idle(1, 0);
        assertFalse(player.isStreaming());
        advance(2500);
        assertTrue(BusyView.isShowing());
        waitFor(() -> player.isStreaming());
        assertTrue(dataSource.endsWith("streams/KXYZ-HD2.mp3"));
        // The choice is stored per station, under a key ending in the station code.
        assertEquals("KXYZ-HD2", pref("LocalModel.LAST_STREAMING_STATION_CODE.KXYZ"));
    }

    @Test
    public void feedsWithoutFavoriteOrListsExpireAndFailLikeTheOthers() {
        // An artist feed's song (210 s left) fades its thumbnail alone: the feed has no favorite.
        launch("ART1", "type", "ARTIST");
        View thumbnail = shown(R.id.nowPlayingArtist).findViewById(R.id.thumbnail);
        // 190 s, then up to 80 steps of 250 ms (another 20 s, reaching 210 s) until a fade is
        // attached to the thumbnail.
        advance(190_000);
        for (int i = 0; i < 80 && thumbnail.getAnimation() == null; i++) {
            advance(250);
        }
        assertEquals(5000, thumbnail.getAnimation().getDuration());
        advance(5000);
        assertTrue(thumbnail.getAnimation().hasEnded());

        // The basic layout's feed request fails when the network comes back.
        launch("WPOP");
        // Breaking the URL after the feed has loaded means only the request made on reconnect
        // fails.
        LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", "http://127.0.0.1:1/");
        network(false);
        // Disconnect then connect sends two broadcasts; the reconnect triggers the feed request
        // that fails.
        network(true);
        advance(5000);
        waitFor(() -> dialog() != null);
        assertEquals("Something went wrong: The server could not be reached.", dialogText());
        LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", server.baseUrl());
        // Counted before retry, so the wait sees a new family request.
        long families = count("mams/feeds/family");
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> count("mams/feeds/family") > families);
    }
}
