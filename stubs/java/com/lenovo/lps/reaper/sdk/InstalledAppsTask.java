/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the installed-apps report; dropped. */
package com.lenovo.lps.reaper.sdk;

import com.lenovo.lps.reaper.sdk.util.Logger;

class InstalledAppsTask implements Runnable {
    private final AnalyticsTracker2 tracker;
    private final boolean withLocation;

    InstalledAppsTask(AnalyticsTracker2 tracker, boolean withLocation) {
        this.tracker = tracker;
        this.withLocation = withLocation;
    }

    @Override
    public void run() {
        Logger.status("installed apps dropped (location=" + withLocation + ")");
    }
}
