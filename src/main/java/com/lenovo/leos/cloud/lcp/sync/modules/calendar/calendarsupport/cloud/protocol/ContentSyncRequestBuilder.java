/*
 * Builds one ContentSyncRequest for the signed-in user from a checksum comparison response.
 * buildModifyRequest makes three passes over the same request in a set order. First, sids marked
 * for server handling become fetch entries, or delete entries when the local record is gone. Next,
 * sids marked for client handling become update entries when local content changed. Last, records
 * cached as newly added locally become create entries, and that cache is then cleared. Each pass
 * maps type 1, 2 and 3 to reminder, birthday and schedule, and loads the local record by cid
 * through the matching DAO. The visitor callbacks return false once the owning task is cancelled.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportTaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.BirthDayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.BirthDayDaoImp;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.LeReminderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.LeReminderDaoImp;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.ScheduleDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.ScheduleDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.privatedata.CalendarSupportDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.BirthDay;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.LeReminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.SyncMetadata;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.StringUtils;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.Map;

import org.json.JSONException;

public class ContentSyncRequestBuilder implements BaseSyncRequestBuilder {

    private final static String TAG = "LcpCalendarTask";

    private Task superTask;

    private String currentUser;

    private LeReminderDao leReminderDao;
    private BirthDayDao birthDayDao;
    private ScheduleDao scheduleDao;

    private Context context = ContextUtil.getContext();

    public ContentSyncRequestBuilder(Task task) {
        this.superTask = task;
        // The user name is read once, here, and used for every sync metadata lookup and deletion
        // made by this builder.
        this.currentUser = LSFUtil.getUserName();
        this.leReminderDao = new LeReminderDaoImp();
        this.birthDayDao = new BirthDayDaoImp();
        this.scheduleDao = new ScheduleDaoImpl();
    }

    @Override
    public BaseCalendarSupportProtocol buildModifyRequest(ContentCheckSumResponse contentCheckResponse,
                                                          StepProgressListener stepProgressListener) {
        // Entries land in the data array in pass order: server deletes, then client updates, then
        // client creates.
        ContentSyncRequest contentModifyRequest = new ContentSyncRequest(currentUser);
        buildServerModify(contentCheckResponse, contentModifyRequest, stepProgressListener);
        buildClientModify(contentCheckResponse, contentModifyRequest, stepProgressListener);
        buildClientAdd(contentModifyRequest, stepProgressListener);
        return contentModifyRequest;
    }

    private void buildClientAdd(ContentSyncRequest contentModifyRequest, StepProgressListener stepProgressListener) {
        // Each cache key pairs a local cid with a numeric type. A type outside 1 to 3 leaves tp
        // null, so addBackupData stores an empty row for it.
        for (Map.Entry<CalendarSupportTaskCache.CidType, Object> e : CalendarSupportTaskCache.getClientAddCache()
                .entrySet()) {
            CalendarSupportTaskCache.CidType ct = e.getKey();
            Object data = e.getValue();
            Long cid = ct.getCid();
            int type = ct.getType();
            String tp = null;
            if (type == 1) {
                tp = "reminder";
            } else if (type == 2) {
                tp = "birthday";
            } else if (type == 3) {
                tp = "schedule";
            }
            try {
                LogUtil.d(TAG, "云端不存在数据[cid=" + cid + ", type=" + type + "]，准备备份到云端");
                // A create carries no sid, so the cid alone identifies it. Birthdays with a photo
                // are also queued for photo upload at this point.
                contentModifyRequest.addBackupData(tp, "c", null, cid, data);
            } catch (JSONException e1) {
                // A failure on one entry is only printed, and the loop goes on to the next.
                e1.printStackTrace();
            }
        }
        // no use any more, clear cache
        CalendarSupportTaskCache.clearAddCache();
    }

    private void buildClientModify(ContentCheckSumResponse contentCheckResponse,
                                   final ContentSyncRequest contentModifyRequest, StepProgressListener stepProgressListener) {
        contentCheckResponse.tranverseClientModify(new ContentCheckSumResponse.ContentCheckSumVisitor() {

            @Override
            public boolean onVisit(Long currentSid) {
                // A sid with no local sync metadata is skipped.
                SyncMetadata syncMetadata = CalendarSupportDBHelper.getSyncMetadataBySid(currentUser, currentSid);
                if (syncMetadata == null) {
                    return !superTask.isCancelled();
                }
                int type = syncMetadata.getType();
                Long cid = syncMetadata.getCid();
                Object data = null;
                String tp = null;
                try {
                    if (type == 1) {
                        data = leReminderDao.queryLeReminderById(cid);
                        tp = "reminder";
                    } else if (type == 2) {
                        data = birthDayDao.queryBirthDayById(cid);
                        tp = "birthday";
                    } else if (type == 3) {
                        data = scheduleDao.queryScheduleById(cid);
                        tp = "schedule";
                    }
                    // Metadata pointing to a cid that no longer loads is deleted, and nothing is
                    // sent for that sid.
                    if (data == null) {
                        LogUtil.d(TAG, "发现一个数据库里面存在相同sid不同cid数据:" + syncMetadata.toString());
                        CalendarSupportDBHelper.deleteSyncMetadata(syncMetadata);
                    } else {
                        boolean isLocalChanged = checkLocalChanged(type, data, syncMetadata);
                        if (isLocalChanged) {
                            LogUtil.d(TAG, "数据[sid=" + currentSid + ", cid=" + cid + ", type=" + type + "]本地较新，准备备份到云端");
                            // An update is keyed by sid only, with a null cid.
                            contentModifyRequest.addBackupData(tp, "u", currentSid, null, data);
                        } else {
                            LogUtil.d(TAG, "数据[sid=" + currentSid + ", cid=" + cid + ", type=" + type + "]本地没有更新，不备份到云端");
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                return !superTask.isCancelled();
            }

        });
    }

    /**
     * Return true if data changes, false if not
     */
    private boolean checkLocalChanged(int type, Object dataEntry, SyncMetadata syncMetadata) {
        // The default is true. Schedules (type 3) are therefore always reported as changed, as is
        // any record when the ex column is missing or the CRC is blank. A differing CRC is written
        // into ex3 and the metadata queued in UpdateEx3List. Example: with ex3 "abc", a CRC of
        // "abc" returns false, while "abd" sets ex3 to "abd", queues the metadata and returns
        // true.
        boolean isChanged = true;
        if (SyncMetadata.HasExColumn) {
            String crc = null;
            if (type == 1) {
                LeReminder reminder = (LeReminder) dataEntry;
                crc = reminder.getContentCrcValue();
            } else if (type == 2) {
                BirthDay birthday = (BirthDay) dataEntry;
                crc = birthday.getContentCrcValue();
            }
            if (StringUtils.isNotBlank(crc)) {
                if (crc.equals(syncMetadata.getEx3())) {
                    isChanged = false;
                } else {
                    syncMetadata.setEx3(crc);
                    CalendarSupportTaskCache.UpdateEx3List.add(syncMetadata);
                }
            }
        }
        return isChanged;
    }

    private void buildServerModify(ContentCheckSumResponse contentCheckResponse,
                                   final ContentSyncRequest contentModifyRequest, StepProgressListener stepProgressListener) {
        contentCheckResponse.tranverseServerModify(new ContentCheckSumResponse.ContentCheckSumVisitor() {

            @Override
            public boolean onVisit(Long currentSid) {
                try {
                    // Any exception here is logged, and the visit then reports whether traversal
                    // should continue.
                    addRequest(contentModifyRequest, currentSid);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                return !superTask.isCancelled();
            }

            private void addRequest(ContentSyncRequest contentModifyRequest, Long currentSid) throws JSONException {
                SyncMetadata syncMetadata = CalendarSupportDBHelper.getSyncMetadataBySid(currentUser, currentSid);
                // A sid unknown locally is requested from the server.
                if (syncMetadata == null) { // new task
                    contentModifyRequest.addGetData(currentSid);
                    return;
                }
                int type = syncMetadata.getType();
                Long cid = syncMetadata.getCid();
                // Metadata without a cid also leads to a fetch, handled in the else branch below.
                if (cid != null) {
                    Object data = null;
                    String tp = null;
                    if (type == 1) {
                        data = leReminderDao.queryLeReminderById(cid);
                        tp = "reminder";
                    } else if (type == 2) {
                        data = birthDayDao.queryBirthDayById(cid);
                        tp = "birthday";
                    } else if (type == 3) {
                        data = scheduleDao.queryScheduleById(cid);
                        tp = "schedule";
                    }
                    // The local record is gone, so a delete entry is sent by sid and the local sid
                    // mapping for that cid is removed.
                    if (data == null) { // 此数据在本地已经被删除，需要删除云端
                        LogUtil.d(TAG, "数据[sid=" + currentSid + ", cid=" + cid + ", type=" + type + "]在本地已被删除，准备删除云端");
                        contentModifyRequest.addBackupData(tp, "d", currentSid, null, null);
                        deleteDBRelation(type, cid);
                    } else { // else 此数据已经有了，做同步
                        // The record still exists locally, so the server copy is fetched.
                        contentModifyRequest.addGetData(currentSid);
                    }
                } else {
                    contentModifyRequest.addGetData(currentSid);
                }
            }

            // A type outside 1 to 3 removes nothing.
            private void deleteDBRelation(int type, Long cid) {
                if (type == 1) {
                    CalendarSupportDBHelper.delLeReminderSID(currentUser, cid);
                } else if (type == 2) {
                    CalendarSupportDBHelper.delBirthdaySID(currentUser, cid);
                } else if (type == 3) {
                    CalendarSupportDBHelper.delScheduleSID(currentUser, cid);
                }
            }

        });
    }

}
