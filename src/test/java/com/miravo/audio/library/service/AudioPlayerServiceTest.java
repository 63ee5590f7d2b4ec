/*
 * Drives AudioPlayerService the way the activity does, by handing intents straight to
 * onStartCommand, and checks what it leaves in shared preferences and, for the car path, on the
 * recorded media session. Each test starts from AutoHarness's fresh service and stub server. The
 * harness's media info provider makes audio/ paths 30 s long and every other source endless, which
 * the progress and done checks rely on. The error test reaches the private player by reflection
 * and fires its error listener to walk the retry path.
 */
package com.miravo.audio.library.service;

import static android.media.MediaMetadata.*;
import static android.media.session.PlaybackState.STATE_BUFFERING;
import static android.media.session.PlaybackState.STATE_PLAYING;
import static android.media.session.PlaybackState.STATE_STOPPED;
import static com.miravo.audio.library.service.AudioPlayerService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/** What MainActivity asks of the service by intents, the preferences it answers with, and stream errors. */
public class AudioPlayerServiceTest extends AutoHarness {

    /**
     * Calls onStartCommand directly with flags 0 and start id 1, so an intent reaches the service
     * without going through a started-service queue.
     */
    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
    }

    @Test
    public void stationStreamPlaysAndStops() {
        // The path holds no /audio/, so the harness's provider reports Integer.MAX_VALUE ms and
        // the stream never completes on its own.
        String url = server.baseUrl() + "streams/KJAZ.mp3";
        send(new Intent(ACTION_PLAY_STATION).putExtra(EXTRA_FEED_CODE, "KJAZ").putExtra(EXTRA_URL, url));
        waitFor(service::isStreaming);
        // dataSource is captured by the harness's provider when the player is given its source, so
        // this proves the exact URL from the intent was opened.
        assertEquals(url, dataSource);
        assertEquals(PLAYER_MODE_PLAYING, pref(ACTION_PLAYER_MODE));
        assertEquals("KJAZ", pref(CURRENT_STREAMING_STATION_CODE));

        send(new Intent(ACTION_STOP));
        assertFalse(service.isStreaming());
        assertEquals(PLAYER_MODE_STOPPED, pref(ACTION_PLAYER_MODE));
        // Stopping removes the station code rather than leaving the last one behind.
        assertNull(pref(CURRENT_STREAMING_STATION_CODE));
        // Not Android Auto's stream: nothing reaches a session.
        assertTrue(SessionShadow.states.isEmpty());
    }

    @Test
    public void songClipReportsProgressThenDone() throws Exception {
        send(new Intent(ACTION_PLAY_CLIP).putExtra(EXTRA_URL, server.baseUrl() + "audio/s1.mp3").putExtra(EXTRA_UNIQUE_ID, "u1"));
        // Reads the raw JSON text, which may still be null or hold an earlier tick, until it shows
        // five seconds elapsed.
        waitFor(() -> pref(ACTION_PLAYER_PROGRESS) != null && pref(ACTION_PLAYER_PROGRESS).contains("\"elapsed\":\"0:05\""));
        JSONObject progress = new JSONObject(pref(ACTION_PLAYER_PROGRESS));
        assertEquals("u1", progress.getString("unique_id"));
        // The path holds /audio/, so the provider answers 30000 ms; with 0:05 elapsed, 30 − 5 = 25
        // s remain, written as -0:25.
        assertEquals(30000, progress.getInt("duration"));
        assertEquals("0:05", progress.getString("elapsed"));
        assertEquals("-0:25", progress.getString("remaining"));
        // A clip is not a station, so no station code is stored for it.
        assertNull(pref(CURRENT_STREAMING_STATION_CODE));

        // Once the 30 s clip runs out, the mode turns to done and remaining reads -0:00.
        waitFor(() -> PLAYER_MODE_DONE.equals(pref(ACTION_PLAYER_MODE)));
        assertEquals("-0:00", new JSONObject(pref(ACTION_PLAYER_PROGRESS)).getString("remaining"));
        assertFalse(service.isStreaming());
    }

    @Test
    public void androidAutoStreamErrorRetriesThenGivesUp() {
        playFavorite("KJAZ");
        // The player field is private; reflection returns the instance whose shadow can fire the
        // error listener.
        MediaPlayer player = ReflectionHelpers.getField(service, "mMediaPlayer");
        // A server-died error on a car stream first shows buffering with a retry subtitle, then
        // playing again once the re-prepare succeeds.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(STATE_BUFFERING, state().getState());
        assertEquals("Retrying...", meta(METADATA_KEY_DISPLAY_SUBTITLE));
        waitForState(STATE_PLAYING);

        // The stream is gone for good: two more tries, then the error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(dataSource), new IOException("gone"));
        // The field is read again so the second error goes to the service's current player.
        player = ReflectionHelpers.getField(service, "mMediaPlayer");
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // Every prepare of this data source now throws, so the retries fail and the session ends
        // stopped with the unavailable subtitle.
        waitForState(STATE_STOPPED);
        assertEquals("Station Not Currently Available.", meta(METADATA_KEY_DISPLAY_SUBTITLE));
        assertFalse(service.isStreaming());
    }
}
