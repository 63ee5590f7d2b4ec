/*
 * Fetches a feed's clip stream on a worker thread and hands the raw body, unparsed, to the
 * callback on the main thread. The feed code is echoed back so the callback knows which feed
 * answered, and request() leaves any null argument, such as secondFeedCode, out of the query.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IClipStreamModelCallback;
import com.miravo.library.utility.General;

/** A feed's clip stream (mobileStreamQuery). */
public class ClipStreamModelAdapter extends ModelAdapter {

    private final IClipStreamModelCallback mCallback;

    public ClipStreamModelAdapter(IClipStreamModelCallback callback) {
        mCallback = callback;
    }

    /** Answers onClipStreamResult(feedCode, body, false): always a fresh answer, never a cached one. */
    public void get(final String url, final String feedCode, final String secondFeedCode, final String onlyNowPlaying, final String streaming) {
        try { General.Log.v(); } catch (Exception e) { }
        async(() -> request(url, "feed_code", feedCode, "second_feed_code", secondFeedCode, "only_now_playing", onlyNowPlaying, "streaming", streaming),
                body -> mCallback.onClipStreamResult(feedCode, body, false), mCallback::onClipStreamException);
    }
}
