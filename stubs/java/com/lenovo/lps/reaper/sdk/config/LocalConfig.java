/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the tracker's local configuration. */
package com.lenovo.lps.reaper.sdk.config;

import com.lenovo.lps.reaper.sdk.setting.TrackerSettings;

public class LocalConfig {
    private static final LocalConfig INSTANCE = new LocalConfig();
    private volatile int cacheSize;

    public static LocalConfig getInstance() {
        return INSTANCE;
    }

    public void setCacheSize(int size) {
        cacheSize = size;
    }

    public boolean isInitialEventEnabled() {
        return true;
    }

    public boolean isEnabled() {
        return true;
    }

    /** -1: no upload at start-up. */
    public int getReportPolicy() {
        return -1;
    }

    public String getAppKey() {
        return TrackerSettings.getInstance().getAppToken();
    }

    public String getChannel() {
        return TrackerSettings.getInstance().getChannel();
    }

    public String getVersion() {
        return TrackerSettings.getInstance().getAppVersionName();
    }
}
