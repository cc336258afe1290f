package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip;

/**
 * Helpers of the zip backup/restore code.
 */
public final class BackupRestoreUtils {

    private BackupRestoreUtils() {
    }

    /** Log tags. */
    public static final class LogTag {
        public static final String RESTORE = "BackupRestore/Restore";

        private LogTag() {
        }
    }

    public static final class FileUtils {
        private FileUtils() {
        }

        /**
         * The last part of a path or URL: "/a/b/c.png" gives "c.png"; null gives null.
         */
        public static String getFileNameWithPath(String path) {
            if (path == null) {
                return null;
            }
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }
}
