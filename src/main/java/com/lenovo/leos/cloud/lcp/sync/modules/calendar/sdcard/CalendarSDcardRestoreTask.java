/*
 * Calendar restore task that switches to the calendar-specific restore engine, with a file name it
 * resolves, once its LeSync task starts.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.sdcard;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.RestoreEngine;
import com.lenovo.leos.cloud.lcp.sdcard.task.DefProgressReporter;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.io.IOException;

public class CalendarSDcardRestoreTask extends CalendarSDcardTask {

    private String fileName;

    private boolean isLscCalendar = false;

    public CalendarSDcardRestoreTask() {
        super(TaskID.RestoreTaskID.CALENDAR);
    }

    @Override
    protected void startLeSyncTask() throws BusinessException, IOException {
        // Both fields are set before startStandardTask, so any engine requested from then on is
        // the calendar engine with this file name.
        isLscCalendar = true;
        fileName = resolverFileName();
        startStandardTask();
    }

    @Override
    protected RestoreEngine getRestoreEngine(DefProgressReporter progressReporter) {
        // Until startLeSyncTask runs, the plain base engine is returned.
        if (isLscCalendar) {
            return new CalendarRestoreEngine(mContext, progressReporter, fileName);
        } else {
            return new RestoreEngine(mContext, progressReporter);
        }
    }
}
