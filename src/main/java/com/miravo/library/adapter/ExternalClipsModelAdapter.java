package com.miravo.library.adapter;

import com.miravo.library.utility.General;

/** Resolves a provider's external clips (externalClipsQuery). */
public class ExternalClipsModelAdapter extends ModelAdapter {

    /** The JSON array text of clip objects, or null when the request fails. */
    public String getSynchronously(String url, String provider, String parameters, String size) {
        try { General.Log.v(); } catch (Exception e) { }
        // Runs on the calling thread and blocks until the answer or a failure.
        return requestOrNull(url, "provider", provider, "parameters", parameters, "size", size);
    }
}
