package com.lenovo.base.lib.ClassCache.disklrucache;

import android.content.Context;

import java.io.File;

/**
 * Where the class cache keeps its files.
 */
public final class Util {
    private static final String CACHE_DIR_NAME = "class_cache";

    private Util() {
    }

    /**
     * The cache folder under the app's cache directory, made when missing; null when it cannot be
     * made.
     */
    public static File getCacheDir(Context context) {
        File base = context.getCacheDir();
        if (base == null) {
            return null;
        }
        File dir = new File(base, CACHE_DIR_NAME);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }
}
