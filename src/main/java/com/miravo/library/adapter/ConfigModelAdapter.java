package com.miravo.library.adapter;

import com.miravo.library.utility.General;

import org.json.JSONObject;

/** The device configuration (mobileDevicesConfigureQuery). */
public class ConfigModelAdapter extends ModelAdapter {

    /** The configuration object, or null when the request fails or answers no object. */
    public JSONObject getSynchronously(String url) {
        // Runs on the calling thread and blocks for the whole request, up to the connect and read
        // timeouts.
        try { General.Log.v(); } catch (Exception e) { }
        try {
            return new JSONObject(request(url));
        } catch (Exception e) {
            try { General.Log.w(e.toString()); } catch (Exception ex) { }
            return null;
        }
    }
}
