package com.lenovo.leos.cloud.lcp.common.util;

import java.io.File;

/**
 * File clean-up around packed app data.
 */
public final class ZipUtil {
    private ZipUtil() {
    }

    /**
     * Deletes everything inside the folder (the folder itself stays).
     *
     * @return false when path is not a folder or something could not be deleted
     */
    public static boolean delAllFile(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            return false;
        }
        boolean ok = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    ok &= delAllFile(child.getAbsolutePath());
                }
                ok &= child.delete();
            }
        }
        return ok;
    }
}
