/*
 * Receives the application settings JSON text, or the failure of that request.
 */
package com.miravo.library.Iadapter;

public interface IMAMSModelCallback {
    void onMAMSApplicationResult(String application);
    void onMAMSApplicationException(Exception e);
}
