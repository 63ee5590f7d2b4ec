package com.miravo.library.adapter;

import com.miravo.library.utility.General;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Reports an event (the mobileEvents* queries); fire and forget, null arguments are left out. */
public class EventModelAdapter extends ModelAdapter {

    // One worker for all events, so they reach the server in the order they were sent.
    private static final ExecutorService sEventExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "EventModelAdapter");
        // Daemon, so a worker that is still queued does not hold up the end of the process.
        thread.setDaemon(true);
        return thread;
    });

    public void get(final String url, final String feedCode, final String source, final String reason, final String extra1, final String extra2) {
        try { General.Log.v(); } catch (Exception e) { }
        // Failures are only logged; nothing is retried and nothing reaches the caller. Queued
        // events wait without limit.
        sEventExecutor.execute(() -> requestOrNull(url, "feed_code", feedCode, "source", source, "reason", reason, "extra1", extra1, "extra2", extra2));
    }
}
