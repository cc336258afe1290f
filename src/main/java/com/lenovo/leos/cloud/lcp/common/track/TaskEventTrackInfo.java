/*
 * Immutable record of one tracked task result, stamped with its creation time so that network
 * checks can tell whether a snapshot is newer than the event.
 */
package com.lenovo.leos.cloud.lcp.common.track;

public class TaskEventTrackInfo {
    private long time;
    private String event;
    private int resultCode;
    private int cost;
    private int number;
    private String urlStr;
    private String rootCauseMsg;
    
    public String getUrlStr() {
		return urlStr;
	}

	public String getEvent() {
		return event;
	}

	public int getResultCode() {
		return resultCode;
	}

	public int getCost() {
		return cost;
	}

	/**
	 * Returned as a String because it goes straight into a string parameter slot; for example, 12
	 * becomes "12".
	 */
	public String  getNumber() {
	    return String.valueOf(number);
	}

    public long getTime() {
        return time;
    }
    
    public String getRootCauseMsg() {
		return rootCauseMsg;
	}

    public TaskEventTrackInfo( String event, int resultCode, int cost, int number, String urlStr,String rootCauseMsg) {
        // The time is taken at construction, which happens on the caller's thread before the task
        // is queued.
        this.time = System.currentTimeMillis();
        this.event = event;
        this.resultCode = resultCode;
        this.cost = cost;
        this.number = number;
        this.urlStr = urlStr;
        this.rootCauseMsg = rootCauseMsg;
    }
    
    
}
