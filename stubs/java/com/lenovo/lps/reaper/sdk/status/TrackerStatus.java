/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): whether the tracker has been initialized. */
package com.lenovo.lps.reaper.sdk.status;

import com.lenovo.lps.reaper.sdk.core.SessionManager;

public class TrackerStatus {
    private static final TrackerStatus INSTANCE = new TrackerStatus();

    public static TrackerStatus getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return SessionManager.getInstance().isInitialized();
    }
}
