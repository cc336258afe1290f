/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the online-configuration fetch; there is no analytics server to ask. */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.util.Logger;

public class ServerConfigTask implements Runnable {
    @Override
    public void run() {
        Logger.status("no online configuration to fetch");
    }
}
