/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the server's tracking policy; no analytics server answers, so nothing is fetched or
 * uploaded. App usage is tracked at most once per 12 hours. */
package com.lenovo.lps.reaper.sdk.server;

import com.lenovo.lps.reaper.sdk.util.Priority;

import java.util.Collections;
import java.util.List;

public class ServerConfig {
    private static final ServerConfig INSTANCE = new ServerConfig();
    private static final long HALF_DAY = 12L * 3600 * 1000;
    private volatile long appUsageTracked;

    public static ServerConfig getInstance() {
        return INSTANCE;
    }

    public boolean isSdkEnabled() {
        return true;
    }

    public boolean shouldUpdateConfig() {
        return false;
    }

    public boolean shouldSendDeviceInfo() {
        return false;
    }

    public Priority getPriority(String category, String action) {
        return Priority.LV1;
    }

    public List<String> getUploadList() {
        return Collections.emptyList();
    }

    /** -1: the local policy decides. */
    public int getReportPolicy() {
        return -1;
    }

    public boolean canTrackAppUsage() {
        return System.currentTimeMillis() - appUsageTracked >= HALF_DAY;
    }

    public void markAppUsageTracked() {
        appUsageTracked = System.currentTimeMillis();
    }
}
