/*
 * Turns an EventChecksumResponse for the "calendar" category into either a CalendarBackupRequest
 * that carries local calendars or a CommonRestoreRequest that lists sids. Each public build method
 * first resets the shared progress counters and then runs its steps in a fixed order. Each step
 * walks one category of the response with a visitor that reports progress and answers false once
 * the parent task is cancelled. The Diff and SDelete steps map sids back to local ids through
 * TaskCache, so CalendarChecksumBuilder must have filled that cache earlier in the same run. Some
 * steps also write sid mappings through PrivateDBHelper or delete local calendars.
 */
package com.lenovo.leos.cloud.sync.calendar.task.helper.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.sync.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.sync.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.sync.calendar.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.sync.calendar.protocol.CalendarBackupRequest;
import com.lenovo.leos.cloud.sync.calendar.protocol.CommonRestoreRequest;
import com.lenovo.leos.cloud.sync.calendar.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.sync.calendar.task.cache.TaskCache;
import com.lenovo.leos.cloud.sync.calendar.task.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.common.task.Task;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarSyncRequestBuilder implements SyncRequestBuilder {

    private Context context;
    private CalendarDao dao;
    /**
     * Progress total and position, shared by every visitor of the current build; an instance
     * should run one build at a time.
     */
    private int total;
    private int cur;
    private Task superTask;
    /**
     * Read once in the constructor, so every build uses the user name from that moment.
     */
    private String currentUser;

    public CalendarSyncRequestBuilder(Context context, Task superTask) {
        this.context = context;
        dao = new CalendarDaoImpl(this.context);
        this.superTask = superTask;
        currentUser = Utility.getUserName(this.context);
    }

    public BaseCalendarProtocol buildBackupRequest(EventChecksumResponse checksumResp, StepProgressListener stepProgressListener) throws Exception {
        CalendarBackupRequest backupRequest = new CalendarBackupRequest();

        // The total is the sum of the four traversed categories; the closing CDelete step reports
        // no progress and is not counted. Example: 2 CAdd, 1 Dup, 3 Diff and 0 SDelete entries
        // give a total of 6, reported as 0 to 5.
        int cAddSize = checksumResp.getCAddSize("calendar");
        int dupSize = checksumResp.getDupSize("calendar");
        int diffSize = checksumResp.getDiffSize("calendar");
        int sDelSize = checksumResp.getSDeleteSize("calendar");
        total = cAddSize + diffSize + sDelSize + dupSize;
        cur = 0;

        buildBackupCAddOperation(checksumResp, stepProgressListener, backupRequest);

        buildBackupDupOperation(checksumResp, stepProgressListener);

        buildBackupDiffOperation(checksumResp, stepProgressListener, backupRequest);
        buildBackupSDeleteOperation(checksumResp, stepProgressListener, backupRequest);
        buildBackupCDeleteOperation(backupRequest);

        return backupRequest;
    }

    private void buildBackupCAddOperation(EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener,
            final CalendarBackupRequest backupRequest) {
        // Local calendars are queried once and then searched linearly for each visited id.
        final List<Calendar> calendars = dao.queryCalendars();
        checksumResp.tranverseCAdd("calendar", new EventChecksumResponse.ChecksumVisitor() {
            public boolean onVisit(Long cid, Long sid) {
                Calendar calendar = null;
                // The loop does not stop at the first match, so if two calendars share an id the
                // last one wins, and a null cid matches nothing.
                for (Calendar c : calendars) {
                    if (cid != null && cid.equals(c.get_id())) {
                        calendar = c;
                    }
                }
                // Ids with no local match are skipped but are still counted for progress.
                if (calendar != null) {
                    backupRequest.addCalendar(calendar);
                }
                stepProgressListener.onStepProgress(cur++, total, null);
                return !superTask.isCancelled();
            }
        });
    }

    private void buildBackupDupOperation(EventChecksumResponse checksumResp,final StepProgressListener stepProgressListener) {
        checksumResp.tranverseDup("calendar", new EventChecksumResponse.ChecksumVisitor() {
            // Dup entries add nothing to the request; only the cid-to-sid pair is stored, so
            // PrivateDBHelper lookups such as getCalendarData can find it later.
            public boolean onVisit(Long cid, Long sid) {
                PrivateDBHelper.setCalendarSID(context, currentUser, cid, sid);
                stepProgressListener.onStepProgress(cur++, total, null);
                return !superTask.isCancelled();
            }
        });
    }

    private void buildBackupDiffOperation(EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener,
            final CalendarBackupRequest backupRequest) {
        checksumResp.tranverseDiff("calendar", new EventChecksumResponse.ChecksumVisitor() {
            public boolean onVisit(Long cid, Long sid) {
                // The local row is found through TaskCache by sid, and the change is sent against
                // that sid; a calendar not found locally is skipped.
                Calendar calendar = dao.queryCalendarById(TaskCache.getCalendarCid(sid));
                if (calendar != null) {
                    backupRequest.modifyCalendar(sid, calendar);
                }
                stepProgressListener.onStepProgress(cur++, total, null);
                return !superTask.isCancelled();
            }
        });
    }

    private void buildBackupSDeleteOperation(EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener,
            final CalendarBackupRequest backupRequest) {
        checksumResp.tranverseSDelete("calendar", new EventChecksumResponse.ChecksumVisitor() {
            public boolean onVisit(Long cid, Long sid) {
                // SDelete entries whose sid still maps to a local calendar are sent again through
                // addCalendar.
                Calendar calendar = dao.queryCalendarById(TaskCache.getCalendarCid(sid));
                if (calendar != null) {
                    backupRequest.addCalendar(calendar);
                }
                stepProgressListener.onStepProgress(cur++, total, null);
                return !superTask.isCancelled();
            }
        });
    }

    /**
     * Sends a delete for each recorded sid whose local id is no longer among the local calendars.
     * Example: records {5→100, 6→101} and local calendars 5 and 7 leave {6→101}, so sid 101 is
     * deleted.
     */
    private void buildBackupCDeleteOperation(CalendarBackupRequest backupRequest) {
        // Calendars known to have been synced but no longer present locally are deleted on the server
        Map<Long, Long> cdata = new HashMap<Long, Long>(PrivateDBHelper.getCalendarData(context, Utility.getUserName(context)));
        List<Calendar> calendars = dao.queryCalendars();
        // With no local calendars, every recorded mapping is sent as a delete.
        if (calendars != null && calendars.size() > 0) {
            for (Calendar c : calendars) {
                cdata.remove(c.get_id());
            }
        }
        Collection<Long> sidList = cdata.values();
        for (Long sid : sidList) {
            backupRequest.deleteCalendar(sid);
        }
    }

    public BaseCalendarProtocol buildRestoreRequest(EventChecksumResponse checksumResp, StepProgressListener stepProgressListener) throws Exception {
        CommonRestoreRequest restoreRequest = new CommonRestoreRequest();

        int dupSize = checksumResp.getDupSize("calendar");
        int diffSize = checksumResp.getDiffSize("calendar");
        int sDelSize = checksumResp.getSDeleteSize("calendar");
        int sAddSize = checksumResp.getSAddSize("calendar");
        // The total counts Dup, Diff, SDelete and SAdd entries, and the steps run in that order.
        // The SDelete step changes local data at once instead of adding to the request.
        total = dupSize + diffSize + sDelSize + sAddSize;
        cur = 0;

        buildRestoreDupOperation(checksumResp, stepProgressListener, restoreRequest);
        buildRestoreDiffOperation(checksumResp, stepProgressListener, restoreRequest);
        buildRestoreSDeleteOperation(checksumResp, stepProgressListener, restoreRequest);
        buildRestoreSAddOperation(checksumResp, stepProgressListener, restoreRequest);

        return restoreRequest;
    }

    private void buildRestoreDupOperation(EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener,
            final CommonRestoreRequest restoreRequest) {
        checksumResp.tranverseDup("calendar", new EventChecksumResponse.ChecksumVisitor() {
            public boolean onVisit(Long cid, Long sid) {
                // As in backup, Dup entries only record the cid-to-sid pair.
                PrivateDBHelper.setCalendarSID(context, currentUser, cid, sid);
                stepProgressListener.onStepProgress(cur++, total, null);
                return !superTask.isCancelled();
            }
        });
    }

    private void buildRestoreDiffOperation(EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener,
            final CommonRestoreRequest restoreRequest) {
        checksumResp.tranverseDiff("calendar", new EventChecksumResponse.ChecksumVisitor() {
            public boolean onVisit(Long cid, Long sid) {
                // Diff entries are requested back by sid; CalendarSyncResponseHandler later
                // overwrites the matching local rows.
                restoreRequest.addSID(sid);
                stepProgressListener.onStepProgress(cur++, total, null);
                return !superTask.isCancelled();
            }
        });
    }

    private void buildRestoreSDeleteOperation(EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener,
            final CommonRestoreRequest restoreRequest) {
        checksumResp.tranverseSDelete("calendar", new EventChecksumResponse.ChecksumVisitor() {
            public boolean onVisit(Long cid, Long sid) {
                // The local calendar found through TaskCache is deleted and its sid mapping
                // removed while the request is still being built, before any response arrives.
                Long calendarCid = TaskCache.getCalendarCid(sid);
                dao.deleteCalendarById(calendarCid);
                PrivateDBHelper.delCalendarSID(context, currentUser, calendarCid);
                stepProgressListener.onStepProgress(cur++, total, null);
                return !superTask.isCancelled();
            }
        });
    }

    private void buildRestoreSAddOperation(EventChecksumResponse checksumResp, final StepProgressListener stepProgressListener,
            final CommonRestoreRequest restoreRequest) {
        checksumResp.tranverseSAdd("calendar", new EventChecksumResponse.ChecksumVisitor() {
            public boolean onVisit(Long cid, Long sid) {
                // SAdd sids are requested; their local rows are created when
                // CalendarSyncResponseHandler handles the response.
                restoreRequest.addSID(sid);
                stepProgressListener.onStepProgress(cur++, total, null);
                return !superTask.isCancelled();
            }

        });
    }

}
