package com.miravo.library.adapter;

import com.miravo.library.utility.General;

/** One poll of the clip streams (mobileStreamPollQuery). */
public class StreamPollModelAdapter extends ModelAdapter {

    /** {"since": token, "expired": [codes]} as text, or null when the request fails; since is "" on the first poll. */
    public String getSynchronously(String url, String feedCodes, String since) {
        try { General.Log.v(); } catch (Exception e) { }
        return requestOrNull(url, "feed_codes", feedCodes, "since", since);
    }
}
