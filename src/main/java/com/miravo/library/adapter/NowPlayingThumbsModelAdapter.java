/*
 * Sends a thumb rating for a clip on a worker thread and reports the result on the main thread.
 * The server's answer is read as a JSON object, and only its thumb_state text reaches the result
 * callback.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.INowPlayingThumbsModelPostCallback;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/** Rates the playing clip (nowPlayingThumbsQuery). */
public class NowPlayingThumbsModelAdapter extends ModelAdapter {

    private final INowPlayingThumbsModelPostCallback mCallback;

    public NowPlayingThumbsModelAdapter(INowPlayingThumbsModelPostCallback callback) {
        mCallback = callback;
    }

    /** Answers onNowPlayingThumbsPostResult with the thumb_state the server now holds. */
    public void get(final String url, final String clipId, final String feedCode, final String thumbState) {
        try { General.Log.v(); } catch (Exception e) { }
        // A missing or null thumb_state gives ""; a body that is not a JSON object throws inside
        // the worker and goes to the exception callback.
        async(() -> General.getText(new JSONObject(request(url, "clip_id", clipId, "feed_code", feedCode, "thumb_state", thumbState)), "thumb_state"),
                mCallback::onNowPlayingThumbsPostResult, mCallback::onNowPlayingThumbsPostException);
    }
}
