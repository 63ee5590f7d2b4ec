package com.miravo.library.adapter;

import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

/** The application settings (applicationSettingsQuery), near the last known location when there is one. */
public class MAMSModelAdapter extends ModelAdapter {

    private IMAMSModelCallback mCallback;

    /**
     * Without a callback only getSynchronously may be used; get() then throws
     * NullPointerException.
     */
    public MAMSModelAdapter() { }

    public MAMSModelAdapter(IMAMSModelCallback callback) {
        mCallback = callback;
    }

    public void get(final String url) {
        try { General.Log.v(); } catch (Exception e) { }
        async(() -> request(url, location()), mCallback::onMAMSApplicationResult, mCallback::onMAMSApplicationException);
    }

    /** The application JSON text, or null when the request fails. */
    public String getSynchronously(String url) {
        try { General.Log.v(); } catch (Exception e) { }
        return requestOrNull(url, location());
    }

    private static String[] location() {
        // A coordinate that was never stored is null and is left out, so without a stored location
        // the query carries neither.
        return new String[] { "latitude", LocalModel.getSharedPreference("automatic.latitude", null),
                "longitude", LocalModel.getSharedPreference("automatic.longitude", null) };
    }
}
