/*
 * Builds the upload (backup) and download (restore) requests for sub events from the
 * local-versus-server comparison in an EventChecksumResponse, always under the "partevent" key.
 * Each build call resets the progress counters, loads every local event into a shared list, then
 * walks the comparison categories in a fixed order with visitors that fill the request and report
 * progress. Each visitor returns false once the owning task is cancelled. The restore build also
 * changes local data as it goes, writing cid-to-sid links and deleting local events before any
 * request is sent. The cur, total and events fields are overwritten by every build call, so builds
 * on one instance share them.
 */
package com.lenovo.leos.cloud.sync.calendar.task.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.sync.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.sync.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.sync.calendar.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.sync.calendar.protocol.CommonRestoreRequest;
import com.lenovo.leos.cloud.sync.calendar.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.sync.calendar.protocol.SubEventBackupRequest;
import com.lenovo.leos.cloud.sync.calendar.task.cache.TaskCache;
import com.lenovo.leos.cloud.sync.calendar.task.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.common.task.Task;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubEventSyncRequestBuilder implements SyncRequestBuilder {

    private Context context;

    private Task superTask;

    /**
     * Progress position, reset to 0 by each build and reported before being incremented, so the
     * last report for N items is N-1.
     */
    private int cur;

    /**
     * Number of items the current build will visit, summed from the category sizes.
     */
    private int total;

    private CalendarDao dao;

    private String currentUser;

    /**
     * Snapshot of local events taken at the start of each build; getEventById searches only this
     * list.
     */
    private List<Event> events;

    /**
     * The user name is read once here and used for every private-data write made by this instance.
     */
    public SubEventSyncRequestBuilder(final Context context, final Task task) {
        super();
        this.context = context;
        this.dao = new CalendarDaoImpl(context);
        this.superTask = task;
        currentUser = Utility.getUserName(context);
    }

    /**
     * Linear search of the snapshot by local id; returns null for a null cid or when no event
     * matches. A build call must have loaded events before this runs.
     */
    private Event getEventById(Long cid) {
        Event result = null;
        if (cid != null) {
            for (Event event : events) {
                if (cid.equals(event.get_id())) {
                    result = event;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Example: 2 client adds, 1 dup, 3 diffs and 0 server deletes give total 6, so cur runs 0 to
     * 5. The client-delete step afterwards neither reports progress nor counts toward total.
     */
    @Override
    public BaseCalendarProtocol buildBackupRequest(final EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener)
            throws Exception {
        SubEventBackupRequest backupRequest = new SubEventBackupRequest();
        final int cAddSize = checksumResp.getCAddSize("partevent");
        final int dupSize = checksumResp.getDupSize("partevent");
        final int diffSize = checksumResp.getDiffSize("partevent");
        final int sDelSize = checksumResp.getSDeleteSize("partevent");
        total = cAddSize + diffSize + sDelSize + dupSize;
        cur = 0;

        events = dao.queryEvents();

        buildBackupCAddOperation(checksumResp, stepProgressListener, backupRequest);
        buildBackupDupOperation(checksumResp, stepProgressListener);
        buildBackupDiffOperation(checksumResp, stepProgressListener, backupRequest);
        buildBackupSDeleteOperation(checksumResp, stepProgressListener, backupRequest);
        buildBackupCDeleteOperation(backupRequest);
        return backupRequest;
    }

    /**
     * Events missing from the snapshot are skipped but still advance progress, so the count stays
     * in step with total.
     */
    private void buildBackupCAddOperation(final EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener,
            final SubEventBackupRequest backupRequest) {
        checksumResp.tranverseCAdd("partevent", new EventChecksumResponse.ChecksumVisitor() {
            @Override
            public boolean onVisit(Long cid, Long sid) {
                Event event = getEventById(cid);
                if (event != null) {
                    backupRequest.addEvent(event);
                }
                stepProgressListener.onStepProgress(cur++, total, null);
                return !superTask.isCancelled();
            }
        });
    }

    /**
     * Dup entries exist on both sides, so only the local cid-to-sid link is stored; nothing goes
     * into the request.
     */
    private void buildBackupDupOperation(final EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener) {
        checksumResp.tranverseDup("partevent", new EventChecksumResponse.ChecksumVisitor() {
            @Override
            public boolean onVisit(Long cid, Long sid) {
                PrivateDBHelper.setEventSID(context, currentUser, cid, sid);
                stepProgressListener.onStepProgress(cur++, total, null);
                return !superTask.isCancelled();
            }
        });
    }

    /**
     * The server sid is mapped back to a local id through TaskCache, and the local copy is sent as
     * a modification keyed by that sid.
     */
    private void buildBackupDiffOperation(final EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener,
            final SubEventBackupRequest backupRequest) {
        checksumResp.tranverseDiff("partevent", new EventChecksumResponse.ChecksumVisitor() {
            @Override
            public boolean onVisit(Long cid, Long sid) {
                Event event = getEventById(TaskCache.getEventCid(sid));
                if (event != null) {
                    backupRequest.modifyEvent(sid, event);
                }
                stepProgressListener.onStepProgress(cur++, total, null);
                return !superTask.isCancelled();
            }
        });
    }

    /**
     * For this category, any local event still found through the TaskCache mapping is sent as a
     * new event rather than a modification.
     */
    private void buildBackupSDeleteOperation(final EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener,
            final SubEventBackupRequest backupRequest) {
        checksumResp.tranverseSDelete("partevent", new EventChecksumResponse.ChecksumVisitor() {
            @Override
            public boolean onVisit(Long cid, Long sid) {
                Event event = getEventById(TaskCache.getEventCid(sid));
                if (event != null) {
                    backupRequest.addEvent(event);
                }
                stepProgressListener.onStepProgress(cur++, total, null);
                return !superTask.isCancelled();
            }
        });
    }

    /**
     * Starts from a copy of the stored cid-to-sid links and removes every id still present
     * locally. The sids that remain belong to linked events that no longer exist on the device and
     * are sent as deletes. Example: links {1→10, 2→20} and local ids {1} send a delete for sid 20.
     * Copying keeps the removals off the map returned by PrivateDBHelper. Local events are queried
     * again here instead of reusing the snapshot.
     */
    private void buildBackupCDeleteOperation(final SubEventBackupRequest backupRequest) {
        Map<Long, Long> cdata = new HashMap<Long, Long>(PrivateDBHelper.getEventData(context, Utility.getUserName(context)));
        List<Event> eventList = dao.queryEvents();
        if (eventList != null && eventList.size() > 0) {
            for (Event event : eventList) {
                cdata.remove(event.get_id());
            }
        }
        Collection<Long> sidList = cdata.values();
        for (Long sid : sidList) {
            backupRequest.deleteEvent(sid);
        }
    }

    /**
     * Unlike backup, total here leaves out client-only adds and adds server-only items, since
     * restore pulls from the server.
     */
    @Override
    public BaseCalendarProtocol buildRestoreRequest(final EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener)
            throws Exception {
        final CommonRestoreRequest restoreRequest = new CommonRestoreRequest();
        final int dupSize = checksumResp.getDupSize("partevent");
        final int diffSize = checksumResp.getDiffSize("partevent");
        final int sDelSize = checksumResp.getSDeleteSize("partevent");
        final int sAddSize = checksumResp.getSAddSize("partevent");
        total = dupSize + diffSize + sDelSize + sAddSize;
        cur = 0;
        events = dao.queryEvents();
        buildRestoreDupOperation(checksumResp, stepProgressListener, restoreRequest);
        buildRestoreDiffOperation(checksumResp, stepProgressListener, restoreRequest);
        buildRestoreSDeleteOperation(checksumResp, stepProgressListener, restoreRequest);
        buildRestoreSAddOperation(checksumResp, stepProgressListener, restoreRequest);
        return restoreRequest;
    }

    /**
     * Records the link for events present on both sides; this step adds nothing to the request.
     */
    private void buildRestoreDupOperation(final EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener,
            final CommonRestoreRequest restoreRequest) {
        checksumResp.tranverseDup("partevent", new EventChecksumResponse.ChecksumVisitor() {
            @Override
            public boolean onVisit(Long cid, Long sid) {
                PrivateDBHelper.setEventSID(context, currentUser, cid, sid);
                stepProgressListener.onStepProgress(cur++, total, null);
                return !superTask.isCancelled();
            }
        });
    }

    /**
     * Changed events are fetched in full by asking the server for their sids.
     */
    private void buildRestoreDiffOperation(final EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener,
            final CommonRestoreRequest restoreRequest) {
        checksumResp.tranverseDiff("partevent", new EventChecksumResponse.ChecksumVisitor() {
            @Override
            public boolean onVisit(Long cid, Long sid) {
                restoreRequest.addSID(sid);
                stepProgressListener.onStepProgress(cur++, total, null);
                return !superTask.isCancelled();
            }
        });
    }

    /**
     * Deletion happens immediately while the request is being built, before it is sent. The local
     * event is removed first, then its sid link, both using the cid that TaskCache gives for the
     * server sid.
     */
    private void buildRestoreSDeleteOperation(final EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener,
            final CommonRestoreRequest restoreRequest) {
        checksumResp.tranverseSDelete("partevent", new EventChecksumResponse.ChecksumVisitor() {
            @Override
            public boolean onVisit(Long cid, Long sid) {
                Long eventCid = TaskCache.getEventCid(sid);
                dao.deleteEventById(eventCid);
                PrivateDBHelper.delEventSID(context, currentUser, eventCid);
                stepProgressListener.onStepProgress(cur++, total, null);
                return !superTask.isCancelled();
            }
        });
    }

    /**
     * Server-only events are requested by sid; whether each one is inserted or updated is decided
     * later, when the response is handled.
     */
    private void buildRestoreSAddOperation(final EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener,
            final CommonRestoreRequest restoreRequest) {
        checksumResp.tranverseSAdd("partevent", new EventChecksumResponse.ChecksumVisitor() {
            @Override
            public boolean onVisit(Long cid, Long sid) {
                restoreRequest.addSID(sid);
                stepProgressListener.onStepProgress(cur++, total, null);
                return !superTask.isCancelled();
            }
        });
    }

}
