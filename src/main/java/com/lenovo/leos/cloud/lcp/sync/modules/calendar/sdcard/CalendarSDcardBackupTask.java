/*
 * Calendar backup task that starts the standard backup only when the device is on API level 14 or
 * later, calendar support initialises and there is at least one item to back up. The item count
 * adds calendar events and, when calendar support sync is available, reminders and birthdays. The
 * engine hook returns the calendar-specific engine when the LeSync SD card option is on, otherwise
 * the plain base engine.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.sdcard;

import android.os.Build;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.BackupEngine;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue.AppFeatrue;
import com.lenovo.leos.cloud.lcp.sdcard.task.DefProgressReporter;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.BirthDayDaoImp;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.LeReminderDaoImp;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;

import java.io.IOException;

public class CalendarSDcardBackupTask extends CalendarSDcardTask {

    public CalendarSDcardBackupTask() {
        super(TaskID.BackupTaskID.CALENDAR);
    }

    @Override
    protected void startLeSyncTask() throws BusinessException, IOException {
        // calendar backup needs API level 14 (Ice Cream Sandwich) or later
        if (Build.VERSION.SDK_INT >= 14) {
            // If calendar support does not initialise, the method returns with nothing started and
            // no result set here.
            if(AppFeatrue.initSupportCalendar(ContextUtil.getContext())) {
                if(getCalendarCount() == 0) {
                    // Nothing to back up: the result code is set to 110 and the standard task is
                    // not started.
                    result = 110;
                } else {
                    startStandardTask();
                }
            }
        }
    }

    private int getCalendarCount() {
        CalendarDaoImpl cd = new CalendarDaoImpl();
        int result = cd.getEventCount();
        if(CalendarSupportUtils.isSyncAvailable()) {
            LeReminderDaoImp ld = new LeReminderDaoImp();
            result += ld.getTotalCount();
            BirthDayDaoImp bd = new BirthDayDaoImp();
            result += bd.getTotalCount();
        }
        return result;
    }

    @Override
    protected BackupEngine getBackupEngine(DefProgressReporter progressReporter) {
        if (LCPOptions.I().isLeSyncSdcard()) {
            return new CalendarBackupEngine(mContext, progressReporter);
        } else {
            return new BackupEngine(mContext, progressReporter);
        }
    }
}
