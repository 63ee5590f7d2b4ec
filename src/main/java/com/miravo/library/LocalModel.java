/*
 * Keeps the app's local state in one static holder: String values in the default SharedPreferences
 * under fixed keys, and the application settings parsed from JSON and held in memory. Every call
 * reaches the Context through getContext(), which asks the running process by reflection, so there
 * is no setup call to make first. The cached settings belong to the Context that was current when
 * they were stored or read; a different Context empties them, and the settings getters then return
 * their defaults. Station lists go in and out as JSON array text, unparsed.
 */
package com.miravo.library;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.miravo.audio.library.R;
import com.miravo.library.utility.General;
import com.miravo.library.utility.ImageDownloader;

import org.json.JSONObject;

import java.util.UUID;

/** App state: the default SharedPreferences (String values only) plus the cached application settings. */
public final class LocalModel {

    // Keys the feed screen listens to under these names.
    private static final String FAVORITE_STATIONS = "LibraryActivity.FAVORITE_STATIONS";
    private static final String RADIO_STATION_CODE = "LibraryActivity.RADIO_STATION_CODE";

    private static final String DEVICE_ID = "LocalModel.DEVICE_ID";
    private static final String RECENT_STATIONS = "LocalModel.RECENT_STATIONS";
    private static final String FAVORITE_STATIONS_FEED_FAMILY = "LocalModel.FAVORITE_STATIONS_FEED_FAMILY";
    private static final String FEED_STATION_CODE = "LocalModel.FEED_STATION_CODE";
    private static final String FEED_MENU_STATION_CODE = "LocalModel.FEED_MENU_STATION_CODE";
    private static final String ARTIST_STATION_CODE = "LocalModel.ARTIST_STATION_CODE";
    private static final String PRIMARY_STREAMING_STATION_CODE = "LocalModel.PRIMARY_STREAMING_STATION_CODE";
    private static final String SECONDARY_STREAMING_STATION_CODE = "LocalModel.SECONDARY_STREAMING_STATION_CODE";
    private static final String AD_HOC_STREAMING_STATION_CODE = "LocalModel.AD_HOC_STREAMING_STATION_CODE";
    /**
     * The trailing dot separates the feed code that is appended to this key: feed code abc gives
     * the key LocalModel.LAST_STREAMING_STATION_CODE.abc.
     */
    private static final String LAST_STREAMING_STATION_CODE = "LocalModel.LAST_STREAMING_STATION_CODE.";

    /**
     * Two distinct instances, made once when the class is loaded and handed out unchanged by their
     * getters.
     */
    private static final ImageDownloader sSharedImageManager = new ImageDownloader();
    private static final ImageDownloader sPrivateImageManager = new ImageDownloader();

    // The application settings live in memory only, for the application instance that fetched them.
    private static Context sApplicationOwner;
    /**
     * Null means there are no settings: none stored yet, cleared by setMAMSApplication, or dropped
     * because the Context changed.
     */
    private static JSONObject sApplication;

    /**
     * Only static members are used, so no instance is made.
     */
    private LocalModel() { }

    // #region Context

    /** The application context: there is no setter, so it is asked of the running process. */
    public static Context getContext() {
        // currentApplication is static, so invoke is given null as its target; a null result is
        // cast and returned as null, while any reflection failure becomes the
        // IllegalStateException below.
        try {
            // ActivityThread is hidden from the SDK, hence reflection.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application", e);
        }
    }

    public static boolean isNetworkConnected() {
        try { General.Log.v(); } catch (Exception e) { }
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected.
        NetworkInfo info = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        // Gives the same answer as isNetworkConnected: connected, not merely available.
        return isNetworkConnected();
    }

    // #endregion

    // #region Preferences

    public static String getSharedPreference(String key, String defaultValue) {
        // The key must hold a String, because getString throws ClassCastException when another
        // type is stored under that name.
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(key, defaultValue);
    }

    /** A null value removes the key. */
    public static void setSharedPreference(String key, String value) {
        try { General.Log.v(key); } catch (Exception e) { }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after sees the new value, but a failed disk write is not reported.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(key, value).apply();
    }

    public static String getAppKey() {
        // Read from the mobileAppKey string resource; ModelAdapter sends it as app_key on every
        // request.
        return getContext().getString(R.string.mobileAppKey);
    }

    /** A random id made on first use and kept in the preferences. */
    public static synchronized String getDeviceId() {
        // synchronized stops two first calls from each making and storing a different UUID; once
        // one is stored, every later call only reads it.
        String id = getSharedPreference(DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            setSharedPreference(DEVICE_ID, id);
        }
        return id;
    }

    // #endregion

    // #region Application settings

    private static synchronized JSONObject application() {
        Context context = getContext();
        // Compared by identity: when getContext() returns an object other than the recorded owner,
        // the cache is emptied before it is returned, so settings never outlive their Context.
        if (context != sApplicationOwner) {
            sApplicationOwner = context;
            sApplication = null;
        }
        return sApplication;
    }

    public static boolean hasMAMSApplication() {
        try { General.Log.v(); } catch (Exception e) { }
        return application() != null;
    }

    /** Text that is null or not a JSON object clears the settings, so they are fetched again. */
    public static synchronized void setMAMSApplication(String application) {
        try { General.Log.v(); } catch (Exception e) { }
        // Called for its side effect: it records the current Context as owner first, so the value
        // stored next is not wiped by the owner check on the following read.
        application();
        try {
            // Text that does not parse as an object, such as "[]" or "abc", lands in the catch and
            // leaves null, the same as a null argument.
            sApplication = (application == null) ? null : new JSONObject(application);
        } catch (Exception e) {
            sApplication = null;
        }
    }

    private static String getMAMS(String key, String defaultValue) {
        // Returns defaultValue when no settings are held or the key is missing or JSON null;
        // otherwise it returns the value's text.
        return General.getText(application(), key, defaultValue);
    }

    public static boolean getIsPortalApp() {
        // parseBoolean is true only for "true" in any letter case: a JSON true gives "true", while
        // "yes", "1" or a missing key give false.
        return Boolean.parseBoolean(getMAMS("portal_app", "false"));
    }

    public static boolean getMAMSIsWebLaunchApp() {
        return Boolean.parseBoolean(getMAMS("web_launch_app", "false"));
    }

    public static String getMAMSFindableFeeds(String defaultValue) {
        return getMAMS("findable_feeds", defaultValue);
    }

    public static String getMAMSSupportedFeeds(String defaultValue) {
        return getMAMS("supported_feeds", defaultValue);
    }

    public static String getMAMSAppSearchEnabled(String defaultValue) {
        return getMAMS("search_enabled", defaultValue);
    }

    public static String getMAMSAppSponsoredPagesEnabled(String defaultValue) {
        return getMAMS("sponsored_pages_enabled", defaultValue);
    }

    public static String getMAMSDefaultPortalFeedCode(String defaultValue) {
        return getMAMS("default_portal_feed_code", defaultValue);
    }

    public static String getMAMSFeedMenuItems(String defaultValue) {
        return getMAMS("feed_menu_items", defaultValue);
    }

    public static boolean nielsenRatingsEnabled() {
        return Boolean.parseBoolean(getMAMS("nielsen_ratings_enabled", "false"));
    }

    public static boolean quantcastEnabled() {
        return Boolean.parseBoolean(getMAMS("quantcast_enabled", "false"));
    }

    // #endregion

    // #region Stations (JSON array texts of station objects, and feed codes)

    public static String getFavoriteStations() {
        return getSharedPreference(FAVORITE_STATIONS, null);
    }

    public static void setFavoriteStations(String stations) {
        setSharedPreference(FAVORITE_STATIONS, stations);
    }

    public static String getRecentStations() {
        return getSharedPreference(RECENT_STATIONS, null);
    }

    public static void setRecentStations(String stations) {
        setSharedPreference(RECENT_STATIONS, stations);
    }

    /** The feed family answer (feedFamilyDetailQuery) of the station on screen. */
    public static void setFavoriteStationsFeedFamily(String feedFamily) {
        setSharedPreference(FAVORITE_STATIONS_FEED_FAMILY, feedFamily);
    }

    public static String getFeedStationCode() {
        return getSharedPreference(FEED_STATION_CODE, null);
    }

    public static void setFeedStationCode(String code) {
        setSharedPreference(FEED_STATION_CODE, code);
    }

    public static void setFeedMenuStationCode(String code) {
        setSharedPreference(FEED_MENU_STATION_CODE, code);
    }

    public static void setArtistStationCode(String code) {
        setSharedPreference(ARTIST_STATION_CODE, code);
    }

    public static String getPrimaryStreamingStationCode() {
        return getSharedPreference(PRIMARY_STREAMING_STATION_CODE, null);
    }

    public static void setPrimaryStreamingStationCode(String code) {
        setSharedPreference(PRIMARY_STREAMING_STATION_CODE, code);
    }

    public static String getSecondaryStreamingStationCode() {
        return getSharedPreference(SECONDARY_STREAMING_STATION_CODE, null);
    }

    public static void setSecondaryStreamingStationCode(String code) {
        setSharedPreference(SECONDARY_STREAMING_STATION_CODE, code);
    }

    public static void setAdHocStreamingStationCode(String code) {
        setSharedPreference(AD_HOC_STREAMING_STATION_CODE, code);
    }

    /** The stream last chosen for a feed; the primary stream until one is chosen. */
    public static String getLastStreamingStationCode(String feedCode) {
        // The default is read eagerly: the primary code is looked up even when a stored value
        // exists, and it is null when no primary code was ever set.
        return getSharedPreference(LAST_STREAMING_STATION_CODE + feedCode, getPrimaryStreamingStationCode());
    }

    public static void setLastStreamingStationCode(String feedCode, String code) {
        setSharedPreference(LAST_STREAMING_STATION_CODE + feedCode, code);
    }

    /** The station the FM tuner is on. */
    public static String getRadioStationCode() {
        return getSharedPreference(RADIO_STATION_CODE, null);
    }

    // #endregion

    // #region Screen, typefaces, images

    public static int getHeight() {
        // Real pixels of the display height as the resources report them, not density-independent
        // units.
        return getContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static float getDensity() {
        // The dp-to-pixel factor; for example, 2.0 means 10 dp cover 20 pixels.
        return getContext().getResources().getDisplayMetrics().density;
    }

    // Platform typefaces: the app ships no font files.
    public static Typeface getTypeface() {
        return Typeface.DEFAULT;
    }

    public static Typeface getTypefaceBold() {
        return Typeface.DEFAULT_BOLD;
    }

    public static Typeface getArtistTypeface() {
        return Typeface.SANS_SERIF;
    }

    public static Typeface getArtistTypefaceBold() {
        // Typeface.create makes the bold style of the sans-serif family; the other typeface
        // getters return platform constants unchanged.
        return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    public static Typeface getClipAppTypeface() {
        return Typeface.DEFAULT;
    }

    public static ImageDownloader getSharedImageManager() {
        // Returns the same instance on every call, shared by all callers in the process.
        return sSharedImageManager;
    }

    public static ImageDownloader getPrivateImageManager() {
        return sPrivateImageManager;
    }

    // #endregion
}
