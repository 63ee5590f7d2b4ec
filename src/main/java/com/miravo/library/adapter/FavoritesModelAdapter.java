package com.miravo.library.adapter;

import com.miravo.library.utility.General;

/** The device's favorite stations (mobileFavoritesGetQuery). */
public class FavoritesModelAdapter extends ModelAdapter {

    /** The JSON array text of station objects, or null when the request fails. */
    public String getSynchronously(String url) {
        try { General.Log.v(); } catch (Exception e) { }
        // The body is returned as it arrives, without checking that it is an array.
        return requestOrNull(url);
    }
}
