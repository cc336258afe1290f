/*
 * Singleton in-memory bitmap cache keyed by image URL, evicting least recently used entries once
 * the summed bitmap bytes exceed 8 MiB. getInstance is synchronized so only one instance is built,
 * and reads and writes go straight to the LruCache.
 */
package com.lenovo.leos.cloud.sync.appv2.util.icon;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.ImageCache;

public final class IconMemoryCache implements ImageCache {
    private static final int MAX_HARD_CACHE_SIZE = 8 * 1024 * 1024;
    private LruCache<String, Bitmap> hardCache = null;

    private static IconMemoryCache instance = null;

    private IconMemoryCache() {
        initCacheInstance();
    }

    public synchronized static IconMemoryCache getInstance() {
        if (null == instance) {
            instance = new IconMemoryCache();
        }
        return instance;
    }

    private void initCacheInstance() {
        hardCache = new LruCache<String, Bitmap>(MAX_HARD_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes entries in bytes, so a 96x96 ARGB_8888 bitmap has 384 row bytes and costs
                // 384*96 = 36,864 bytes, letting about 227 such icons fit in the budget.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    @Override
    public Bitmap getBitmap(String imageUrl) {
        if (null == imageUrl) {
            return null;
        }
        Bitmap cachedBitmap = hardCache.get(imageUrl);
        if (cachedBitmap != null) {
            return cachedBitmap;
        }
        return null;
    }

    @Override
    public boolean putBitmap(String imageUrl, Bitmap bitmap, String compressFormat) {
        return putBitmap(imageUrl, bitmap);
    }

    @Override
    public boolean putBitmap(String imageUrl, Bitmap bitmap) {
        // Null bitmaps are rejected with false, since LruCache does not accept null values.
        if (null != bitmap) {
            hardCache.put(imageUrl, bitmap);
            return true;
        } else {
            return false;
        }
    }
}
