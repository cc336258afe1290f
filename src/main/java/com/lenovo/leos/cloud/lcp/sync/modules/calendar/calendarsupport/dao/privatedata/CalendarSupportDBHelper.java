/*
 * Keeps an in-memory cache of one user's sync rows in a single static CalendarSupportDatabase.
 * Each type has a cid-to-sid map, there is one sid-to-row map, and two sid-keyed maps hold pending
 * changes: rows to add or update and rows to delete. Accessors that take a user name call
 * checkInit first, which reloads the cache through SyncMetadataDaoImpl when the user changes. The
 * set and delete calls edit the maps through handleSetOp and handleDelOp, which move a sid out of
 * one pending map whenever they put it in the other. persist then writes the pending deletes,
 * followed by the adds and updates, through the DAO.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.privatedata;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportTaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.SyncMetadataDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.SyncMetadataDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.SyncMetadata;

import java.util.Collection;
import java.util.List;

/**
 * 提供给上层调用的私有数据辅助类<br>
 * 首次调用必须调用init方法，否则直接使用会自动进行初始化<br>
 */
public class CalendarSupportDBHelper {
    private final static String TAG = "LcpCalendarTask";

    /**
     * Null before the first successful load and after a failed one, which makes the next checkInit
     * load again.
     */
    private static CalendarSupportDatabase db;

    private CalendarSupportDBHelper() {
    }

    public static Long getLeReminderSID(String userName, Long cid) {
        checkInit(userName);
        return db.ReminderCid2Sid.getValue(cid);
    }

    public static Long getLeReminderCid(String userName, Long sid) {
        checkInit(userName);
        return db.ReminderCid2Sid.getKey(sid);
    }

    public static void setLeReminderCID2SID(String userName, Long cid, Long sid, String extra) {
        checkInit(userName);

        // handleSetOp must run before the put because it reads the cid's previous sid from the
        // map. Example: cid 5 maps to sid 10 and this call sets sid 11. The row for sid 10 is
        // queued for deletion, a row for sid 11 is queued for add, and the map becomes 5 to 11.
        handleSetOp(cid, sid, 1, extra);

        db.ReminderCid2Sid.put(cid, sid);
    }

    public static void delLeReminderSID(String userName, Long cid) {
        checkInit(userName);

        // A cid with no mapping is ignored, and nothing is queued.
        Long sid = db.ReminderCid2Sid.getValue(cid);
        if (sid != null) {
            handleDelOp(db.Sid2Metas.get(sid));
            db.ReminderCid2Sid.removeByKey(cid);
        }
    }

    public static Long getBirthdaySID(String userName, Long cid) {
        checkInit(userName);
        return db.BirthDayCid2Sid.getValue(cid);
    }

    public static Long getBirthdayCid(String userName, Long sid) {
        checkInit(userName);
        return db.BirthDayCid2Sid.getKey(sid);
    }

    public static SyncMetadata getBirthdaySyncMetadata(String userName, Long cid) {
        checkInit(userName);
        SyncMetadata data = null;
        Long sid = getBirthdaySID(userName, cid);
        if (sid != null) {
            data = db.Sid2Metas.get(sid);
        }
        return data;
    }

    public static void setBirthdayCID2SID(String userName, Long cid, Long sid, String extra) {
        checkInit(userName);

        handleSetOp(cid, sid, 2, extra);

        db.BirthDayCid2Sid.put(cid, sid);
    }

    public static void delBirthdaySID(String userName, Long cid) {
        checkInit(userName);

        Long sid = db.BirthDayCid2Sid.getValue(cid);
        if (sid != null) {
            handleDelOp(db.Sid2Metas.get(sid));
            db.BirthDayCid2Sid.removeByKey(cid);
        }
    }

    /**
     * This does not call checkInit, so the cache must already be loaded. It requeues a row changed
     * elsewhere and cancels any pending delete for its sid.
     */
    public static void setToUpdateList(SyncMetadata metadata) {
        if (metadata == null) {
            return;
        }
        db.Sid2AddOrUpdateMetas.put(metadata.getSid(), metadata);
        db.Sid2DeleteMetas.remove(Long.valueOf(metadata.getSid()));
    }

    public static Long getScheduleSID(String userName, Long cid) {
        checkInit(userName);
        return db.ScheduleCid2Sid.getValue(cid);
    }

    public static Long getScheduleCID(String userName, Long sid) {
        checkInit(userName);
        return db.ScheduleCid2Sid.getKey(sid);
    }

    public static void setScheduleCID2SID(String userName, Long cid, Long sid, String extra) {
        checkInit(userName);

        handleSetOp(cid, sid, 3, extra);

        db.ScheduleCid2Sid.put(cid, sid);
    }

    public static void delScheduleSID(String userName, Long cid) {
        checkInit(userName);

        Long sid = db.ScheduleCid2Sid.getValue(cid);
        if (sid != null) {
            handleDelOp(db.Sid2Metas.get(sid));
            db.ScheduleCid2Sid.removeByKey(cid);
        }
    }

    public static SyncMetadata getSyncMetadataBySid(String userName, Long sid) {
        checkInit(userName);
        return db.Sid2Metas.get(sid);
    }

    /**
     * metadata must be non-null and the cache must already be loaded. A type other than 1, 2 or 3
     * removes no cid mapping but is still queued for deletion.
     */
    public static void deleteSyncMetadata(SyncMetadata metadata) {
        int type = metadata.getType();
        if (type == 1) {
            db.ReminderCid2Sid.removeByKey(metadata.getCid());
        } else if (type == 2) {
            db.BirthDayCid2Sid.removeByKey(metadata.getCid());
        } else if (type == 3) {
            db.ScheduleCid2Sid.removeByKey(metadata.getCid());
        }

        handleDelOp(metadata);
    }

    private static void handleSetOp(Long cid, Long sid, int type, String extra) {
        // A cid that moves to another sid drops the entry of its previous sid.
        Long oldSid = type == 1 ? db.ReminderCid2Sid.getValue(cid)
                : type == 2 ? db.BirthDayCid2Sid.getValue(cid) : db.ScheduleCid2Sid.getValue(cid);
        if (oldSid != null && !oldSid.equals(sid)) {
            handleDelOp(db.Sid2Metas.get(oldSid));
        }

        // An existing row object is reused so that it keeps its database id, and persist then
        // updates it rather than inserting it.
        SyncMetadata data = db.Sid2Metas.get(sid);

        if (data == null) {
            data = new SyncMetadata();

            db.Sid2Metas.put(sid, data);
        }

        data.setCid(cid);
        data.setSid(sid);
        data.setType(type);

        // extra is kept only in ex3 and only when extension columns exist; otherwise it is
        // dropped.
        if(SyncMetadata.HasExColumn) {
            data.setEx3(extra);
        }

        // currentUser is read under the same lock that checkInit holds while it may replace the
        // cache.
        synchronized (CalendarSupportDBHelper.class) {
            data.setUserName(db.currentUser);
        }

        db.Sid2AddOrUpdateMetas.put(sid, data);

        db.Sid2DeleteMetas.remove(sid);
    }

    private static void handleDelOp(SyncMetadata data) {
        if (data != null) {
            // persist deletes a queued row only if it has a positive id, so a row that was never
            // stored is simply discarded.
            db.Sid2DeleteMetas.put(data.getSid(), data);
            db.Sid2AddOrUpdateMetas.remove(Long.valueOf(data.getSid()));
            db.Sid2Metas.remove(Long.valueOf(data.getSid()));
        }
    }

    /**
     * 每次使用前调用此方法检查是否切换了用户<br>
     * 如果切换了用户则重新读取私有数据库数据到<br>
     * 内存，并更新相关字段表示的状态<br>
     */
    private static void checkInit(String userName) {
        synchronized (CalendarSupportDBHelper.class) {
            // Names compare case-insensitively. An empty name is compared as the default user
            // name.
            if (TextUtils.isEmpty(userName)) {
                userName = CalendarSupportDatabase.DEFAULT_USER_NAME;
            }
            // User names are compared ignoring case, so "Alice" followed by "alice" does not
            // trigger a reload. On failure the cache is cleared and an IllegalStateException is
            // thrown to the caller.
            if (db == null || db.currentUser == null
                    || !db.currentUser.equalsIgnoreCase(userName)) {
                try {
                    init(userName);
                } catch (BusinessException e) {
                    LogUtil.e(e);
                    db = null;
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * 用于初始化，从数据库读取用户的私有数据到内存<br>
     * 切换用户时也应该调用此方法，否则直接访问会进行自动初始化<br>
     */
    public static void init(String userName) throws BusinessException {
        CalendarSupportTaskCache.clear();

        if (TextUtils.isEmpty(userName)) {
            userName = CalendarSupportDatabase.DEFAULT_USER_NAME;
        }

        SyncMetadataDao metadataDAO = new SyncMetadataDaoImpl();
        List<SyncMetadata> metadataList = metadataDAO.queryByUserName(userName);

        // Null means the query failed or returned no cursor, and the existing cache is left in
        // place. An empty list is valid and produces an empty cache.
        if (metadataList == null) {
            LogUtil.e(TAG, "没能正确读取到生日提醒私有数据");
            throw new BusinessException("没能正确读取到生日提醒私有数据");
        }

        readDataFromDB(userName, metadataList);
    }

    private static void readDataFromDB(String userName, List<SyncMetadata> metadataList) {
        // This replaces the whole cache, so any pending changes that were not persisted are
        // discarded.
        db = new CalendarSupportDatabase(userName);

        for (SyncMetadata meta : metadataList) {
            Long cid = meta.getCid();
            Long sid = meta.getSid();
            // A row of an unknown type stays in Sid2Metas but is not put into any cid map. If two
            // rows share a sid, the later one wins.
            db.Sid2Metas.put(sid, meta);

            // 1: 提醒, 2: 生日, 3: 日程
            switch (meta.getType()) {
                case 1:
                    db.ReminderCid2Sid.put(cid, sid);
                    break;
                case 2:
                    db.BirthDayCid2Sid.put(cid, sid);
                    break;
                case 3:
                    db.ScheduleCid2Sid.put(cid, sid);
                    break;
            }
        }

        LogUtil.d(TAG, "从数据库中读取用户[" + userName + "]生日提醒私有数据成功");
    }

    /**
     * 将内存中缓存的数据立即存储到数据库<br>
     */
    public static void persist(String userName) {
        if (db == null) {
            return;
        }

        SyncMetadataDao metadataDAO = new SyncMetadataDaoImpl();

        // Deletes are written before adds and updates, and only rows with a positive id are
        // deleted.
        Collection<SyncMetadata> deletes = db.Sid2DeleteMetas.values();
        for (SyncMetadata meta : deletes) {
            long id = meta.getId();
            if (id > 0) {
                metadataDAO.deleteById(id);
            }
        }

        Collection<SyncMetadata> updates = db.Sid2AddOrUpdateMetas.values();
        for (SyncMetadata meta : updates) {
            if (meta.getId() > 0) {
                metadataDAO.update(meta);
            } else {
                // insert may find an existing row with the same user, type and sid and return that
                // row's id. Storing the id means a later persist updates the row instead of
                // inserting it again.
                long lid = metadataDAO.insert(meta);
                if (lid > 0) {
                    meta.setId(lid);
                }
            }
        }

        LogUtil.d(TAG, "用户[" + userName + "]日历生日提醒私有数据成功写入数据库");
    }
}
