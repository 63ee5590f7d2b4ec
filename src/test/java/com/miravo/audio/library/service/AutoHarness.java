/*
 * Sets up each car-side test with a fresh stub server whose URL the app reads from preferences,
 * location permissions, a media info provider that records the data source the player opens, reset
 * session records, and a created service. SessionShadow replaces MediaSession's setters so tests
 * read the latest playback state, metadata and callback from static fields, through state(),
 * meta() and waitForState. connect sends the car's connected broadcast before binding a
 * MediaBrowser. playFavorite builds on connect by browsing the root and favorites before asking
 * the callback to play. The waiting helpers advance the main looper in 100 ms steps and sleep so
 * worker threads run, giving up after 15 s.
 */
package com.miravo.audio.library.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.browse.MediaBrowser.MediaItem;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.service.media.MediaBrowserService;

import com.miravo.library.LocalModel;
import com.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android Auto's part for the tests and the start: the stub server, the service, the car's
 * connection broadcast, a MediaBrowser, and transport controls delivered straight to the
 * session's callback (Robolectric's MediaController does not deliver them).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = AutoHarness.SessionShadow.class)
public abstract class AutoHarness {

    /** Records what the service sets on its MediaSession, which Robolectric otherwise drops. */
    @Implements(MediaSession.class)
    public static class SessionShadow {
        /**
         * Static so tests reach the records without a handle to the service's session;
         * startHarness resets all four before each test.
         */
        public static MediaSession.Callback callback;
        /**
         * Every state is kept in order: state() returns the last one, and an empty list means the
         * service never set one.
         */
        public static List<PlaybackState> states = new ArrayList<>();
        public static MediaMetadata metadata;
        public static boolean released;

        /**
         * The handler is dropped, so tests invoke the callback directly on their own thread.
         */
        @Implementation
        protected void setCallback(MediaSession.Callback cb, Handler handler) { callback = cb; }

        /**
         * Appends rather than replaces, so a sequence such as buffering then playing stays
         * visible.
         */
        @Implementation
        protected void setPlaybackState(PlaybackState state) { states.add(state); }

        @Implementation
        protected void setMetadata(MediaMetadata m) { metadata = m; }

        @Implementation
        protected void release() { released = true; }
    }

    /**
     * Media id of the browse root; playFavorite subscribes to it before the favorites menu.
     */
    protected static final String ROOT = "MEDIA_ROOT_MENU";

    protected Application context;
    protected StubServer server;
    protected AudioPlayerService service;
    protected String dataSource;

    @Before
    public void startHarness() {
        context = RuntimeEnvironment.getApplication();
        server = StubServer.start();
        // Points the app's server URL preference at this test's stub server before the service is
        // created.
        LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", server.baseUrl());
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The device's part: song clips (audio/) last 30 s, streams do not end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            // Reads the private dataSource field of Robolectric's DataSource key to keep the URL
            // the player was given; tests compare against it.
            dataSource = ReflectionHelpers.getField(ds, "dataSource");
            // Paths with /audio/ last 30000 ms; anything else gets Integer.MAX_VALUE ms, about
            // 24.8 days, so a stream never completes in a test. The second argument is a zero
            // preparation delay.
            return new ShadowMediaPlayer.MediaInfo(dataSource.contains("/audio/") ? 30000 : Integer.MAX_VALUE, 0);
        });
        // Statics outlive a test, so they are cleared before setupService runs onCreate; anything
        // the service sets on its session while being created is then recorded for this test.
        SessionShadow.callback = null;
        SessionShadow.states = new ArrayList<>();
        SessionShadow.metadata = null;
        SessionShadow.released = false;
        service = Robolectric.setupService(AudioPlayerService.class);
    }

    @After
    public void stopHarness() {
        server.stop();
        // Answers still on their way land in this test, not in the next one.
        idle(10, 20);
    }

    /** Runs the main looper 100 ms at a time, giving worker threads sleepMs each step. */
    public static void idle(int steps, long sleepMs) {
        for (int i = 0; i < steps; i++) {
            // idleFor moves the looper clock 100 ms and runs due tasks, and the sleep lets
            // background threads post their answers. For example, idle(10, 20) covers 1 s of app
            // time and at least 200 ms of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(sleepMs); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public static void waitFor(BooleanSupplier done) {
        // The 15000 ms limit is wall time; each failed check runs idle(1, 5), which moves app time
        // 100 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(1, 5);
        }
    }

    protected void carStatus(String status) {
        context.sendBroadcast(new Intent("com.google.android.gms.car.media.STATUS").putExtra("media_connection_status", status));
        // Running the looper at once delivers the broadcast, so the service's receiver sees the
        // connected status before any bind.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android Auto's connection broadcast, then a MediaBrowser bound to the service. */
    protected MediaBrowser connect() {
        carStatus("media_connected");
        ComponentName name = new ComponentName(context, AudioPlayerService.class);
        // Robolectric does not bind services itself. This registers the binder that onBind returns
        // for the browser service action, so MediaBrowser.connect reaches this very service
        // object.
        shadowOf(context).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        MediaBrowser browser = new MediaBrowser(context, name, new MediaBrowser.ConnectionCallback(), null);
        browser.connect();
        waitFor(browser::isConnected);
        return browser;
    }

    /** Connects, opens the root menu and Favorites, and plays a favorite station until it plays. */
    protected MediaBrowser playFavorite(String feedCode) {
        MediaBrowser browser = connect();
        children(browser, ROOT);
        children(browser, "MEDIA_FAVORITES_MENU");
        // The menus are browsed first, as the car would browse them, and then the recorded
        // callback is given the feed code as the media id.
        SessionShadow.callback.onPlayFromMediaId(feedCode, null);
        waitForState(PlaybackState.STATE_PLAYING);
        return browser;
    }

    public static List<MediaItem> children(MediaBrowser browser, String parentId) {
        // A list, so the anonymous callback can hand out its result; only the first load is
        // returned.
        List<List<MediaItem>> loaded = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> items) { loaded.add(items); }
        });
        waitFor(() -> !loaded.isEmpty());
        // Unsubscribing stops later loads for this parent from arriving after the method returns.
        browser.unsubscribe(parentId);
        return loaded.get(0);
    }

    public static List<String> titles(List<MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items) {
            // String.valueOf turns a null title into "null" instead of throwing.
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        return titles;
    }

    public static PlaybackState state() {
        // null until the service sets a state, which is why waitForState checks for null first.
        return SessionShadow.states.isEmpty() ? null : SessionShadow.states.get(SessionShadow.states.size() - 1);
    }

    public static void waitForState(int state) {
        waitFor(() -> state() != null && state().getState() == state);
    }

    public static String meta(String key) {
        // null when no metadata was set, and getString gives null for a key the metadata lacks.
        return SessionShadow.metadata == null ? null : SessionShadow.metadata.getString(key);
    }

    protected static String pref(String key) {
        return LocalModel.getSharedPreference(key, null);
    }

    /** The server's application text, changed by the given key/value pairs. */
    protected String application(Object... keyValues) throws Exception {
        // Fetches the application text from the stub server on this thread, then overwrites keys.
        // Arguments alternate key and value, so an odd count throws when the last key has no
        // value.
        JSONObject app = new JSONObject(WebPollingService.getMAMSApplicationSynchronously(context));
        for (int i = 0; i < keyValues.length; i += 2) {
            app.put((String) keyValues[i], keyValues[i + 1]);
        }
        return app.toString();
    }

    /** Calls a private member of AutomotiveService. */
    protected <T> T call(String method) {
        // Looks the no-argument method up on AutomotiveService's class and invokes it on the
        // service object, so the method must be declared there.
        return ReflectionHelpers.callInstanceMethod(AutomotiveService.class, service, method);
    }

    @SuppressWarnings("unchecked")
    protected <T> T call(String method, Class<?> type, Object arg) {
        // Wraps the one argument with the given parameter type so the right method is found; the
        // unchecked cast returns whatever type the caller assigns to.
        return (T) ReflectionHelpers.callInstanceMethod(AutomotiveService.class, service, method, ClassParameter.from((Class<Object>) type, arg));
    }
}
