package com.lenovo.leos.cloud.sync.photo.cache;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The photo screens' thumbnail cache (memory first, then files), in the older form that takes the
 * caller's context. The caches themselves are the engine's
 * {@link com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.ImageCacheProxy}, which find their
 * own folders, so both forms share one store.
 */
public final class ImageCacheProxy {

    private ImageCacheProxy() {
    }

    public static Bitmap getBitmap(Context context, String key) {
        return com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.ImageCacheProxy.getBitmap(key);
    }

    public static boolean putBitmap(Context context, String key, Bitmap bitmap) {
        return com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.ImageCacheProxy.putBitmap(key, bitmap);
    }

    /** format names the scaled size the bitmap was made for, so each size is kept apart. */
    public static boolean putBitmap(Context context, String key, Bitmap bitmap, String format) {
        return com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.ImageCacheProxy.putBitmap(key, bitmap, format);
    }
}
