package com.miravo.utility;

/** Why a stream started, as the stream start event reports it. */
public enum AudioStartReason {
    /**
     * The name appears as is in event text: reason=START_REASON_USER.
     */
    START_REASON_USER
}
