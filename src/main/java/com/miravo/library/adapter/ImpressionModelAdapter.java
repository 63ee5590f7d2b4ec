package com.miravo.library.adapter;

import com.miravo.library.utility.General;

import org.json.JSONArray;

/** Calls a clip's impression URLs (its "on-impression-call-urls": a JSON array of URLs, or one URL). */
public class ImpressionModelAdapter extends ModelAdapter {

    /** Off the main thread, fire and forget. */
    public void get(final String callURLs, final String section, final String position) {
        try { General.Log.v(); } catch (Exception e) { }
        // Result and failure are both dropped: nothing is handed back on the main thread.
        async(() -> { getSynchronously(callURLs, section, position); return null; }, null, null);
    }

    /** For callers already off the main thread; a failing URL does not stop the others. */
    public void getSynchronously(String callURLs, String section, String position) {
        try { General.Log.v(); } catch (Exception e) { }
        if (callURLs == null || callURLs.isEmpty()) return;
        JSONArray urls;
        try {
            // Text beginning with "[" is parsed as an array, and anything else is one URL;
            // malformed array text makes no calls at all.
            urls = callURLs.startsWith("[") ? new JSONArray(callURLs) : new JSONArray().put(callURLs);
        } catch (Exception e) {
            return;
        }
        for (int i = 0; i < urls.length(); i++) {
            // An entry that fails or is not a URL yields null, and the loop moves on to the next.
            requestOrNull(urls.optString(i), "section", section, "position", position);
        }
    }
}
