/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the device-info report; dropped. */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.util.Logger;

public class DeviceInfoTask implements Runnable {
    private final boolean urgent;

    public DeviceInfoTask(boolean urgent) {
        this.urgent = urgent;
    }

    @Override
    public void run() {
        Logger.status("device info dropped (urgent=" + urgent + ")");
    }
}
