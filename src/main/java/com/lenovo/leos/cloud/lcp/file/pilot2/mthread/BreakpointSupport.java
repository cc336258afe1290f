package com.lenovo.leos.cloud.lcp.file.pilot2.mthread;

/**
 * 断点续传的里程表存取。
 */
public interface BreakpointSupport<T> {

    T loadOdometer();

    void removeOdometer();

    void persistOdometer(T odometer);
}
