/*
 * Starts a two-way cloud sync of the calendar through the shared cloud sync API and hands that API
 * back so callers can follow or cancel it. Backup and restore are not handled here and return
 * null.
 */
package com.lenovo.leos.cloud.sync.calendar.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.common.manager.LcpSyncManager;

public class NetCalendarManagerImpl implements LcpSyncManager {
    private static final NetCalendarManagerImpl instance = new NetCalendarManagerImpl();

    public static NetCalendarManagerImpl getInstance() {
        return instance;
    }

    private NetCalendarManagerImpl() {
    }

    public LCPSyncAPI startSync(Context context,
                                ProgressListener progressListener,
                                Object... objects)
            throws UnSupportedTaskTypeException, DuplicateTaskException {

        LCPSyncAPI calendarSyncTask = LCPSyncAPICloudImpl.getInstance();
        // The listener is registered before sync starts so that progress for the calendar sync
        // task reaches the caller; the context and extra arguments are not used.
        calendarSyncTask.setProgressListenter(TaskID.SyncTaskID.CALENDAR, progressListener);
        calendarSyncTask.sync(TaskID.SyncTaskID.CALENDAR);
        return calendarSyncTask;
    }

    public LCPSyncAPI startBackup(Context context, ProgressListener progressListener, Object... objects)
            throws UnSupportedTaskTypeException, DuplicateTaskException {
        // Callers get no task object from this manager for backup or restore.
        return null;
    }

    public LCPSyncAPI startRestore(Context context, ProgressListener progressListener, Object... objects) throws UnSupportedTaskTypeException, DuplicateTaskException {
        return null;
    }

}
