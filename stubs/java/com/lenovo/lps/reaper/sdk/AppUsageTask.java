/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the app-usage report; dropped. */
package com.lenovo.lps.reaper.sdk;

import com.lenovo.lps.reaper.sdk.util.Logger;

class AppUsageTask implements Runnable {
    private final AnalyticsTracker2 tracker;

    AppUsageTask(AnalyticsTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        Logger.status("app usage dropped");
    }
}
