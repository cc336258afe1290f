/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the start-up work: sends what is pending. */
package com.lenovo.lps.reaper.sdk;

class StartupTask implements Runnable {
    private final AnalyticsTracker2 tracker;

    StartupTask(AnalyticsTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.sendPendingEvents(false);
    }
}
