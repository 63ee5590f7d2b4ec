package com.miravo.library.adapter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.function.Consumer;

/**
 * The clip stream poll (mobileStreamPollQuery) of the service and of the feed screen: polls the
 * feed codes every interval and hands the codes the answer names as expired to its listener.
 */
public class StreamPollModelAdapter extends ModelAdapter {

    /**
     * Main looper: poll() is meant for the main thread, and the task and onPollResult run there
     * too, so these fields are only touched on that thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final long mInterval;
    private final Consumer<String[]> mOnExpired;
    private String mUrl;
    private String mFeedCodes;
    /**
     * The server's token from the last answer; empty means no token yet.
     */
    private String mSince = "";

    private final Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            // The fields are copied before the request leaves the main thread, so the worker never
            // reads them while poll() changes them.
            final String url = mUrl;
            final String feedCodes = mFeedCodes;
            final String since = mSince;
            // requestOrNull never throws: a failure arrives as a null result, which onPollResult
            // then fails to parse.
            async(() -> requestOrNull(url, "feed_codes", feedCodes, "since", since), result -> onPollResult(feedCodes, result), null);
        }
    };

    /**
     * interval is in milliseconds, as postDelayed takes it.
     */
    public StreamPollModelAdapter(long interval, Consumer<String[]> onExpired) {
        mInterval = interval;
        mOnExpired = onExpired;
    }

    /** Polls feedCodes (comma separated) at url; null stops polling. */
    public void poll(String url, String feedCodes) {
        try { General.Log.v(feedCodes); } catch (Exception e) { }
        // Cancels a pending poll so that at most one is ever scheduled.
        mHandler.removeCallbacks(mPollTask);
        // New codes start over without a token; their first poll only fetches one.
        if (!TextUtils.equals(feedCodes, mFeedCodes)) {
            mSince = "";
        }
        mUrl = url;
        mFeedCodes = feedCodes;
        if (feedCodes != null) {
            // With no token the first poll goes out at once; with one it waits a full interval.
            mHandler.postDelayed(mPollTask, mSince.isEmpty() ? 0 : mInterval);
        }
    }

    private void onPollResult(String feedCodes, String result) {
        try { General.Log.v(result); } catch (Exception e) { }
        // An answer for codes no longer polled is dropped.
        if (!feedCodes.equals(mFeedCodes)) {
            // After poll(null) every late answer ends here, because mFeedCodes is null.
            return;
        }
        try {
            JSONObject answer = new JSONObject(result);
            // The token is stored before "expired" is read, so a malformed expired list still
            // moves the token on; a missing token leaves it empty.
            mSince = General.getText(answer, "since");
            JSONArray expired = answer.getJSONArray("expired");
            if (expired.length() > 0) {
                String[] expiredCodes = new String[expired.length()];
                for (int i = 0; i < expiredCodes.length; i++) {
                    expiredCodes[i] = expired.getString(i);
                }
                // The listener runs on the main thread and only when at least one code has
                // expired.
                mOnExpired.accept(expiredCodes);
            }
        } catch (Exception e) { }
        // A failed poll is tried again at the next interval.
        if (feedCodes.equals(mFeedCodes)) {
            // A poll that poll() scheduled while this request was in flight is replaced, so only
            // one stays pending.
            mHandler.removeCallbacks(mPollTask);
            mHandler.postDelayed(mPollTask, mInterval);
        }
    }
}
