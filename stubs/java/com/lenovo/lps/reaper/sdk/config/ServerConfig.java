/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the online configuration; no analytics server answers, so it holds no values and every
 * event is wanted. Installed apps are tracked at most once a day. */
package com.lenovo.lps.reaper.sdk.config;

public class ServerConfig {
    private static final ServerConfig INSTANCE = new ServerConfig();
    private static final long DAY = 24L * 3600 * 1000;
    private volatile long installedAppsTracked;

    public static ServerConfig getInstance() {
        return INSTANCE;
    }

    public Object getConfig(String key) {
        return null;
    }

    public long getUpdateTime() {
        return -1;
    }

    public boolean needReport(String category, String action, double value) {
        return isEventNeeded(category, action, value);
    }

    public boolean isEventNeeded(String category, String action, double value) {
        return category != null && action != null;
    }

    public boolean canTrackInstalledApps() {
        return System.currentTimeMillis() - installedAppsTracked >= DAY;
    }

    public void markInstalledAppsTracked() {
        installedAppsTracked = System.currentTimeMillis();
    }
}
