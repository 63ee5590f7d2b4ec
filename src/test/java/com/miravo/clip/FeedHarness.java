package com.miravo.clip;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fmtuner.FmTuner;
import com.miravo.audio.library.service.AudioPlayerService;
import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.FeedFragment;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.LocalModel;
import com.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * The feed screen as the app joins it: the stub server in-process, MainActivity launched for a
 * station, and the device's part (AudioPlayerService getting the activity's intents, media info
 * for its players, the wired headset, the server's clock).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class FeedHarness {

    /** Server time: s1 on KXYZ (120 s left), s6 on KJAZ and DJ1; KXYZ's recent songs play nowhere else. */
    protected static final long T0 = 10_250_000;

    protected Application app;
    protected StubServer server;
    /**
     * Atomic because the server's threads read it. Tests move server time by setting it, starting
     * from T0.
     */
    protected final AtomicLong clock = new AtomicLong(T0);
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected AudioPlayerService player;
    protected String dataSource;

    @Before
    public void startHarness() {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start();
        server.setClock(clock::get);
        LocalModel.setSharedPreference("SettingsActivity.SERVER_URL", server.baseUrl());
        // Process-wide stand-ins outlive a test.
        FmTuner.getInstance(app).powerOff();
        FmTuner.getInstance(app).setSpeakerOutput(false);
        BusyView.Hide();
        // Song clips (audio/) last 30 s, streams do not end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            dataSource = ReflectionHelpers.getField(ds, "dataSource");
            return new ShadowMediaPlayer.MediaInfo(dataSource.contains("/audio/") ? 30000 : Integer.MAX_VALUE, 0);
        });
    }

    @After
    public void stopHarness() {
        // The activity is torn down before idling, so its own pending work runs against a
        // destroyed screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Answers still on their way land in this test, not in the next one.
        idle(5, 20);
        server.stop();
        // Hidden again in case the idle above showed the busy view.
        BusyView.Hide();
    }

    /** MainActivity for station (null: the default portal feed) with extra key/value pairs, once its feed shows. */
    protected FeedFragment launch(String station, String... extras) {
        open(station, extras);
        return awaitFeed();
    }

    /** Launches MainActivity (the launch extras become the feed's arguments), ending the one before. */
    protected void open(String station, String... extras) {
        // Only one activity runs at a time; the earlier one is destroyed first.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Intent intent = new Intent(app, MainActivity.class);
        if (station != null) {
            intent.putExtra("station", station);
        }
        // An odd trailing key has no value and is dropped.
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Waits for the feed on screen to have its clip stream answer (the basic layout has none). */
    protected FeedFragment awaitFeed() {
        // The feed counts as ready once its view exists, its theme is set, and it either uses the
        // basic layout or has a clip list.
        waitFor(() -> feed() != null && feed().getView() != null && (boolean) ReflectionHelpers.getField(feed(), "mThemeInitialized")
                && (feed().isBasicViewEnabled() || ReflectionHelpers.getField(feed(), "mClipList") != null));
        settle();
        return feed();
    }

    /** Runs the main looper until the server has heard nothing new for a while: the answers that follow an answer are in. */
    protected void settle() {
        // Returns after 8 steps in a row with no new request, which is at least 800 ms of looper
        // time. It has no time limit.
        for (int quiet = 0, seen = -1; quiet < 8; ) {
            int now = server.requests().size();
            quiet = (now == seen) ? quiet + 1 : 0;
            seen = now;
            idle(1, 25);
        }
    }

    protected FeedFragment feed() {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Null while another screen fills main_content.
        return f instanceof FeedFragment ? (FeedFragment) f : null;
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    // #region Waiting

    /** Runs the main looper 100 ms at a time, giving worker threads sleepMs each step; started services reach the player. */
    protected void idle(int steps, long sleepMs) {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Started services are handed over after every step, so the player sees the activity's
            // intents in step with the looper.
            deliverServiceIntents();
            try { Thread.sleep(sleepMs); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(1, 5);
        }
    }

    /** Runs the main looper through ms of app time. */
    protected void advance(long ms) {
        // One jump of looper time with no sleep, so worker threads get no extra wall time. Delayed
        // tasks due within ms do run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        deliverServiceIntents();
    }

    private void deliverServiceIntents() {
        Intent intent;
        // The player is created only at the first started intent, so it stays null if the app
        // never starts the service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (player == null) {
                player = Robolectric.setupService(AudioPlayerService.class);
            }
            player.onStartCommand(intent, 0, 1);
        }
    }

    // #endregion

    // #region What reaches the server

    protected boolean requested(String prefix) {
        // Requests are matched by prefix, so query strings need not be spelled out.
        return server.requests().stream().anyMatch(r -> r.startsWith(prefix));
    }

    protected long count(String prefix) {
        return server.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    protected boolean event(String prefix) {
        return server.events().stream().anyMatch(e -> e.startsWith(prefix));
    }

    // #endregion

    // #region What the user sees

    protected View root() {
        return activity.getWindow().getDecorView();
    }

    /** The visible TextViews' texts, in view tree order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree. Empty texts are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected List<String> texts() {
        return texts(root());
    }

    /** The first shown view with the id anywhere on screen (action bar included). */
    protected <T extends View> T shown(int id) {
        return find(root(), id);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, int id) {
        // Depth-first, so the first match in tree order wins.
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected String text(int id) {
        TextView view = shown(id);
        // "" when no such view is shown, so comparisons need no null check.
        return view == null ? "" : view.getText().toString();
    }

    /** The shown view showing exactly this text. */
    protected TextView withText(String text) {
        return withText(root(), text);
    }

    protected static TextView withText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected ListView playlist() {
        return (ListView) feed().getView().findViewById(R.id.playlist);
    }

    /** A text of the feed's action bar (R.id.title, R.id.sub_title). */
    protected TextView bar(int id) {
        return (TextView) activity.getActionBar().getCustomView().findViewById(id);
    }

    /** The action bar's logo. */
    protected ImageView logo() {
        ViewGroup toolbar = root().findViewById(app.getResources().getIdentifier("action_bar", "id", "android"));
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // An exact class match skips ImageView subclasses, such as image buttons, in the
            // toolbar.
            if (toolbar.getChildAt(i).getClass() == ImageView.class) {
                return (ImageView) toolbar.getChildAt(i);
            }
        }
        return null;
    }

    /** The playlist row showing text, scrolled to. */
    protected View row(String text) {
        ListView list = playlist();
        // Checks the attached rows, then scrolls to the next position. That is at most count + 1
        // passes, and it returns null if the text never appears.
        for (int p = 0; p <= list.getCount(); p++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (withText(list.getChildAt(i), text) != null) {
                    return list.getChildAt(i);
                }
            }
            scroll(p);
        }
        return null;
    }

    /** Scrolls the playlist to position, as a fling there would (grid cells fill in a posted task). */
    protected void scroll(int position) {
        ListView list = playlist();
        list.setSelection(position);
        // Measured and laid out at the list's current size so new rows attach without a frame; the
        // idle then runs the posted cell fills.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the classic playlist's row showing text. */
    protected void tapRow(String text) {
        row(text);
        tapItem(playlist(), text);
    }

    /** Taps the list's shown row showing text. */
    protected static void tapItem(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                // Children are only the attached rows, so the adapter position is the first
                // visible position plus the child index.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        throw new AssertionError("No row " + text);
    }

    /** The alert on show, or null. */
    protected AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed; only one on show counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses the alert's button; it goes on the main looper's next pass. */
    protected void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String dialogText() {
        // In the form "title: message", as the tests compare it.
        return dialog() == null ? null : shadowOf(dialog()).getTitle() + ": " + shadowOf(dialog()).getMessage();
    }

    /** The plain screen's title and rows. */
    protected List<String> screenTexts() {
        return texts(screen().getView());
    }

    protected void waitForScreen(Class<?> type) {
        waitFor(() -> type.isInstance(screen()) && screen().getView() != null);
        // Two more steps let the new screen's first posted work run.
        idle(2, 10);
    }

    /** Chooses an action bar item, as the user does. */
    protected boolean choose(int id) {
        // Goes straight to the handler with only an id; no menu is inflated or consulted.
        return activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    protected boolean menuItemShown(int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id).isVisible();
    }

    // #endregion

    // #region The device

    /** The device's network state, as its connectivity broadcast tells it. */
    protected void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The broadcast is what tells the app; the shadow state alone changes nothing until a
        // receiver reads it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void headset(boolean wired) {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(wired);
    }

    protected String pref(String key) {
        return LocalModel.getSharedPreference(key, null);
    }

    // #endregion
}
