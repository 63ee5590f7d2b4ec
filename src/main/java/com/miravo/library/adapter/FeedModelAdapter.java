package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IFeedModelCallback;
import com.miravo.library.utility.General;

/** Feed family detail (feedFamilyDetailQuery): each station of feedCodes (comma separated) and its stream feeds. */
public class FeedModelAdapter extends ModelAdapter {

    private IFeedModelCallback mCallback;

    /**
     * Without a callback only getSynchronously may be used; get() then throws
     * NullPointerException.
     */
    public FeedModelAdapter() { }

    public FeedModelAdapter(IFeedModelCallback callback) {
        mCallback = callback;
    }

    public void get(final String url, final String feedCodes) {
        try { General.Log.v(); } catch (Exception e) { }
        // The body is passed on as text; any failure goes to onFeedException.
        async(() -> request(url, "feed_codes", feedCodes), mCallback::onFeedResult, mCallback::onFeedException);
    }

    /** The JSON array text, or null when the request fails. */
    public String getSynchronously(String url, String feedCodes) {
        try { General.Log.v(); } catch (Exception e) { }
        return requestOrNull(url, "feed_codes", feedCodes);
    }
}
