package com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.impl;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.ImageCache;

/**
 * 内存中的图片缓存：最近使用的图片，总大小不超过可用内存的八分之一。
 */
public final class ImageMemoryCache implements ImageCache {
    private static final ImageMemoryCache INSTANCE = new ImageMemoryCache();

    private final LruCache<String, Bitmap> cache;

    private ImageMemoryCache() {
        int maxKb = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(Math.max(maxKb, 1024)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static ImageMemoryCache getInstance() {
        return INSTANCE;
    }

    static String cacheKey(String key, String format) {
        return format == null ? key : key + "#" + format;
    }

    @Override
    public boolean putBitmap(String key, Bitmap bitmap) {
        return putBitmap(key, bitmap, null);
    }

    @Override
    public boolean putBitmap(String key, Bitmap bitmap, String format) {
        if (key == null || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        cache.put(cacheKey(key, format), bitmap);
        return true;
    }

    @Override
    public Bitmap getBitmap(String key) {
        if (key == null) {
            return null;
        }
        Bitmap bitmap = cache.get(key);
        if (bitmap != null && bitmap.isRecycled()) {
            cache.remove(key);
            return null;
        }
        return bitmap;
    }
}
