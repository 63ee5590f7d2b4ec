package com.miravo.utility;

/** Where a station feed was opened from, as the station feed start event reports it. */
public enum StationFeedStartSource {
    /**
     * The name appears as is in event text: source=START_SOURCE_FAVORITE.
     */
    START_SOURCE_RECENT,
    START_SOURCE_FAVORITE,
    START_SOURCE_MORE_STATIONS,
    START_SOURCE_NEAR,
    START_SOURCE_FEED
}
