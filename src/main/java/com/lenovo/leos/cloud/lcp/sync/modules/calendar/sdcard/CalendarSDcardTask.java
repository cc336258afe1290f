/*
 * Base calendar SD card task holding the shared backup file name, with empty before-task and
 * LeSync-start hooks; the backup and restore tasks override the LeSync one.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.sdcard;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sdcard.task.SDCardLocalTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.io.IOException;

public class CalendarSDcardTask extends SDCardLocalTask {

	public static final String CALENDAR_FILE_NAME = "calendar.vcs";
	
	public CalendarSDcardTask(TaskID taskID) {
		super(taskID);
	}

	@Override
	protected void beforeTask() throws IOException {
	}

	@Override
	protected void startLeSyncTask() throws BusinessException, IOException {
	}

}
