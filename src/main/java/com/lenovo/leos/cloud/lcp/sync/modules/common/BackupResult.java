/*
 * Extends the shared task result with flags for whether a backup ran; only the backuped flag shows
 * in its string form.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common;

public class BackupResult extends TaskResult {
    private static final long serialVersionUID = 4624177455276222544L;
    public boolean backuped = false;
    public boolean newTimeSum = false;

    public String toString() {
        return super.toString() + "; backuped:" + backuped;
    }
}
