/*
 * Receives a feed's clip stream text with a cached flag, or the failure.
 */
package com.miravo.library.Iadapter;

public interface IClipStreamModelCallback {
    void onClipStreamResult(String feedCode, String clips, boolean cached);
    void onClipStreamException(Exception e);
}
