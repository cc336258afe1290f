/*
 * Applies the server's replies for sub-event backup and restore to local data and counts what
 * happened in a TaskResult. A non-zero result code returns at once with only the code set. For
 * backup, each reported operation updates the local cid-to-sid links: an "add" stores a link, an
 * "update" is only counted, and any other operation removes a link. For restore, each returned
 * event either updates the local event that TaskCache maps its sid to, or is inserted and linked
 * to its sid. Visitors stop the walk once the task is cancelled, so the counts cover only the
 * entries visited.
 */
package com.lenovo.leos.cloud.sync.calendar.task.helper.impl;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.sync.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.sync.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.sync.calendar.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.sync.calendar.protocol.MainEventBackupResponse;
import com.lenovo.leos.cloud.sync.calendar.protocol.MainEventRestoreResponse;
import com.lenovo.leos.cloud.sync.calendar.protocol.SubEventBackupResponse;
import com.lenovo.leos.cloud.sync.calendar.protocol.SubEventRestoreResponse;
import com.lenovo.leos.cloud.sync.calendar.task.cache.TaskCache;
import com.lenovo.leos.cloud.sync.calendar.task.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.common.task.Task;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskResult;
import com.lenovo.leos.cloud.sync.common.util.Utility;

public class SubEventSyncResponseHandler implements SyncResponseHandler {

    private Context context;

    private Task superTask;

    private CalendarDao dao;

    private String currentUser;

    public SubEventSyncResponseHandler(final Context context, final Task task) {
        super();
        this.context = context;
        this.dao = new CalendarDaoImpl(context);
        this.superTask = task;
        currentUser = Utility.getUserName(context);
    }

    @Override
    public TaskResult handleBackupResponse(BaseCalendarProtocol response, StepProgressListener stepProgressListener) throws Exception {
        // Final so the anonymous visitors can update its counters.
        final TaskResult tr = new TaskResult();
        SubEventBackupResponse eventResponse = (SubEventBackupResponse) response;
        tr.result = eventResponse.getResult();
        if (tr.result == 0) {
            eventResponse.tranverseResponse(new MainEventBackupResponse.EventBackupVisitor() {
                @Override
                public boolean onVisit(Long cid, Long sid, String op) {
                    if ("add".equals(op)) {
                        tr.opAdd++;
                        PrivateDBHelper.setEventSID(context, currentUser, cid, sid);
                    } else if ("update".equals(op)) {
                        tr.opUpdate++;
                    } else {
                        tr.opDelete++;
                        PrivateDBHelper.delEventSID(context, currentUser, TaskCache.getEventCid(sid));
                    }
                    return !superTask.isCancelled();
                }
            });
        }
        return tr;
    }

    @Override
    public TaskResult handleRestoreResponse(BaseCalendarProtocol response, StepProgressListener stepProgressListener) throws Exception {
        final TaskResult tr = new TaskResult();
        SubEventRestoreResponse mainEventResponse = (SubEventRestoreResponse) response;
        tr.result = mainEventResponse.getResult();
        if (tr.result == 0) {
            mainEventResponse.tranverseResponse(new MainEventRestoreResponse.EventRestoreVisitor() {
                @Override
                public boolean onVisit(Event event) {
                    // A failure on one event is logged and swallowed, so that event is not counted
                    // and the walk goes on to the next one.
                    try {
                        Long cid = TaskCache.getEventCid(event.getSid());
                        // A null or non-positive cid means no known local copy. Example: sid 55
                        // with cached cid 7 overwrites local event 7, while an unmapped sid 55 is
                        // inserted and its new row id is linked to 55.
                        if (cid != null && cid > 0L) {
                            event.set_id(cid);
                            dao.updateEvent(event);
                            tr.opUpdate++;
                        } else {
                            Long _id = dao.insertEvent(event);
                            PrivateDBHelper.setEventSID(context, currentUser, _id, event.getSid());
                            tr.opAdd++;
                        }
                    } catch (Exception e) {
                        Log.d("SubEventSyncResponseHandler", String.valueOf(e.getMessage()), e);
                    }
                    return !superTask.isCancelled();
                }
            });
        }
        return tr;
    }

}
