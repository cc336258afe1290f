/*
 * Adds status setting and percentage progress reporting to the calendar listener constants.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.listener;

public interface SubTaskStepListener extends CalendarStepListener {
	
	public static final int DEFAULT_PROGRESS_TOTAL = 100;
	
	public void setCurrentStauts(int step);
	
	public void notifyProgress(int currentProgress);
}
