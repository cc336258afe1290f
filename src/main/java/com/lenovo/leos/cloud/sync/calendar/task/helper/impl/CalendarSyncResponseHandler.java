/*
 * Applies the response to a calendar backup or restore and counts adds, updates and deletes in a
 * TaskResult. A nonzero result code skips the traversal and is returned as it came. Backup
 * handling only updates the cid-to-sid records in PrivateDBHelper, while restore handling writes
 * the returned calendars into the local store through the DAO. Both rely on TaskCache having been
 * filled by CalendarChecksumBuilder earlier in the run.
 */
package com.lenovo.leos.cloud.sync.calendar.task.helper.impl;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.sync.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.sync.calendar.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.sync.calendar.protocol.CalendarBackupResponse;
import com.lenovo.leos.cloud.sync.calendar.protocol.CalendarRestoreResponse;
import com.lenovo.leos.cloud.sync.calendar.task.cache.TaskCache;
import com.lenovo.leos.cloud.sync.calendar.task.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.common.task.Task;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskResult;
import com.lenovo.leos.cloud.sync.common.util.Utility;

public class CalendarSyncResponseHandler implements SyncResponseHandler {
    
    private Context context;
    private CalendarDao dao;
    private Task superTask;
    private String currentUser;
    
    public CalendarSyncResponseHandler(Context context, Task superTask) {
        this.context = context;
        dao = new CalendarDaoImpl(this.context);
        this.superTask = superTask;
        currentUser = Utility.getUserName(this.context);
    }

    public TaskResult handleBackupResponse(BaseCalendarProtocol response, StepProgressListener stepProgressListener) throws Exception {
        final TaskResult tr = new TaskResult();
        // The cast expects the response to a backup request; any other type throws
        // ClassCastException.
        CalendarBackupResponse calendarResponse = (CalendarBackupResponse) response;
        tr.result = calendarResponse.getResult();
        if (tr.result == 0) {
            calendarResponse.tranverseResponse(new CalendarBackupResponse.CalendarBackupVisitor() {
                public boolean onVisit(Long cid, Long sid, String op) {
                    // Any op other than "add" or "update" is treated as a delete, so an unknown
                    // value such as "remove" also drops a mapping.
                    if ("add".equals(op)) {
                        tr.opAdd++;
                        // The sid given to the newly added local calendar is recorded, so later
                        // checksums and the backup CDelete step see it.
                        PrivateDBHelper.setCalendarSID(context, currentUser, cid, sid);
                    } else if ("update".equals(op)) {
                        tr.opUpdate++;
                    } else {
                        tr.opDelete++;
                        // The local id to unmap is found through TaskCache by sid.
                        PrivateDBHelper.delCalendarSID(context, currentUser, TaskCache.getCalendarCid(sid));
                    }
                    return !superTask.isCancelled();
                }
            });
        }
        return tr;
    }

    public TaskResult handleRestoreResponse(BaseCalendarProtocol response, StepProgressListener stepProgressListener) throws Exception {
        final TaskResult tr = new TaskResult();
        CalendarRestoreResponse calendarResponse = (CalendarRestoreResponse) response;
        tr.result = calendarResponse.getResult();
        if (tr.result == 0) {
            calendarResponse.tranverseResponse(new CalendarRestoreResponse.CalendarVisitor() {
                public boolean onVisit(Calendar calendar) {
                    // A returned calendar whose sid is cached with a positive local id overwrites
                    // that row; otherwise it is inserted as a new one.
                    Long cid = TaskCache.getCalendarCid(calendar.getSid());
                    if (cid != null && cid > 0) {
                        // The local id is set before the update so the DAO writes to the existing
                        // row.
                        calendar.set_id(cid);
                        dao.updateCalendar(calendar);
                        tr.opUpdate++;
                    } else {
                        // Insert failures are logged and skipped without being counted, so one bad
                        // calendar does not stop the rest of the traversal.
                        try {
                            cid = dao.insertCalendar(calendar);
                            PrivateDBHelper.setCalendarSID(context, currentUser, cid, calendar.getSid());
                            tr.opAdd++;
                        } catch (Exception e) {
                            Log.i("CalendarSyncResponseHandler", String.valueOf(e.getMessage()), e);
                        }
                    }
                    return !superTask.isCancelled();
                }
            });
        }
        return tr;
    }

}
