/*
 * Contract for a task that takes progress listeners, either set or added, and reports its current
 * status code with a text description.
 */
package com.lenovo.leos.cloud.sync.common.task;

public interface Progressable {
	
    public static final int STATUS_BEFORE_START = 0;
    public static final int STATUS_START = 1;
    public static final int STATUS_ONGOING = 1000;
    public static final int STATUS_END = 10000;

	void setProgressListener(ProgressListener progressListener);
	
	void addProgressListener(ProgressListener progressListener);
	
    public int getProgressStatus();

    public String getStatusDiscription(int progressStatus);
    
}
