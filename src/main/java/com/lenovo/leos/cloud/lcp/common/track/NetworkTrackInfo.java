/*
 * Immutable connectivity snapshot: the type and status bit strings plus the creation time in
 * milliseconds, which AsyncTaskEventTrackUtil.isNeedCheck compares with event times.
 */
package com.lenovo.leos.cloud.lcp.common.track;

public class NetworkTrackInfo {

    private long time;
    private String status;
    private String type;
    
    public NetworkTrackInfo(String type, String networkStatus) {
        // The time is taken when the snapshot is built, after the probes finish, not when they
        // start.
        this.time = System.currentTimeMillis();
        this.status = networkStatus;
        this.type = type;
    }
    
    public String getType() {
        return type;
    }
    
    public String getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }


}
