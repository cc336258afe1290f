package com.lenovo.leos.cloud.sync.clouddisk.safecenter;

import android.content.Context;

import java.io.File;

/**
 * Tells whether a folder is private. A folder is private (BLACK) when it or a folder above it is
 * hidden (its name starts with a dot) or holds a ".nomedia" file, the platform's marks for
 * content kept out of the galleries.
 */
public final class SafeCenterUtils {
    private SafeCenterUtils() {
    }

    public static LesafeState getPathState(Context context, String path) {
        if (path == null) {
            return LesafeState.WHITE;
        }
        for (File dir = new File(path); dir != null; dir = dir.getParentFile()) {
            String name = dir.getName();
            if (name.startsWith(".") || new File(dir, ".nomedia").exists()) {
                return LesafeState.BLACK;
            }
        }
        return LesafeState.WHITE;
    }
}
