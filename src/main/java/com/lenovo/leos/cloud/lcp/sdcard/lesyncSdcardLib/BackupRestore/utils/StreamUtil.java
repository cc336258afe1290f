package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers of the storage scanners.
 */
final class StreamUtil {

    private StreamUtil() {
    }

    /** Closes the stream if there is one; a failure to close is only logged. */
    static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtil.w(e);
        }
    }
}
