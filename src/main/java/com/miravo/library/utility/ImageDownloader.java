package com.miravo.library.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;
import android.widget.ImageView;

import com.miravo.library.adapter.ModelAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/** Fetches images over HTTP off the main thread and keeps them in memory (LocalModel holds a shared and a private one). */
public class ImageDownloader {

    /**
     * The size counts entries, not bytes, so this holds at most 64 bitmaps whatever their size.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(64);
    // The last URL asked for each view, so a slower older answer cannot replace a newer image.
    // Not the view's tag: callers keep their own values there. Main thread only.
    private final Map<ImageView, String> mRequested = new WeakHashMap<ImageView, String>();

    /**
     * Without a view the image is only cached and reported through onImageCached (a null bitmap when
     * the download failed). With a view it is set on the view when the callback (if any) agrees.
     * width and height above 0 scale the image to that size; options is unused.
     */
    public void download(final String url, final int width, final int height, final ImageView view, Object options, final IImageDownloaderCallback callback) {
        try { General.Log.v(url); } catch (Exception e) { }
        if (view != null) {
            // Recorded before the empty-url return, so an empty url still makes an older pending
            // answer for this view stale.
            mRequested.put(view, url);
        }
        if (url == null || url.isEmpty()) {
            return;
        }
        // The size is part of the key: "a.png@100x100" and "a.png@0x0" are cached apart.
        final String key = url + "@" + width + "x" + height;
        ModelAdapter.async(() -> {
            Bitmap bitmap = mCache.get(key);
            if (bitmap == null) {
                bitmap = fetch(url, width, height);
                // fetch throws rather than return null, so no null is ever put here. Two requests
                // for one key at once both fetch.
                mCache.put(key, bitmap);
            }
            return bitmap;
        }, bitmap -> onDownloaded(url, bitmap, view, callback), e -> onDownloaded(url, null, view, callback));
    }

    private void onDownloaded(String url, Bitmap bitmap, ImageView view, IImageDownloaderCallback callback) {
        try { General.Log.v(url); } catch (Exception e) { }
        if (view == null) {
            if (callback != null) callback.onImageCached(Uri.parse(url), bitmap);
            return;
        }
        // A failed or outdated answer leaves the view showing whatever it has.
        if (bitmap == null || !url.equals(mRequested.get(view))) {
            return;
        }
        // Cleared once answered, so a repeat answer for the same url is dropped.
        mRequested.remove(view);
        if (callback == null || callback.onShouldImageBeShown(view)) {
            view.setImageBitmap(bitmap);
        }
    }

    private static Bitmap fetch(String url, int width, int height) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A stalled server ends as a failure after 15 s to connect or 30 s between reads.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try (InputStream in = connection.getInputStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Not an image: " + url);
            }
            // Scales to exactly width by height; the aspect ratio is not kept.
            return (width > 0 && height > 0) ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap;
        } finally {
            // Runs after try-with-resources has closed the stream.
            connection.disconnect();
        }
    }
}
