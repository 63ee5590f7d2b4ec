/*
 * Receives the feed family answer text, or the exception that stopped it.
 */
package com.miravo.library.Iadapter;

public interface IFeedModelCallback {
    void onFeedResult(String result);
    void onFeedException(Exception e);
}
