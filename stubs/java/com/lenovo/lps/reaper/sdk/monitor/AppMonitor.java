/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the app-state monitor; it only records whether it runs. */
package com.lenovo.lps.reaper.sdk.monitor;

import android.content.Context;

public class AppMonitor {
    private static AppMonitor instance;
    private volatile boolean running;

    public static synchronized AppMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new AppMonitor();
        }
        return instance;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }
}
