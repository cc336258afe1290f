/*
 * Exposes a memory cache and a file-system cache, both ImageCache singletons, through static
 * methods. A write goes to memory at once and to the file cache on a new background thread. A
 * combined read tries memory first and falls back to the file cache. Every method fetches both
 * singletons on first use if either is still unset.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.cache;

import android.graphics.Bitmap;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.impl.ImageFileSystemCache;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.impl.ImageMemoryCache;

/**
 * 图片缓存管理类（保存在内存和文件中）
 */
public final class ImageCacheProxy {
    private static ImageCache memoryCache;
    private static ImageCache fileSystemCache;

    private ImageCacheProxy() {}

    private static void initCache() {
        memoryCache = ImageMemoryCache.getInstance();
        fileSystemCache = ImageFileSystemCache.getInstance();
    }

    public static boolean putBitmap(final String key, final Bitmap bitmap) {
        return putBitmap(key, bitmap, null);
    }

    /**
     * format reaches only the file cache, because the memory cache always gets the two-argument
     * put.
     */
    public static boolean putBitmap(final String key, final Bitmap bitmap, final String format /*异步时用的：满足不同格式化大小图片的Key*/) {
        if (fileSystemCache == null || memoryCache == null) {
            initCache();
        }
        // The result reflects only the memory put. The file write runs later on its own thread and
        // its result is discarded, so true says nothing about the file copy.
        boolean isOk = memoryCache.putBitmap(key, bitmap);
        new Thread(new Runnable() {
            @Override
            public void run() {
                fileSystemCache.putBitmap(key, bitmap, format);
            }
        }).start();
        return isOk;
    }

    public static Bitmap getMemoryCachedBitmap(String key) {
        if (fileSystemCache == null || memoryCache == null) {
            initCache();
        }
        return memoryCache.getBitmap(key);
    }

    public static Bitmap getFileCachedBitmap(String key) {
        if (fileSystemCache == null || memoryCache == null) {
            initCache();
        }
        return fileSystemCache.getBitmap(key);
    }

    public static Bitmap getBitmap(String key) {
        if (fileSystemCache == null || memoryCache == null) {
            initCache();
        }
        // A file hit is not copied back into memory, so later reads of that key keep going to the
        // file cache.
        Bitmap bitmap = memoryCache.getBitmap(key);
        if (bitmap != null)
            return bitmap;
        return fileSystemCache.getBitmap(key);
    }
}
