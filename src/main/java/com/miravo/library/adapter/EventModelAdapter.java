package com.miravo.library.adapter;

import com.miravo.library.utility.General;

/** Reports an event (the mobileEvents* queries); fire and forget, null arguments are left out. */
public class EventModelAdapter extends ModelAdapter {

    public void get(final String url, final String feedCode, final String source, final String reason, final String extra1, final String extra2) {
        try { General.Log.v(); } catch (Exception e) { }
        async(() -> request(url, "feed_code", feedCode, "source", source, "reason", reason, "extra1", extra1, "extra2", extra2), null, null);
    }
}
