/*
 * Plays one audio URL at a time through a single MediaPlayer, started either by intents from the
 * feed screen (a station stream or a song clip) or by the AutomotiveService hook playAudioUrl.
 * play stores the URL, feed code and clip id, and startMediaPlayer then builds a fresh player and
 * prepares it asynchronously. onPrepared, onError and onCompletion report the outcome as shared
 * preferences: the player mode, the streaming station code and clip progress. mAutomotive decides
 * whether the session state is also updated, and the retry and progress runnables share one
 * main-looper Handler that releaseMediaPlayer clears.
 */
package com.miravo.audio.library.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/**
 * The program's media service: Android Auto browses and plays through AutomotiveService, and the
 * feed screen asks by intents (station streams, song clips); it answers the screen through the
 * preferences the screen listens to.
 */
public class AudioPlayerService extends AutomotiveService
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * Namespaces the action, extra and mode strings so they cannot collide with other preference
     * keys.
     */
    private static final String PREFIX = "com.miravo.audio.library.service.AudioPlayerService.";

    // Intents from MainActivity.
    public static final String ACTION_PLAY_STATION = PREFIX + "ACTION_PLAY_STATION";
    public static final String ACTION_PLAY_CLIP = PREFIX + "ACTION_PLAY_CLIP";
    public static final String ACTION_STOP = PREFIX + "ACTION_STOP";
    /**
     * EXTRA_FEED_CODE is read only for ACTION_PLAY_STATION, and EXTRA_UNIQUE_ID only for
     * ACTION_PLAY_CLIP; both take EXTRA_URL.
     */
    public static final String EXTRA_FEED_CODE = PREFIX + "EXTRA_FEED_CODE";
    public static final String EXTRA_URL = PREFIX + "EXTRA_URL";
    public static final String EXTRA_UNIQUE_ID = PREFIX + "EXTRA_UNIQUE_ID";

    // Preferences the feed screen listens to.
    public static final String ACTION_PLAYER_MODE = PREFIX + "ACTION_PLAYER_MODE";
    public static final String ACTION_PLAYER_PROGRESS = PREFIX + "ACTION_PLAYER_PROGRESS";
    public static final String PLAYER_MODE_PLAYING = PREFIX + "PLAYER_MODE_PLAYING";
    public static final String PLAYER_MODE_STOPPED = PREFIX + "PLAYER_MODE_STOPPED";
    /**
     * onCompletion is the only writer of DONE, while every stopAudioPlayers(true) writes STOPPED.
     */
    public static final String PLAYER_MODE_DONE = PREFIX + "PLAYER_MODE_DONE";
    /**
     * Not under PREFIX: it sits in the LibraryActivity namespace with the activity's own
     * preference keys.
     */
    public static final String CURRENT_STREAMING_STATION_CODE = "LibraryActivity.CURRENT_STREAMING_STATION_CODE";

    /**
     * Broadcast action whose media_connection_status extra tells whether a car media connection
     * began or ended.
     */
    private static final String CAR_CONNECTION_STATUS = "com.google.android.gms.car.media.STATUS";

    /**
     * Counts retries after the first failure, so a stream gets three attempts in all: the error
     * count goes 0→1 and 1→2 with retries, and the third error finds 2 < 2 false and gives up.
     */
    private static final int MAX_RETRIES = 2;
    private static final long RETRY_DELAY = 2000;
    /**
     * While a clip plays, its progress is rewritten every second.
     */
    private static final long PROGRESS_INTERVAL = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mMediaPlayer;
    private String mUrl;
    private String mFeedCode;
    private String mClipUniqueID;
    // Set while the stream was started by Android Auto, the only case reported to its session.
    private boolean mAutomotive;
    /**
     * Retries used for the current URL; play and onPrepared reset it to 0.
     */
    private int mRetries;

    private final BroadcastReceiver mCarConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("media_connection_status");
            if ("media_connected".equals(status)) {
                onAndroidAutoStarted();
            }
            else if ("media_disconnected".equals(status)) {
                onAndroidAutoStopped();
                // A service takes one session token: it ends once Android Auto unbinds, and the
                // next connection binds a new one.
                stopSelf();
            }
        }
    };

    /**
     * Re-runs startMediaPlayer with the stored mUrl; releaseMediaPlayer removes it, so a new play
     * or a stop cancels a pending retry.
     */
    private final Runnable mRetryTask = new Runnable() {
        @Override
        public void run() {
            startMediaPlayer();
        }
    };

    /**
     * Reposts itself after each write, so the loop runs until releaseMediaPlayer removes it.
     */
    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            writeProgress();
            mHandler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        // Logging sits in its own try so a failure there cannot stop the lifecycle step.
        try { General.Log.v(); } catch (Exception ex) {}
        super.onCreate();
        IntentFilter filter = new IntentFilter(CAR_CONNECTION_STATUS);
        // The status comes from the Android Auto app, another package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mCarConnectionReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        else {
            // Before API 33 no export flag is needed.
            registerReceiver(mCarConnectionReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        try { General.Log.v(); } catch (Exception ex) {}
        // Unregistered first so no connection change can arrive while the service is torn down.
        unregisterReceiver(mCarConnectionReceiver);
        // Passing true writes STOPPED so the feed screen does not keep showing a player that no
        // longer exists.
        stopAudioPlayers(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try { General.Log.v(intent == null ? null : intent.getAction()); } catch (Exception ex) {}
        String action = (intent == null) ? null : intent.getAction();
        // Each of the three actions first stops what plays, so a new start never overlaps the old
        // player; any other action, including a null intent, changes nothing.
        if (ACTION_PLAY_STATION.equals(action) || ACTION_PLAY_CLIP.equals(action) || ACTION_STOP.equals(action)) {
            stopPlayback();
        }
        if (ACTION_PLAY_STATION.equals(action)) {
            play(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_FEED_CODE), null);
        }
        else if (ACTION_PLAY_CLIP.equals(action)) {
            play(intent.getStringExtra(EXTRA_URL), null, intent.getStringExtra(EXTRA_UNIQUE_ID));
        }
        return START_NOT_STICKY;
    }

    // Stops what plays; a stream of Android Auto's is reported stopped to its session.
    private void stopPlayback() {
        try { General.Log.v(); } catch (Exception ex) {}
        // Read before stopAudioPlayers, which clears mAutomotive.
        boolean automotive = mAutomotive;
        stopAudioPlayers(true);
        if (automotive) {
            setPlaybackStateStopped(true, false);
        }
    }

    private void play(String url, String feedCode, String clipUniqueID) {
        try { General.Log.v(url); } catch (Exception ex) {}
        mUrl = url;
        mFeedCode = feedCode;
        mClipUniqueID = clipUniqueID;
        // Each new URL starts with a full set of retries.
        mRetries = 0;
        startMediaPlayer();
    }

    private void startMediaPlayer() {
        try { General.Log.v(mUrl); } catch (Exception ex) {}
        // Only one player exists at a time; releasing also cancels a pending retry and the
        // progress loop.
        releaseMediaPlayer();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        try {
            mMediaPlayer.setDataSource(mUrl);
            // The result arrives later through onPrepared or onError; a failing setDataSource goes
            // to onError too, so it gets the same retries.
            mMediaPlayer.prepareAsync();
        } catch (Exception ex) {
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releaseMediaPlayer() {
        try { General.Log.v(); } catch (Exception ex) {}
        mHandler.removeCallbacks(mRetryTask);
        mHandler.removeCallbacks(mProgressTask);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    // AutomotiveService

    @Override
    protected void playAudioUrl(String audioUrl, String audioBandCode, String audioFeed, String audioTitle, String audioOwner, String audioFrequencyBand, String audioMounted, String audioPublisher, String audioSourceId, String audioWebPrefix, boolean audioOrigin) {
        try { General.Log.v(audioUrl); } catch (Exception ex) {}
        // Set before play so onPrepared and onError report to the Android Auto session.
        mAutomotive = true;
        play(audioUrl, audioFeed, null);
    }

    @Override
    protected void pauseMediaPlayer() {
        try { General.Log.v(); } catch (Exception ex) {}
        // isStreaming is false while the player is still preparing, so no pause is issued then.
        if (isStreaming()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    protected void resumeMediaPlayer() {
        try { General.Log.v(); } catch (Exception ex) {}
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    @Override
    protected void stopAudioPlayers(boolean enableUI) {
        try { General.Log.v(); } catch (Exception ex) {}
        releaseMediaPlayer();
        // Cleared here, so callers that need the old value read it first.
        mAutomotive = false;
        // onCompletion passes false because it writes DONE rather than STOPPED.
        if (enableUI) {
            LocalModel.setSharedPreference(ACTION_PLAYER_MODE, PLAYER_MODE_STOPPED);
            LocalModel.setSharedPreference(CURRENT_STREAMING_STATION_CODE, null);
        }
    }

    @Override
    public boolean isStreaming() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    // MediaPlayer

    @Override
    public void onPrepared(MediaPlayer mp) {
        try { General.Log.v(); } catch (Exception ex) {}
        mp.start();
        // A stream that later drops gets its full retries again.
        mRetries = 0;
        // Only a station start sets the station code; a clip leaves it as it was.
        if (mFeedCode != null) {
            LocalModel.setSharedPreference(CURRENT_STREAMING_STATION_CODE, mFeedCode);
        }
        LocalModel.setSharedPreference(ACTION_PLAYER_MODE, PLAYER_MODE_PLAYING);
        if (mClipUniqueID != null) {
            // Posted rather than run, so the first progress write comes after this callback
            // returns.
            mHandler.post(mProgressTask);
        }
        if (mAutomotive) {
            setPlaybackStatePlaying();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try { General.Log.w(String.format("what: %d extra: %d", what, extra)); } catch (Exception ex) {}
        // Read first because stopAudioPlayers in the give-up branch clears it.
        boolean automotive = mAutomotive;
        // A stream is tried again a few times before it is given up; a clip is not.
        if (mClipUniqueID == null && mRetries < MAX_RETRIES) {
            mRetries++;
            // Drops the failed player and the progress loop before the delayed retry builds a new
            // one.
            releaseMediaPlayer();
            if (automotive) {
                playFeedRetrying("Retrying...");
            }
            mHandler.postDelayed(mRetryTask, RETRY_DELAY);
        }
        else {
            // Giving up writes STOPPED and clears the station code for the screen.
            stopAudioPlayers(true);
            if (automotive) {
                playFeedError("Station Not Currently Available.");
            }
        }
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try { General.Log.v(); } catch (Exception ex) {}
        boolean automotive = mAutomotive;
        // Written before the release because writeProgress needs the player, so the cell shows the
        // final position.
        writeProgress();
        stopAudioPlayers(false);
        // stopAudioPlayers(false) skips the UI keys, so the station code is cleared here.
        LocalModel.setSharedPreference(CURRENT_STREAMING_STATION_CODE, null);
        // DONE (not STOPPED) tells the feed screen the clip ended by itself.
        LocalModel.setSharedPreference(ACTION_PLAYER_MODE, PLAYER_MODE_DONE);
        if (automotive) {
            setPlaybackStateStopped(true, false);
        }
    }

    // Clip progress for the feed screen's song cells: {"unique_id", "elapsed", "duration" (ms),
    // "progress" (ms), "remaining"}.
    private void writeProgress() {
        // Streams have no clip id, so only clips report progress.
        if (mMediaPlayer == null || mClipUniqueID == null) {
            return;
        }
        try {
            int duration = mMediaPlayer.getDuration();
            // Clamped so remaining never goes negative; with duration 30500 and position 12345,
            // elapsed is "0:12" and remaining is "-0:18" (18155 ms).
            int position = Math.min(mMediaPlayer.getCurrentPosition(), duration);
            LocalModel.setSharedPreference(ACTION_PLAYER_PROGRESS, new JSONObject()
                    .put("unique_id", mClipUniqueID)
                    .put("elapsed", time(position))
                    .put("duration", duration)
                    .put("progress", position)
                    .put("remaining", "-" + time(duration - position))
                    .toString());
        } catch (Exception ex) {}
    }

    private static String time(int ms) {
        // Truncates to whole seconds: 125999 ms gives 125 s, formatted "2:05".
        int seconds = ms / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
