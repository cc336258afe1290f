package com.lenovo.pilot;

/**
 * Hears the bytes moved by one HTTP request of OssManager; returning false aborts it.
 */
interface OssManagerListener {
    boolean onProgress(long completed, long total, Object userInfo);

    /** Milliseconds at least between two progress reports. */
    long getProgressInterval();
}
