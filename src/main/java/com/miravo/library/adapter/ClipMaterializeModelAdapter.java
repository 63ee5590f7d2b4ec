/*
 * Sends a clip materialize request on a worker thread through ModelAdapter.async and reports back
 * on the main thread through the given callback. The response body is parsed as a JSON array, and
 * a parse error reaches the exception callback just like a network failure. The clip id, entourage
 * ids, section and position are echoed back with the list, so the callback can match each answer
 * to its request.
 */
package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IClipMaterializeModelPostCallback;
import com.miravo.library.utility.General;

import org.json.JSONArray;

/** Materializes a clip and its entourage (clipMaterializeQuery). */
public class ClipMaterializeModelAdapter extends ModelAdapter {

    private final IClipMaterializeModelPostCallback mCallback;

    public ClipMaterializeModelAdapter(IClipMaterializeModelPostCallback callback) {
        mCallback = callback;
    }

    /** Answers onClipMaterializePostResult(clipId, entourageIds, clips, section, position). */
    public void get(final String url, final String clipId, final String entourageIds, final String feedCode, final String customURL,
                    final String section, final String position) {
        try { General.Log.v(); } catch (Exception e) { }
        // Any null argument, such as an absent customURL, is left out of the query by request().
        async(() -> new JSONArray(request(url, "clip_id", clipId, "entourage_ids", entourageIds, "feed_code", feedCode, "custom_url", customURL,
                        "section", section, "position", position)),
                clips -> mCallback.onClipMaterializePostResult(clipId, entourageIds, clips, section, position),
                mCallback::onClipMaterializePostException);
    }
}
