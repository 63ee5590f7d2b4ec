/*
 * Gives the media browser service its server access. resolveMAMSURL joins the configured server
 * URL (else the production URL resource) with a query resource, and every request, event and
 * stream poll is sent to a URL built that way. The static requests and events need only a context.
 * The stream poller and the location listener belong to the instance and hand their results to the
 * subclass through onFeedExpired and onLocationChanged. eventStreamStartRequest and
 * eventStreamStart share one static start time, so the request must be marked before the start is
 * reported.
 */
package com.miravo.audio.library.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.SystemClock;
import android.service.media.MediaBrowserService;
import android.text.TextUtils;

import com.miravo.audio.library.R;
import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.ConfigModelAdapter;
import com.miravo.library.adapter.EventModelAdapter;
import com.miravo.library.adapter.FavoritesModelAdapter;
import com.miravo.library.adapter.MAMSModelAdapter;
import com.miravo.library.adapter.StreamPollModelAdapter;
import com.miravo.library.utility.General;
import com.miravo.utility.AudioStartReason;
import com.miravo.utility.AudioStopReason;
import com.miravo.utility.StationFeedStartSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server side of the media browser: URLs, application/config/favorites requests, events,
 * the stream poll and location updates. Requests and events need only a context, so they are
 * static for the screens to share.
 */
public abstract class WebPollingService extends MediaBrowserService {

    /**
     * 30 s between stream polls, given to the poller together with onFeedExpired as its expiry
     * callback.
     */
    private static final long POLL_INTERVAL = 30000;

    // Coarse updates: a new position only re-fetches the application for the near-me menu.
    private static final long LOCATION_INTERVAL = 300000;
    /**
     * Updates come at most every five minutes (300000 ms) and after a move of at least 1000 m.
     */
    private static final float LOCATION_DISTANCE = 1000;

    /**
     * Static, so it is shared across instances; only eventStreamStartRequest sets it.
     */
    private static long mStreamStartRequestTime;

    /**
     * Polls one feed at a time and calls onFeedExpired with the expired feed codes.
     */
    private final StreamPollModelAdapter mPoller = new StreamPollModelAdapter(POLL_INTERVAL, this::onFeedExpired);

    /**
     * Held in a field so removeUpdates receives the same listener object that was registered.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            WebPollingService.this.onLocationChanged(location);
        }
    };

    public abstract boolean isStreaming();

    /**
     * Called by the poller when feeds expire.
     */
    protected abstract void onFeedExpired(String[] feedCodes);

    /**
     * Called on each coarse network-provider fix after requestLocationUpdates.
     */
    protected abstract void onLocationChanged(Location location);

    // URLs

    public static String resolveMAMSURL(Context context, String query) {
        try { General.Log.v(query); } catch (Exception ex) {}
        // An unset or empty server setting falls back to the productionURL resource; the query is
        // appended as is, with no separator added.
        String base = LocalModel.getSharedPreference("SettingsActivity.SERVER_URL", null);
        if (TextUtils.isEmpty(base)) {
            base = context.getString(R.string.productionURL);
        }
        return base + query;
    }

    public static String resolveMAMSAppContentHost(Context context, String query) {
        try { General.Log.v(query); } catch (Exception ex) {}
        // Content is served by the same host as the application settings.
        return resolveMAMSURL(context, query);
    }

    // Requests

    public static void getMAMSApplication(Context context, IMAMSModelCallback callback) {
        try { General.Log.v(); } catch (Exception ex) {}
        // The answer reaches the callback; the synchronous variants below return the response
        // directly instead.
        new MAMSModelAdapter(callback).get(resolveMAMSURL(context, context.getString(R.string.applicationSettingsQuery)));
    }

    public static String getMAMSApplicationSynchronously(Context context) {
        try { General.Log.v(); } catch (Exception ex) {}
        return new MAMSModelAdapter().getSynchronously(resolveMAMSURL(context, context.getString(R.string.applicationSettingsQuery)));
    }

    public static String getFavoriteStationsSynchronously(Context context) {
        try { General.Log.v(); } catch (Exception ex) {}
        return new FavoritesModelAdapter().getSynchronously(resolveMAMSURL(context, context.getString(R.string.mobileFavoritesGetQuery)));
    }

    public static JSONObject getConfigSynchronously(Context context) {
        try { General.Log.v(); } catch (Exception ex) {}
        return new ConfigModelAdapter().getSynchronously(resolveMAMSURL(context, context.getString(R.string.mobileDevicesConfigureQuery)));
    }

    // Stream Polling

    public void poll(String feedCode) {
        try { General.Log.v(feedCode); } catch (Exception ex) {}
        // The host comes from LocalModel's context, while the query string comes from this
        // service's resources.
        mPoller.poll(resolveMAMSAppContentHost(LocalModel.getContext(), getString(R.string.mobileStreamPollQuery)), feedCode);
    }

    // Location Updates

    public void requestLocationUpdates() {
        try { General.Log.v(); } catch (Exception ex) {}
        try {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, mLocationListener);
        } catch (Exception ex) {
            // Without permission or provider the menus are built without a position.
            try { General.Log.w(ex.toString()); } catch (Exception ex2) {}
        }
    }

    public void stopListeningForLocationUpdates() {
        try { General.Log.v(); } catch (Exception ex) {}
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
    }

    // Events

    private static void event(int query, String feedCode, String source, String reason, String extra1, String extra2) {
        // query is a string resource id and is resolved here, so callers pass R.string ids.
        Context context = LocalModel.getContext();
        new EventModelAdapter().get(resolveMAMSURL(context, context.getString(query)), feedCode, source, reason, extra1, extra2);
    }

    public static void eventAppStart() {
        try { General.Log.v(); } catch (Exception ex) {}
        event(R.string.mobileEventsAppStart, null, null, null, null, null);
    }

    public static void eventAppStartFocus() {
        try { General.Log.v(); } catch (Exception ex) {}
        event(R.string.mobileEventsAppFocus, null, null, null, null, null);
    }

    public static void eventAppStop() {
        try { General.Log.v(); } catch (Exception ex) {}
        event(R.string.mobileEventsAppStop, null, null, null, null, null);
    }

    public static void eventAppStopFocus() {
        try { General.Log.v(); } catch (Exception ex) {}
        event(R.string.mobileEventsAppUnfocus, null, null, null, null, null);
    }

    public static void eventStationFeedStart(StationFeedStartSource source, String feedCode) {
        try { General.Log.v(feedCode); } catch (Exception ex) {}
        // The enum's name is sent, or null when no source is given.
        event(R.string.mobileEventsStationFeedStart, feedCode, (source == null) ? null : source.name(), null, null, null);
    }

    public static void eventStationFeedStop(String feedCode) {
        try { General.Log.v(feedCode); } catch (Exception ex) {}
        event(R.string.mobileEventsStationFeedStop, feedCode, null, null, null, null);
    }

    public static void eventStreamStartRequest() {
        try { General.Log.v(); } catch (Exception ex) {}
        // Nothing is sent yet: the stream start reports how long the start took from here.
        mStreamStartRequestTime = SystemClock.elapsedRealtime();
    }

    public static void eventStreamStart(AudioStartReason reason, String feedCode) {
        try { General.Log.v(feedCode); } catch (Exception ex) {}
        // extra1 is the milliseconds since the request was marked: a request at 10000 and a start
        // at 12500 send "2500".
        event(R.string.mobileEventsStreamStart, feedCode, null, (reason == null) ? null : reason.name(), String.valueOf(SystemClock.elapsedRealtime() - mStreamStartRequestTime), null);
    }

    public static void eventStreamStop(AudioStopReason reason, String feedCode, String extra1, String extra2) {
        try { General.Log.v(feedCode); } catch (Exception ex) {}
        // reason is sent as its enum name; extra1 and extra2 are passed through unchanged.
        event(R.string.mobileEventsStreamStop, feedCode, null, (reason == null) ? null : reason.name(), extra1, extra2);
    }

    // Stations

    /** The feed codes of a JSON array of stations, comma separated as feed_codes takes them. */
    public static String delimitidStationCodesFromSupportedStations(String stations) {
        try { General.Log.v(); } catch (Exception ex) {}
        // Separators go only between codes: [{"feed_code":"A"},{"feed_code":"B"}] gives "A,B".
        StringBuilder codes = new StringBuilder();
        try {
            JSONArray stationArray = new JSONArray(stations);
            for (int i = 0; i < stationArray.length(); i++) {
                codes.append(codes.length() > 0 ? "," : "").append(General.getText(stationArray.getJSONObject(i), "feed_code"));
            }
        } catch (Exception ex) {}
        return codes.toString();
    }

    /** A spoken FM frequency comes without its decimal ("one oh one five" is 1015): 1015 becomes 101.5. */
    public static String insertFrequencyDecimal(String query) {
        try { General.Log.v(query); } catch (Exception ex) {}
        // Only whole numbers of 870 to 1079 (87.0 to 107.9 FM); AM frequencies such as 1200 stay.
        return query.replaceAll("(?<![\\d.])(8[7-9]|9\\d|10[0-7])(\\d)(?![\\d.])", "$1.$2");
    }
}
