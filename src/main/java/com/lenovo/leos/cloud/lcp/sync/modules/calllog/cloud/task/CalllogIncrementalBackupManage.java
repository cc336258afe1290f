/*
 * Keeps track of which call log entries have been backed up. It stores their uids in a state table
 * through CalllogStateDao and the last backup time in settings. isNotFirst reports whether a
 * backup time is stored, batchSaveCalllogState replaces the rows for the given uids, and clearAll
 * resets both the time and the rows. One lazily created instance is shared, and clear() discards
 * it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogStateDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogStateDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.CalllogStateModel;

import java.util.ArrayList;
import java.util.List;

/**
 *  通话记录表增量备份管理类，提供增量备份的标记状态
 */
public class CalllogIncrementalBackupManage {

    private static CalllogIncrementalBackupManage self;
    /**
     * Uids cached by the last getBackedUpCalllogUids call; empty until then and after clearAll.
     */
    private List<String> calllogUids = new ArrayList<String>();
    private CalllogStateDao calllogStateDao = new CalllogStateDaoImpl();

    private CalllogIncrementalBackupManage() {
    }

    public static CalllogIncrementalBackupManage getInstance() {
        // Lazy creation with no locking.
        if (self == null) {
            self = new CalllogIncrementalBackupManage();
        }
        return self;
    }

    private static final String TAG = "Cai_Calllog";

    public boolean isNotFirst() {
        long lastTime = SettingTools.readLong("CALLLOG_AUTO_BACKUP_LAST_TIME", 0L);
        // Any positive stored time counts. clearAll writes 0, so this reads false afterwards.
        if (lastTime > 0) {
            return true;
        }
        return false;
    }

    public void clearAll() {
        SettingTools.saveLong("CALLLOG_AUTO_BACKUP_LAST_TIME", 0L);
        calllogUids = new ArrayList<String>();
        calllogStateDao.deleteAll();

        LogUtil.d(TAG, "delete all CalllogState");
    }

    /**
     * 获取历史通话记录备份记录
     */
    public List<String> getBackedUpCalllogUids() {
        long s = System.currentTimeMillis();
        if (isNotFirst()) {
            // The cache is refreshed from the state table only when a backup time is stored;
            // otherwise the current cached list is returned.
            calllogUids = calllogStateDao.queryBy("");
        }
        LogUtil.d(TAG, "getCalllogUids size:" + calllogUids.size() + " cost:" + (System.currentTimeMillis() - s));
        return calllogUids;
    }

    public static void clear() {
        // The next getInstance builds a fresh instance with an empty cache.
        self = null;
    }

    /**
     * 批量添加通话记录标记状态
     */
    public void batchSaveCalllogState(List<Calllog> calllogs) {
        // A null list is ignored; an empty list still reaches insert with no states.
        if (calllogs == null) {
            return;
        }

        long start = System.currentTimeMillis();
        List<CalllogStateModel> states = new ArrayList<CalllogStateModel>();
        List<String> uids = new ArrayList<String>();
        for (Calllog calllog : calllogs) {
            CalllogStateModel state = new CalllogStateModel();
            String uid = calllog.uid();
            state.calllogUid = uid;
            states.add(state);

            //对应通话记录备份和删除标记
            uids.add(uid);
        }

        // Rows for these uids are deleted before the insert, so saving an entry again replaces its
        // row instead of adding a second one.
        asyncDeleteCalllogState(uids);
        calllogStateDao.insert(states);

        LogUtil.d(TAG, "batchSaveCalllogState cost:" + (System.currentTimeMillis() - start) + " size:" + states.size());
    }

    /**
     * 删除通话记录标记状态
     */
    public void asyncDeleteCalllogState(List<String> calllogUids) {
        // Null or empty input returns before any SQL is built.
        if (calllogUids == null || calllogUids.size() <= 0) {
            return;
        }

        long start = System.currentTimeMillis();
        StringBuffer sb = new StringBuffer();
        for (String calllogUid : calllogUids) {
            // 转义单引号，避免拼接出非法的SQL
            sb.append("'" + String.valueOf(calllogUid).replace("'", "''") + "',");
        }
        // Runs on the calling thread. For example, uids a and b'c build 'a','b''c', and the
        // substring drops the trailing comma, giving calllog_uid in ('a','b''c').
        String ids = sb.toString();
        //将'012','bdf',转成'012','bdf'
        String where = "calllog_uid in (" + ids.substring(0, ids.length() - 1) + ")";
        calllogStateDao.deleteBy(where);

        LogUtil.d(TAG, "asyncDeleteCalllogState：" + (System.currentTimeMillis() - start) + " size:" + calllogUids.size());
    }

}
