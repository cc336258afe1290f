package com.lenovo.pilot;

/**
 * Hears the progress of an object transfer; returning false cancels it.
 */
public interface PilotOssListener {
    boolean onProgress(TaskStatus status, long completed, long total, Object userData, int errorCode);
}
