/*
 * Callbacks from the image downloader: whether to show a fetched image, and cache-only results.
 */
package com.miravo.library.utility;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

public interface IImageDownloaderCallback {
    boolean onShouldImageBeShown(ImageView imageView);
    void onImageCached(Uri imageUri, Bitmap bitmap);
}
