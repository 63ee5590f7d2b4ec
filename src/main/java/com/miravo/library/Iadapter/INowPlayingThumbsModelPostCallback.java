/*
 * Receives the thumb state the server now holds, or the failure of the request.
 */
package com.miravo.library.Iadapter;

public interface INowPlayingThumbsModelPostCallback {
    void onNowPlayingThumbsPostResult(String thumbState);
    void onNowPlayingThumbsPostException(Exception e);
}
