package com.miravo.utility;

/** Why a stream stopped, as the stream stop event reports it. */
public enum AudioStopReason {
    /**
     * The name appears as is in event text, e.g. reason=STOP_REASON_USER.
     */
    STOP_REASON_FAILURE,
    STOP_REASON_USER
}
