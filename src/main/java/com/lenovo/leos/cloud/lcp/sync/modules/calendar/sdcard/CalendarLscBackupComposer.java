/*
 * Calendar backup composer that writes the backup file as calendar.vcs inside the given folder and
 * reports the composer's parent folder as the file path.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.sdcard;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.CalendarBackupComposer;

import java.io.File;

public class CalendarLscBackupComposer extends CalendarBackupComposer {

    public CalendarLscBackupComposer(Context context) {
        super(context);
    }

    @Override
    protected String getFilePath() {
        return mParentFolderPath;
    }

    @Override
    protected String getFileName(File calendarFile) {
        // Example: a folder /sd/backup gives /sd/backup/calendar.vcs.
        return calendarFile.getAbsolutePath() + File.separator + CalendarSDcardTask.CALENDAR_FILE_NAME;
    }
}
