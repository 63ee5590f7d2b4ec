/*
 * Drives the feed screen end to end: each test starts MainActivity on a station feed served by the
 * stub server, waits for the wanted state, then checks the views, the requests and events the
 * server logged, the player's data source and the shared preferences. The launch, wait, lookup and
 * time helpers, and the fields server, clock, activity, player, dataSource and app, are inherited
 * from FeedHarness and shared by the tests, which set preferences or the clock before launching
 * whenever the app must read them at start. Clock time is moved with advance, and waitFor
 * conditions poll until the asynchronous loads land, so a test's asserts hold only once those
 * waits pass.
 */
package com.miravo.clip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.fmtuner.FmTuner;
import com.localytics.android.Localytics;
import com.miravo.audio.library.service.WebPollingService;
import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.FeedListGridViewAdapter;
import com.miravo.clip.library.fragment.ArtistListFragment;
import com.miravo.clip.library.fragment.ClipFragment;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.fragment.LibraryFragment;
import com.miravo.clip.library.fragment.LyricsFragment;
import com.miravo.clip.library.fragment.OnAirScheduleFragment;
import com.miravo.clip.library.fragment.WebFragment;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.LocalModel;
import com.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** The feed screen jobs, each through MainActivity and FeedFragment as the app joins them. */
public class FeedScreenTest extends FeedHarness {

    /**
     * Opaque ARGB text colours: the tests expect teal on a control in its active state (Liked,
     * Stop) and black once it is back to idle (Like, Play, FM).
     */
    private static final int TEAL = 0xFF008080, BLACK = 0xFF000000;

    /**
     * Gives the pixel width of the bitmap shown, or -1 for no drawable or a non-bitmap one, so a
     * wait can tell which image has loaded by its size alone: the station tile is 200 px, a song's
     * detail image 320 px.
     */
    private static int bitmapWidth(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
    }

    /**
     * Default layout for KXYZ: logo and now-playing images, title and subtitle in the bar,
     * featured clips, feed rows, then the drawer from the home button.
     */
    @Test
    public void classicLayoutShowsStationNowPlayingFeaturedPlaylistAndMenu() {
        launch("KXYZ");
        ImageView logo = logo();
        ImageView thumbnail = shown(R.id.thumbnail);
        // The station's tile (200 px) as the logo, the song's detail image (320 px) as now playing.
        waitFor(() -> bitmapWidth(logo) == 200 && bitmapWidth(thumbnail) == 320);
        assertEquals("KXYZ 98.7", bar(R.id.title).getText().toString());
        assertEquals("Northern Lights | The Lanterns", bar(R.id.sub_title).getText().toString());
        assertEquals("Like", text(R.id.favorite));
        assertTrue(texts().containsAll(Arrays.asList("Summer Concert Series", "The Lanterns live")));
        // The row title is also the assertion message, so a failure names the missing row.
        for (String row : new String[] {"Traffic on the hour", "Rock History ep. 12", "Slow River", "Paper Planes"}) {
            assertNotNull(row, row(row));
        }

        // The home item opens the drawer; the short idle lets it open before it is checked for
        // being shown and its texts are read.
        assertTrue(choose(android.R.id.home));
        idle(1, 0);
        assertTrue(shown(R.id.main_drawer).isShown());
        assertEquals(Arrays.asList("KXYZ 98.7", "Concert calendar"), texts(shown(R.id.main_drawer)));
    }

    /**
     * The tiled layout, opened with launch arguments as a station list would pass them: a theme
     * colour, two-column rows, the featured cover flow, and the more menu.
     */
    @Test
    public void tiledLayoutCoverFlowTwoColumnsAndMoreMenu() {
        // KXYZ in the tiled layout, as a station list opens it: two featured clips for the cover flow.
        launch("KXYZ", "layout", "tiled", "themeColor", "#E04020");
        // The "#E04020" argument comes back as 0xFFE04020, with full alpha, as the title's text
        // colour.
        assertEquals(0xFFE04020, bar(R.id.title).getCurrentTextColor());
        assertEquals("Northern Lights", text(R.id.album));
        assertEquals("The Lanterns", text(R.id.artist));
        // Two clips to a row; an ad takes a row to itself.
        waitFor(() -> row("Lakeside Music Festival") != null);
        assertTrue(texts(row("Slow River")).containsAll(Arrays.asList("Lakeside Music Festival", "Tickets on sale now", "Otis Crane", "Play")));
        assertEquals(Arrays.asList("Ad: banner-feed-1"), texts(row("Ad: banner-feed-1")));
        // "Traffic on the hour" is followed by an ad, so it is alone in its row: one impression a row shown.
        FeedListGridViewAdapter grid = (FeedListGridViewAdapter) ((HeaderViewListAdapter) playlist().getAdapter()).getWrappedAdapter();
        // Settling first lets pending impressions be logged, so the count taken next is a stable
        // baseline.
        settle();
        long traffic = server.events().stream().filter(e -> e.startsWith("impression clip_id=a1 ")).count();
        // Binding position 0 once more, outside layout, must log exactly one more impression of
        // clip a1: the baseline plus one.
        grid.getView(0, null, playlist());
        settle();
        assertEquals(traffic + 1, server.events().stream().filter(e -> e.startsWith("impression clip_id=a1 ")).count());

        // The cover flow: the first cell centred, then the next one every 10 s; a touch snaps to the centred cell.
        TextView prev = feed().getView().findViewById(R.id.scroll_right_arrow);
        TextView next = feed().getView().findViewById(R.id.scroll_left_arrow);
        waitFor(() -> next.isShown() && texts().contains("Summer Concert Series"));
        // At the start the first featured cell is centred, so only the arrow toward the next cell
        // shows.
        assertFalse(prev.isShown());
        // After 10 s the cover flow moves to the second and last of the two featured cells: the
        // back arrow shows and the forward one hides.
        advance(10_000);
        assertTrue(prev.isShown());
        assertFalse(next.isShown());
        // The impression of f2 at position 2 confirms the second cell was reached on screen.
        waitFor(() -> event("impression clip_id=f2 section=FEATURED position=2"));
        View scroll = feed().getView().findViewById(R.id.scroll);
        scroll.scrollTo(0, 0);
        // Scrolled back to 0, a lone ACTION_UP at (10, 10) makes the flow snap to the cell now
        // centred, the first, so the arrows flip back.
        scroll.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(prev.isShown());
        assertTrue(next.isShown());

        // The toggle swaps the list for the more menu; 300 ms of clock time pass before the list
        // is checked as hidden.
        shown(R.id.more_toggle).performClick();
        advance(300);
        assertFalse(playlist().isShown());
        assertTrue(texts().containsAll(Arrays.asList("Artists in this feed", "On-air schedule", "My stations", "My bookmarks", "Lyrics")));
        // Toggled again, the menu entries go and the list returns.
        shown(R.id.more_toggle).performClick();
        idle(1, 0);
        assertTrue(playlist().isShown());
        assertFalse(texts().contains("On-air schedule"));
        assertFalse(texts().contains("Lyrics"));

        // Emptied, the list is told the rows are gone (header and footer stay).
        grid.clear();
        // After clear the list still counts two items: its header and its footer.
        assertEquals(2, playlist().getCount());
    }

    /**
     * WPOP and WTLK both show the Play button and no feed list; WPOP also never requests the clip
     * stream.
     */
    @Test
    public void basicAndBasicFeaturedLayouts() {
        launch("WPOP");
        assertEquals("Pop 104", bar(R.id.title).getText().toString());
        // The 480 px width picks out WPOP's own now-playing image once it has loaded.
        waitFor(() -> bitmapWidth(shown(R.id.thumbnail)) == 480);
        assertEquals("Play", text(R.id.stream));
        assertFalse(playlist().isShown());
        assertFalse(requested("content/stream?"));

        launch("WTLK");
        assertEquals("Talk 1200", bar(R.id.title).getText().toString());
        waitFor(() -> texts().containsAll(Arrays.asList("Summer Concert Series", "Festival tickets")));
        assertEquals("Play", text(R.id.stream));
        assertFalse(playlist().isShown());
    }

    /**
     * Two more feeds of the same screen: an artist's, reached from the artist list, and a DJ's,
     * reached from the on-air schedule.
     */
    @Test
    public void artistFeedFromTheArtistListAndDjFeedFromTheOnAirSchedule() {
        launch("KXYZ");
        shown(R.id.artist).performClick();
        waitForScreen(ArtistListFragment.class);
        waitFor(() -> screenTexts().size() == 4);
        assertEquals(Arrays.asList("Artists", "The Lanterns", "Otis Crane", "June Avenue"), screenTexts());
        tapItem(screen().getView().findViewById(R.id.main_list), "The Lanterns");
        FeedFragment artist = awaitFeed();
        assertTrue(artist.isArtistFeed());
        // Choosing the artist stores ART1 as the feed's station code in the preferences.
        assertEquals("ART1", pref("LocalModel.FEED_STATION_CODE"));
        assertEquals("Artists", bar(R.id.title).getText().toString());
        assertTrue(shown(R.id.nowPlayingArtist).isShown());
        // shown returns null here: the artist feed has no stream button.
        assertNull(shown(R.id.stream));
        assertTrue(texts().contains("The Lanterns live"));
        assertNotNull(row("Lantern Song"));

        // Relaunched in the tiled layout, whose more menu holds the "On-air schedule" entry.
        launch("KXYZ", "layout", "tiled");
        shown(R.id.more_toggle).performClick();
        advance(300);
        ((View) withText("On-air schedule").getParent()).performClick();
        waitForScreen(OnAirScheduleFragment.class);
        assertEquals(Arrays.asList("On air: KXYZ 98.7", "06:00–10:00 Morning Mia", "10:00–15:00 Rock Block"), screenTexts());
        tapItem(screen().getView().findViewById(R.id.main_list), "06:00–10:00 Morning Mia");
        FeedFragment dj = awaitFeed();
        assertTrue(dj.isPersonalityFeed());
        assertEquals("Morning Mia", bar(R.id.title).getText().toString());
        assertEquals("Blue Hour | Ella Stone", bar(R.id.sub_title).getText().toString());
        assertTrue(shown(R.id.artist).isShown());
        // The DJ feed keeps the artist control but has no FM radio button.
        assertNull(shown(R.id.radio));
    }

    /**
     * The portal's "My stations" lists the favourite stations; choosing one opens its feed and
     * stores its code.
     */
    @Test
    public void myStationsOfThePortalAppListsTheFavoritesAndOpensTheirFeeds() {
        launch("KXYZ", "layout", "tiled");
        shown(R.id.more_toggle).performClick();
        advance(300);
        ((View) withText("My stations").getParent()).performClick();
        waitForScreen(LibraryFragment.class);
        waitFor(() -> screenTexts().size() == 3);
        assertEquals(Arrays.asList("My stations", "KXYZ 98.7", "Jazz 101.5"), screenTexts());
        tapItem(screen().getView().findViewById(R.id.main_list), "Jazz 101.5");
        awaitFeed();
        assertEquals("KJAZ", pref("LocalModel.FEED_STATION_CODE"));
        // The first back returns to the station list, the second finishes the activity.
        activity.onBackPressed();
        waitForScreen(LibraryFragment.class);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * A tap on a clip materializes it on the server then opens the clip screen; a web clip opens a
     * page; a link clip starts an outside activity.
     */
    @Test
    public void tapsMaterializeClipsOpenPagesAndFollowLinks() {
        launch("KXYZ");
        tapRow("Traffic on the hour");
        // The busy view shows while the materialize request is pending and is gone once the clip
        // screen is up.
        assertTrue(BusyView.isShowing());
        waitForScreen(ClipFragment.class);
        assertFalse(BusyView.isShowing());
        assertEquals(Arrays.asList("Clips", "Traffic on the hour | Austin roads"), screenTexts());
        // The request carries the clip id, an empty entourage, the feed code, the section (a space
        // encoded as +) and the 1-based position in that section.
        assertTrue(requested("content/clips/materialize?clip_id=a1&entourage_ids=&feed_code=KXYZ&custom_url=&section=GENERAL+FEED&position=1"));
        activity.onBackPressed();
        awaitFeed();

        ListView featured = feed().getView().findViewById(R.id.featured);
        tapItem(featured, "The Lanterns live");
        waitForScreen(ClipFragment.class);
        assertEquals(Arrays.asList("Clips", "The Lanterns live | Interview and session"), screenTexts());
        activity.onBackPressed();
        awaitFeed();

        tapItem(feed().getView().findViewById(R.id.featured), "Summer Concert Series");
        waitForScreen(WebFragment.class);
        assertEquals("Concerts", activity.getActionBar().getTitle());
        // The page's WebView is the first child of the web screen; its URL gets an app_key query
        // added.
        assertTrue(shadowOf((android.webkit.WebView) ((ViewGroup) screen().getView()).getChildAt(0)).getLastLoadedUrl().startsWith("https://example.com/concerts?app_key="));
        activity.onBackPressed();
        awaitFeed();

        waitFor(() -> row("Lakeside Music Festival") != null);
        // The festival row is a link: the tap starts a view intent for its URL and logs
        // follow_stunt_link with reason 6 and the clip x4, without any materialize request for it.
        tapRow("Lakeside Music Festival");
        assertEquals("https://example.com/festival", shadowOf(activity).getNextStartedActivity().getDataString());
        waitFor(() -> event("event follow_stunt_link"));
        assertTrue(server.events().stream().anyMatch(e -> e.startsWith("event follow_stunt_link") && e.contains("source=GENERAL FEED reason=6 extra1=x4")));
        assertFalse(requested("content/clips/materialize?clip_id=x4"));

        // On KJAZ the same link, as a featured clip, opens the URL and also materializes into the
        // clip screen.
        launch("KJAZ");
        waitFor(() -> withText("Festival tickets") != null);
        ((View) withText("Festival tickets").getParent().getParent()).performClick();
        assertEquals("https://example.com/festival", shadowOf(activity).getNextStartedActivity().getDataString());
        waitForScreen(ClipFragment.class);
        assertEquals(Arrays.asList("Clips", "Festival tickets | Buy now"), screenTexts());
    }

    /**
     * The now-playing thumbnail materializes the song with its entourage; a long press opens its
     * lyrics.
     */
    @Test
    public void nowPlayingThumbnailMaterializesWithEntourageAndLongPressOpensLyrics() {
        launch("KXYZ");
        // The promo star marks that the song carries an entourage clip.
        assertTrue(shown(R.id.promo_star).isShown());
        shown(R.id.thumbnail).performClick();
        assertTrue(BusyView.isShowing());
        waitForScreen(ClipFragment.class);
        assertEquals(Arrays.asList("Clips", "Northern Lights | The Lanterns", "Win concert tickets | Call now"), screenTexts());
        // entourage_ids=kx-promo travels with the song s1, so the clip screen lists the promo
        // after the song.
        assertTrue(requested("content/clips/materialize?clip_id=s1&entourage_ids=kx-promo&feed_code=KXYZ&custom_url=&section=NOW+PLAYING&position=1"));

        launch("KJAZ");
        shown(R.id.thumbnail).performLongClick();
        waitForScreen(LyricsFragment.class);
        assertEquals(Arrays.asList("Blue Hour", "Ella Stone"), screenTexts());
    }

    /**
     * Each tap on the favourite toggles it, sends the thumb state for the now-playing clip s1 to
     * the server, and turns its text and colour.
     */
    @Test
    public void thumbsUpAndDownReachTheServerAndTurnTheFavorite() {
        launch("KXYZ");
        TextView like = shown(R.id.favorite);
        like.performClick();
        waitFor(() -> "Liked".equals(like.getText().toString()));
        assertEquals(TEAL, like.getCurrentTextColor());
        assertTrue(server.events().contains("thumbs clip_id=s1 feed_code=KXYZ thumb_state=thumbs_up"));
        // Localytics here is the test double whose tagged events the test reads back.
        assertTrue(Localytics.getTaggedEvents().contains("Rate The Music"));
        like.performClick();
        waitFor(() -> "Like".equals(like.getText().toString()));
        assertEquals(BLACK, like.getCurrentTextColor());
        assertTrue(server.events().contains("thumbs clip_id=s1 feed_code=KXYZ thumb_state=thumbs_down"));
    }

    /**
     * The stream button plays the station's stream and stops it, turning its text, its colour and
     * the audio play bar.
     */
    @Test
    public void streamButtonStartsAndStopsTheStationStream() {
        launch("KXYZ");
        TextView stream = shown(R.id.stream);
        assertEquals("Play", stream.getText().toString());
        stream.performClick();
        assertTrue(BusyView.isShowing());
        waitFor(() -> player != null && player.isStreaming() && "Stop".equals(stream.getText().toString()));
        // The data source handed to the player is the station's HD1 stream under the stub server's
        // base URL.
        assertEquals(server.baseUrl() + "streams/KXYZ-HD1.mp3", dataSource);
        assertEquals(TEAL, stream.getCurrentTextColor());
        assertFalse(BusyView.isShowing());
        assertTrue(activity.isAudioPlayBarVisible());

        stream.performClick();
        waitFor(() -> "Play".equals(stream.getText().toString()));
        assertFalse(player.isStreaming());
        assertEquals(BLACK, stream.getCurrentTextColor());
        assertFalse(activity.isAudioPlayBarVisible());
    }

    /**
     * With auto_start the stream starts by itself once; after a stop the feed is fetched again
     * without restarting it.
     */
    @Test
    public void autoStartStartsTheStreamOnce() {
        launch("KJAZ", "auto_start", "true");
        waitFor(() -> player != null && player.isStreaming());
        assertEquals(server.baseUrl() + "streams/KJAZ.mp3", dataSource);
        TextView stream = shown(R.id.stream);
        waitFor(() -> "Stop".equals(stream.getText().toString()));
        stream.performClick();
        waitFor(() -> !player.isStreaming());
        // The clip stream request count before the stop is the baseline that the refresh must
        // pass.
        long streams = count("content/stream?");
        // Stopping changed the streaming station: the feed is asked again, and does not start again.
        waitFor(() -> count("content/stream?") > streams);
        // More idling shows that no later start happens.
        idle(20, 10);
        assertFalse(player.isStreaming());
    }

    /**
     * The switch flips between the station's two streams, the choice picks the stream played, and
     * it is kept for the next launch.
     */
    @Test
    public void streamSwitchPicksAndRemembersTheStream() {
        launch("KXYZ");
        Switch choice = shown(R.id.switch_stream);
        assertEquals("KXYZ Main", text(R.id.switch_text));
        choice.performClick();
        idle(1, 0);
        assertEquals("KXYZ Deep Cuts", text(R.id.switch_text));
        shown(R.id.stream).performClick();
        waitFor(() -> player != null && player.isStreaming());
        // The second choice, Deep Cuts, plays the HD2 stream instead of HD1.
        assertEquals(server.baseUrl() + "streams/KXYZ-HD2.mp3", dataSource);

        // A fresh launch of KXYZ finds the switch still checked on Deep Cuts.
        launch("KXYZ");
        assertTrue(((Switch) shown(R.id.switch_stream)).isChecked());
        assertEquals("KXYZ Deep Cuts", text(R.id.switch_text));
    }

    /**
     * Without a wired headset the FM button only warns; with one it powers the tuner on the
     * station's frequency, offers the output switch, and a second tap powers off.
     */
    @Test
    public void radioButtonTunesWithAHeadsetWarnsWithoutAndPowersOff() {
        // A device position is set in the preferences before the launch reads them.
        LocalModel.setSharedPreference("automatic.latitude", "30.27");
        LocalModel.setSharedPreference("automatic.longitude", "-97.74");
        launch("KXYZ");
        TextView fm = shown(R.id.radio);
        assertEquals("FM", fm.getText().toString());
        fm.performClick();
        assertEquals("Antenna required: Plug in wired headphones: the FM radio uses them as its antenna.", dialogText());
        // The warning leaves the tuner off.
        assertFalse(FmTuner.getInstance(app).isPoweredOn());
        dialog().dismiss();

        headset(true);
        fm.performClick();
        assertTrue(FmTuner.getInstance(app).isPoweredOn());
        // KXYZ 98.7 tunes to 98.7 MHz, that is 98 700 000 Hz, within 100 Hz.
        assertEquals(98_700_000, FmTuner.getInstance(app).getFrequency(), 100);
        idle(1, 0);
        assertEquals("Stop", fm.getText().toString());
        assertEquals(TEAL, fm.getCurrentTextColor());
        assertTrue(menuItemShown(R.id.main_action_radio_headphones));
        assertFalse(menuItemShown(R.id.main_action_radio_speaker));
        // Choosing the headphones item moves the sound to the speaker; the menu then offers the
        // way back.
        choose(R.id.main_action_radio_headphones);
        assertTrue(FmTuner.getInstance(app).isSpeakerOutput());
        assertTrue(menuItemShown(R.id.main_action_radio_speaker));
        assertFalse(menuItemShown(R.id.main_action_radio_headphones));

        fm.performClick();
        idle(1, 0);
        assertFalse(FmTuner.getInstance(app).isPoweredOn());
        assertEquals("FM", fm.getText().toString());
        assertEquals(BLACK, fm.getCurrentTextColor());
    }

    /**
     * A song row's play button plays its clip, shows progress in the row, and a clip played to the
     * end is followed by the song above it and then the station stream.
     */
    @Test
    public void songClipPlaysFromItsRowThenTheSongAboveThenTheStream() {
        launch("KXYZ");
        row("Paper Planes").findViewById(R.id.play).performClick();
        assertTrue(BusyView.isShowing());
        // Half a second of clock time lets the clip's playback begin before the wait on the
        // player.
        advance(500);
        waitFor(() -> player != null && player.isStreaming());
        assertEquals(server.baseUrl() + "audio/s2.mp3", dataSource);
        assertFalse(BusyView.isShowing());
        // The rows below it on screen: the cut-off last row gets no progress.
        scroll(playlist().getCount() - 1);
        // Five seconds of playback show as 0:05 in the row.
        advance(5000);
        View playing = row("Paper Planes");
        assertEquals("Stop", ((TextView) playing.findViewById(R.id.play)).getText().toString());
        assertTrue(playing.findViewById(R.id.audio_progress).isShown());
        assertEquals("0:05", ((TextView) playing.findViewById(R.id.elapsed)).getText().toString());

        // Stopping from the row stops the player and resets the row's button to Play.
        playing.findViewById(R.id.play).performClick();
        idle(1, 0);
        assertFalse(player.isStreaming());
        assertEquals("Play", ((TextView) row("Paper Planes").findViewById(R.id.play)).getText().toString());

        row("Paper Planes").findViewById(R.id.play).performClick();
        advance(500);
        waitFor(() -> player.isStreaming());
        // After 500 ms to start and a 30 s clip, playback moves on to s3, the row above Paper
        // Planes; another 30 s later the KXYZ HD1 stream plays again.
        advance(30_000);
        advance(500);
        waitFor(() -> player.isStreaming() && dataSource.endsWith("audio/s3.mp3"));
        advance(30_000);
        waitFor(() -> player.isStreaming() && dataSource.endsWith("streams/KXYZ-HD1.mp3"));
    }

    /**
     * While audio plays, scrolling the list hides the audio bar and the now-playing section and
     * slides the featured section up; the bar comes back by itself and scrolling to the top
     * restores the rest.
     */
    @Test
    public void scrollingHidesAndRestoresTheAudioBarAndMovesTheSections() {
        launch("KXYZ");
        row("Traffic on the hour").findViewById(R.id.play).performClick();
        advance(500);
        waitFor(() -> activity.isAudioPlayBarVisible());
        View nowPlaying = shown(R.id.nowPlayingDoubleRadio);
        View featured = feed().getView().findViewById(R.id.featured_layout);
        // At row 4 the featured section sits 360 px above its place.
        scroll(4);
        assertFalse(activity.isAudioPlayBarVisible());
        assertFalse(nowPlaying.isShown());
        assertEquals(-360, featured.getTranslationY(), 0);
        // 2.5 s later the bar shows again although the list is still scrolled.
        advance(2500);
        assertTrue(activity.isAudioPlayBarVisible());
        scroll(0);
        assertTrue(nowPlaying.isShown());
        // The slide back is checked within 10 px.
        assertEquals(0, featured.getTranslationY(), 10);
    }

    /**
     * The native, banner and Google ads get their own rows, an external ADSERVER request merges
     * other clips in, and each ad's click logs a follow_stunt_link event.
     */
    @Test
    public void adRowsAppearTheirClicksFollowTheLinkAndOtherProvidersAreMerged() {
        launch("KXYZ");
        assertNotNull(row("Ad native-feed-1"));
        assertNotNull(row("Ad: banner-feed-1"));
        assertNotNull(row("Ad: /6499/feed-rect"));
        waitFor(() -> row("Lakeside Music Festival") != null);
        assertTrue(requested("content/clips/external?provider=ADSERVER"));

        row("Ad native-feed-1").performClick();
        withText("Ad: banner-feed-1").performClick();
        withText("Ad: /6499/feed-rect").performClick();
        // The three clicks must yield three events; each ad's event names its own reason and clip:
        // native 2 with x1 and its JSON details, banner 4 with x2, Google 5 with x3.
        waitFor(() -> server.events().stream().filter(e -> e.startsWith("event follow_stunt_link feed_code=KXYZ source=GENERAL FEED")).count() == 3);
        assertTrue(event("event follow_stunt_link feed_code=KXYZ source=GENERAL FEED reason=2 extra1=x1 extra2={\"title\":\"Ad native-feed-1\""));
        assertTrue(event("event follow_stunt_link feed_code=KXYZ source=GENERAL FEED reason=4 extra1=x2"));
        assertTrue(event("event follow_stunt_link feed_code=KXYZ source=GENERAL FEED reason=5 extra1=x3"));
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp-xhdpi")
    public void aFailedAdIsReplacedByAnotherExternalClip() {
        // A small tiled screen: only the first row shows, so the ads below it are not asked for yet.
        network(false);
        launch("KXYZ", "layout", "tiled");
        // The dynamic clips preference appearing means the external clips were merged.
        waitFor(() -> pref("LibraryActivity.DYNAMIC_CLIPS") != null);
        idle(2, 0);
        // Scrolled to the native ad's row, whose request fails; the Google ad takes its place, and loads.
        ListView list = playlist();
        // The list is measured and laid out by hand after setSelection so row 2 is bound and its
        // ad requested.
        list.setSelection(2);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Main-looper tasks run one at a time, at most 500, until the clip list JSON no longer
        // holds the native ad x1.
        for (int i = 0; i < 500 && ((String) ReflectionHelpers.getField(feed(), "mClipList")).contains("\"x1\""); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The network returns so the replacement can load.
        network(true);
        idle(2, 0);
        // The first visible row is now the Google ad x3, which is then shown and counted, and x1
        // never is.
        assertEquals(Arrays.asList("Ad: /6499/feed-rect"), texts(list.getChildAt(0)));
        assertFalse(texts().contains("Ad native-feed-1"));
        waitFor(() -> event("impression clip_id=x3 section=GENERAL FEED"));
        assertFalse(event("impression clip_id=x1"));
    }

    /**
     * One impression each for the now-playing song, both featured clips and the first two feed
     * rows, each with its section and 1-based position.
     */
    @Test
    public void impressionsOfNowPlayingFeaturedAndFeedRowsCallTheirUrls() {
        launch("KXYZ");
        waitFor(() -> server.events().containsAll(Arrays.asList("impression clip_id=s1 section=NOW PLAYING position=1",
                "impression clip_id=f1 section=FEATURED position=1", "impression clip_id=f2 section=FEATURED position=2",
                "impression clip_id=a1 section=GENERAL FEED position=1", "impression clip_id=x1 section=GENERAL FEED position=2")));
    }

    /**
     * A sponsored splash: not shown the first time, shown on later opens for the given seconds
     * plus 750 ms before the feed is fetched, then faded out.
     */
    @Test
    public void sponsoredSplashIsSuppressedOnTheFirstVisitThenShownAndFaded() throws Exception {
        // The application with sponsored pages: the stub server's data with that one setting changed.
        Path data = Files.createTempDirectory("stub-data");
        // Each of the three data files is copied into a temporary folder with the sponsored pages
        // flag turned on, to be deleted when the JVM exits.
        for (String name : new String[] {"application.json", "stations.json", "clips.json"}) {
            String text = Files.readString(Path.of(System.getProperty("stub.data", "stubs/server/data"), name));
            Files.writeString(data.resolve(name), text.replace("\"sponsored_pages_enabled\": false", "\"sponsored_pages_enabled\": true"));
            data.resolve(name).toFile().deleteOnExit();
        }
        data.toFile().deleteOnExit();
        server.stop();
        // The stub.data property points the new server at the copied data only while it starts and
        // is then set back.
        String original = System.setProperty("stub.data", data.toString());
        try {
            server = StubServer.start();
        } finally {
            System.setProperty("stub.data", original);
        }
        // The new server is given the test clock, and the app its base URL, as the first server
        // had.
        server.setClock(clock::get);
        LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", server.baseUrl());
        String splash = server.baseUrl() + "images/sponsor.png?w=720&h=1280";

        launch("KXYZ", "sponsoredURL", splash, "sponsoredTime", "2");
        // On the first launch the splash image is never set.
        assertNull(((ImageView) feed().getView().findViewById(R.id.sponsor_splash)).getDrawable());

        open("KXYZ", "sponsoredURL", splash, "sponsoredTime", "2");
        waitFor(() -> feed() != null && feed().getView() != null);
        ImageView view = feed().getView().findViewById(R.id.sponsor_splash);
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        // Shown for 2 s + 750 ms (the last 100 ms of waiting included) before the feed is asked for, then faded out.
        long families = count("mams/feeds/family");
        // With sponsoredTime 2, 2600 ms is short of 2750 ms and no feed is fetched; 200 ms more
        // reaches 2800 ms, past it, and one fetch follows.
        advance(2600);
        assertEquals(families, count("mams/feeds/family"));
        advance(200);
        awaitFeed();
        assertEquals(families + 1, count("mams/feeds/family"));
        // 300 ms more ends the fade and the splash drawable is gone.
        advance(300);
        assertFalse(view.getDrawable() instanceof BitmapDrawable);

        // Without a time the splash shows for 1750 ms.
        open("KXYZ", "sponsoredURL", splash);
        waitFor(() -> feed() != null && feed().getView() != null && feed().getView().<ImageView>findViewById(R.id.sponsor_splash).getDrawable() instanceof BitmapDrawable);
        families = count("mams/feeds/family");
        // The default of 1750 ms: 1600 ms brings no fetch, 1800 ms brings one.
        advance(1600);
        assertEquals(families, count("mams/feeds/family"));
        advance(200);
        awaitFeed();
        assertEquals(families + 1, count("mams/feeds/family"));
    }

    /**
     * Network loss stops the stream and a return refreshes the feed after 5 s; preference and
     * tuner changes made outside the screen reach its requests, drawer and buttons.
     */
    @Test
    public void networkAndPreferenceChangesReachTheScreen() throws Exception {
        LocalModel.setSharedPreference("automatic.latitude", "30.27");
        LocalModel.setSharedPreference("automatic.longitude", "-97.74");
        launch("KXYZ");
        TextView stream = shown(R.id.stream);
        stream.performClick();
        // The wait holds until the stream plays and the clip stream has been requested twice.
        waitFor(() -> "Stop".equals(stream.getText().toString()) && count("content/stream?") == 2);
        // Losing the network resets the stream button at once.
        network(false);
        assertEquals("Play", stream.getText().toString());
        assertEquals(BLACK, stream.getCurrentTextColor());
        long families = count("mams/feeds/family");
        network(true);
        // 4900 ms after the network returns no feed request is made; at 5000 ms one is.
        advance(4900);
        assertEquals(families, count("mams/feeds/family"));
        advance(100);
        waitFor(() -> count("mams/feeds/family") == families + 1);

        // The streaming station, the favorites and the radio station, changed elsewhere (Android Auto, the tuner).
        LocalModel.setSharedPreference("LibraryActivity.CURRENT_STREAMING_STATION_CODE", "KXYZ-HD2");
        // A new streaming station code is added to the family request as KXYZ,KXYZ-HD2, the comma
        // encoded as %2C.
        waitFor(() -> requested("mams/feeds/family?feed_codes=KXYZ%2CKXYZ-HD2"));
        // The application JSON is read, has the Nielsen flag turned on and is stored back; the
        // drawer then offers the Nielsen opt-out.
        LocalModel.setMAMSApplication(new JSONObject(WebPollingService.getMAMSApplicationSynchronously(app)).put("nielsen_ratings_enabled", true).toString());
        LocalModel.setSharedPreference("LibraryActivity.FAVORITE_STATIONS", "[]");
        choose(android.R.id.home);
        idle(1, 0);
        assertTrue(texts(shown(R.id.main_drawer)).contains("Nielsen opt-out"));
        // A tuner powered on elsewhere with this station as the radio station turns the FM button
        // to Stop and shows the output item.
        FmTuner.getInstance(app).powerOn(98_700_000);
        LocalModel.setSharedPreference("LibraryActivity.RADIO_STATION_CODE", "KXYZ");
        assertEquals("Stop", text(R.id.radio));
        assertTrue(menuItemShown(R.id.main_action_radio_headphones));
    }

    /**
     * As the now-playing song nears its expiry, the favourite and the thumbnail fade over its last
     * 5 s, then the clip stream is asked again.
     */
    @Test
    public void nowPlayingExpiringSoonFadesThenRefreshes() {
        launch("KXYZ");
        // The merged external clips refresh the now playing last, restarting its expiry.
        waitFor(() -> pref("LibraryActivity.DYNAMIC_CLIPS") != null);
        // Waiting for the merged clips and settling lets their refresh of now playing, which
        // restarts the expiry, happen before time is moved.
        settle();
        TextView like = shown(R.id.favorite);
        // 120 s left (the launch ran the app's clock a little): nothing fades yet.
        advance(100_000);
        assertNull(like.getAnimation());
        long streams = count("content/stream?");
        Animation fade = null;
        // Steps of 250 ms, at most 80 of them (20 s), find the moment the fade starts.
        for (int i = 0; i < 80 && (fade = like.getAnimation()) == null; i++) {
            advance(250);
        }
        // The favorite and the thumbnail fade over the last 5 s, then the feed is asked again.
        assertEquals(5000, fade.getDuration());
        assertTrue(shown(R.id.nowPlayingDoubleRadio).findViewById(R.id.thumbnail).getAnimation() instanceof AlphaAnimation);
        waitFor(() -> count("content/stream?") > streams);
    }

    /**
     * An expired now playing triggers a feed refresh, and the poller then asks for changes since
     * that refresh time.
     */
    @Test
    public void expiredNowPlayingAndTheStreamPollRefreshTheFeed() {
        // The launch happens 116 s after T0; moving to 121 s plus 4 s of timers shows the next
        // song, Paper Planes.
        clock.set(T0 + 116_000);
        launch("KXYZ");
        clock.set(T0 + 121_000);
        advance(4_000);
        waitFor(() -> "Paper Planes | June Avenue".equals(bar(R.id.sub_title).getText().toString()));
        // The poller's mSince must hold the refresh time, T0 + 121 000, as a string.
        waitFor(() -> String.valueOf(T0 + 121_000).equals(ReflectionHelpers.getField(ReflectionHelpers.getField(feed(), "mPoller"), "mSince")));
        // At T0 + 306 000, 15 s of timers bring a poll with since=T0+121000 and the song after it,
        // Slow River.
        clock.set(T0 + 306_000);
        advance(15_000);
        waitFor(() -> "Slow River | Otis Crane".equals(bar(R.id.sub_title).getText().toString()));
        assertTrue(requested("content/stream/poll?feed_codes=KXYZ&since=" + (T0 + 121_000)));
    }

    /**
     * A shared clip id at launch opens that clip once; back from a pending tap hides the busy
     * view.
     */
    @Test
    public void sharedClipIsShownOnceAndBackHidesTheBusyView() {
        launch("KXYZ", "clip_share_id", "s4");
        advance(1500);
        waitForScreen(ClipFragment.class);
        waitFor(() -> screenTexts().size() == 2);
        assertEquals(Arrays.asList("Shared clip", "Lantern Song | The Lanterns"), screenTexts());
        activity.onBackPressed();
        awaitFeed();
        // After returning, more time and idling must not open the shared clip again: only one
        // materialize request for s4.
        advance(1500);
        idle(5, 10);
        assertTrue(screen() instanceof FeedFragment);
        assertEquals(1, count("content/clips/materialize?clip_id=s4"));

        tapRow("Traffic on the hour");
        assertTrue(BusyView.isShowing());
        // Back while the materialize is pending hides the busy view, and the screen then becomes
        // the station list.
        activity.onBackPressed();
        assertFalse(BusyView.isShowing());
        idle(5, 10);
        assertTrue(screen() instanceof LibraryFragment);
    }

    /**
     * Failed requests show an error dialog whose positive button retries by refreshing the feed;
     * the feed request and its clip stream request can each fail.
     */
    @Test
    public void failedRequestsShowTheErrorWithARetryThatRefreshes() {
        launch("KXYZ");
        String base = server.baseUrl(), error = "Something went wrong: The server could not be reached.";
        // Port 1 on the loopback address is used as a server that cannot be reached.
        LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", "http://127.0.0.1:1/");
        shown(R.id.favorite).performClick();
        waitFor(() -> dialog() != null);
        assertEquals(error, dialogText());
        // Retried while the server is still away: the feed request fails in turn.
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> dialog() != null);
        assertEquals(error, dialogText());
        // The negative button closes the error; a tap on a row then fails its materialize, and the
        // busy view is hidden with the error.
        answer(AlertDialog.BUTTON_NEGATIVE);
        tapRow("Traffic on the hour");
        waitFor(() -> dialog() != null);
        assertFalse(BusyView.isShowing());
        assertEquals(error, dialogText());

        // Back for the feed request, away again for its clip stream.
        LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", base);
        long families = count("mams/feeds/family"), streams = count("content/stream?");
        answer(AlertDialog.BUTTON_POSITIVE);
        // The feed request's arrival is awaited in wall-clock time, up to 15 s, rather than by
        // moving the test clock.
        for (long end = System.currentTimeMillis() + 15000; count("mams/feeds/family") == families && System.currentTimeMillis() < end; ) {
            Thread.yield();
        }
        // The server goes away again once the feed request is in, so the clip stream request fails
        // and the stub server logs no new stream request.
        LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", "http://127.0.0.1:1/");
        waitFor(() -> dialog() != null);
        assertEquals(error, dialogText());
        assertEquals(streams, count("content/stream?"));
        LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", base);
        answer(AlertDialog.BUTTON_POSITIVE);
        // With the server back, one retry brings exactly one clip stream request and the feed with
        // no dialog left.
        waitFor(() -> count("content/stream?") == streams + 1);
        awaitFeed();
        assertNull(dialog());

        // A blank row (they follow the feed, one per featured clip) materializes to nothing.
        ListView list = playlist();
        scroll(list.getCount() - 1);
        // After scrolling to the end, the child just before the last one is taken as a blank row.
        View blank = list.getChildAt(list.getChildCount() - 2);
        list.performItemClick(blank, list.getPositionForView(blank), 0);
        waitFor(() -> dialog() != null);
        assertEquals("Clip unavailable: This clip is no longer available.", dialogText());
    }
}
