package com.miravo.library.adapter;

import android.os.Handler;
import android.os.Looper;

import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** What every request adapter shares: the HTTP GET with its query arguments, and the worker threads. */
public abstract class ModelAdapter {

    // Daemon threads, so a finished program does not wait on idle workers.
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(r -> {
        // Daemon, so an idle or unfinished worker does not keep the process alive.
        Thread thread = new Thread(r, "ModelAdapter");
        thread.setDaemon(true);
        return thread;
    });

    /** Runs request on a worker thread; its result or failure (either may be null) is handed over on the main thread. */
    public static <T> void async(final Callable<T> request, final Consumer<T> onResult, final Consumer<Exception> onFailure) {
        try { General.Log.v(); } catch (Exception e) { }
        // Results always go to the main looper, whichever thread called async.
        final Handler main = new Handler(Looper.getMainLooper());
        sExecutor.execute(() -> {
            try {
                final T result = request.call();
                // A null result is still posted; only a null onResult skips the hand-over.
                if (onResult != null) main.post(() -> onResult.accept(result));
            } catch (final Exception e) {
                try { General.Log.w(e.toString()); } catch (Exception ex) { }
                if (onFailure != null) main.post(() -> onFailure.accept(e));
            }
        });
    }

    /**
     * GET of url with the key/value pairs (pairs with a null value left out) plus app_key and
     * device_id as URL-encoded query arguments; the body, or an IOException for a non-2xx answer.
     */
    public static String request(String url, String... keyValues) throws IOException {
        try { General.Log.v(url); } catch (Exception e) { }
        StringBuilder builder = new StringBuilder(url);
        // Appended after the caller's pairs, so a caller that also passes app_key or device_id
        // puts that key in the query twice.
        String[] common = { "app_key", LocalModel.getAppKey(), "device_id", LocalModel.getDeviceId() };
        for (String[] pairs : new String[][] { keyValues, common }) {
            // Keys and values alternate; an odd trailing key with no value is ignored.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (pairs[i + 1] == null) continue;
                builder.append(builder.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.toString()).openConnection();
        // At most 15 s to connect and 30 s between reads; a timeout surfaces as an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            // Integer division keeps only the class of the code: 200 and 204 pass, while 304 gives
            // 3 and 404 gives 4, and both fail.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + builder);
            }
            try (InputStream in = connection.getInputStream()) {
                // The body is decoded as UTF-8 whatever charset the answer declares.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs after the body has been read or the error thrown, so the connection is never
            // left open.
            connection.disconnect();
        }
    }

    /** request() for synchronous callers that treat a failure as "no answer": null instead of an exception. */
    static String requestOrNull(String url, String... keyValues) {
        // Catches runtime exceptions as well, including a malformed URL, and turns them into null.
        try {
            return request(url, keyValues);
        } catch (Exception e) {
            try { General.Log.w(e.toString()); } catch (Exception ex) { }
            return null;
        }
    }
}
