/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the upload of stored events; nothing is stored, so nothing is sent. */
package com.lenovo.lps.reaper.sdk.task;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.util.Logger;

public class UploadTask implements Runnable {
    private final boolean standAlone;

    public UploadTask(Context context, boolean standAlone) {
        this.standAlone = standAlone;
    }

    @Override
    public void run() {
        Logger.status("upload: no events stored (standAlone=" + standAlone + ")");
    }
}
