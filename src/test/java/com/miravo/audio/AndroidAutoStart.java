package com.miravo.audio;

import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.browse.MediaBrowser.MediaItem;
import android.media.session.PlaybackState;
import android.os.Bundle;

import com.miravo.audio.library.service.AutoHarness;

import org.junit.Test;

/**
 * The Android Auto start: the stub server and AudioPlayerService, Android Auto's connection
 * broadcast, a MediaBrowser; prints the root menu, each list of -Dlist, then delivers -Dplay
 * (a media id of the list loaded last), -Dsearch (a spoken query, "" resumes) and -Dactions
 * (play, pause, stop) to the session, printing the playback state and metadata after each.
 *
 *   mvn test -Dtest=AndroidAutoStart -Dlist=MEDIA_FAVORITES_MENU -Dplay=KJAZ -Dactions=pause,play,stop
 */
public class AndroidAutoStart extends AutoHarness {

    /**
     * Indexed by the PlaybackState value, 0 for NONE through 7 for ERROR; a state above 7 would
     * overflow this array.
     */
    private static final String[] STATES = { "NONE", "STOPPED", "PAUSED", "PLAYING", "FAST_FORWARDING", "REWINDING", "BUFFERING", "ERROR" };

    /**
     * Index of the first recorded state not yet printed, so each report prints only new states.
     */
    private int mPrinted;

    @Test
    public void run() {
        MediaBrowser browser = connect();
        System.out.println("Android Auto: connected, session token " + (browser.getSessionToken() != null ? "set" : "missing"));
        report();
        print(browser, ROOT);
        // An unset property splits into one empty string, which the check below skips.
        for (String list : System.getProperty("list", "").split(",")) {
            if (!list.trim().isEmpty()) {
                print(browser, list.trim());
            }
        }
        String play = System.getProperty("play");
        if (play != null) {
            // play is delivered before search and both before actions, whatever order the
            // properties were given in.
            deliver("play from id " + play, () -> SessionShadow.callback.onPlayFromMediaId(play, null));
        }
        String search = System.getProperty("search");
        if (search != null) {
            deliver("play from search \"" + search + "\"", () -> SessionShadow.callback.onPlayFromSearch(search, new Bundle()));
        }
        for (String action : System.getProperty("actions", "").split(",")) {
            switch (action.trim()) {
                case "play": deliver("play", SessionShadow.callback::onPlay); break;
                case "pause": deliver("pause", SessionShadow.callback::onPause); break;
                case "stop": deliver("stop", SessionShadow.callback::onStop); break;
                // Unknown and empty action names are ignored.
                default: break;
            }
        }
    }

    private void print(MediaBrowser browser, String parentId) {
        System.out.println(parentId);
        for (MediaItem item : children(browser, parentId)) {
            System.out.println(String.format("  %-9s %-32s %s%s", item.isPlayable() ? "playable" : "browsable", item.getMediaId(),
                    item.getDescription().getTitle(), item.getDescription().getSubtitle() == null ? "" : " / " + item.getDescription().getSubtitle()));
        }
    }

    /** Delivers a command, waits for the state to leave buffering and the clip stream to answer, and prints what came back. */
    private void deliver(String what, Runnable command) {
        System.out.println(what);
        command.run();
        // The state is null until the session has published one.
        waitFor(() -> state() != null && state().getState() != PlaybackState.STATE_BUFFERING);
        idle(20, 50);
        report();
    }

    private void report() {
        for (; mPrinted < SessionShadow.states.size(); mPrinted++) {
            PlaybackState state = SessionShadow.states.get(mPrinted);
            System.out.println("  state:    " + STATES[state.getState()] + (state.getErrorMessage() == null ? "" : " \"" + state.getErrorMessage() + "\""));
        }
        if (state() != null && state().getState() == PlaybackState.STATE_PLAYING) {
            // The stream URL is printed only while playing.
            System.out.println("  stream:   " + dataSource);
        }
        System.out.println("  metadata: " + meta(MediaMetadata.METADATA_KEY_MEDIA_ID) + " | " + meta(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
                + " | " + meta(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE) + " | " + meta(MediaMetadata.METADATA_KEY_ALBUM_ART_URI));
    }
}
