/*
 * Declares a bitmap cache that stores a bitmap under a key, optionally tagged with a format, and
 * returns it by key.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.cache;

import android.graphics.Bitmap;

public interface ImageCache {
    public static String TAG = "ImageCache";

    boolean putBitmap(String key, Bitmap bitmap);

    boolean putBitmap(String key, Bitmap bitmap, String format);

    Bitmap getBitmap(String key);

}
