package com.miravo.library.Iadapter;

public interface IMAMSModelCallback {
    void onMAMSApplicationResult(String applicationContext);
    void onMAMSApplicationException(Exception e);
}
