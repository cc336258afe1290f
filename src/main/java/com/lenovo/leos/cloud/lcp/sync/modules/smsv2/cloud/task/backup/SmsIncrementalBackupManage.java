/*
 * Keeps a process-wide record of which SMS have already been backed up, keyed by each message's
 * uid. The single instance caches a uid to locked map and works through an SmsStateDao. A saved
 * timestamp above zero marks that a backup has happened; only then does getBackedUpSmsUids reload
 * the map from the table. batchSaveSmsState deletes any stored rows for the incoming uids before
 * inserting new ones, and clearAll resets the timestamp, the map and the table together.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup;

import android.database.DatabaseUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsStateDao;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsStateDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsStateModel;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SmsIncrementalBackupManage {
    public static final String TAG = "SmsIncrementalBackupManage";
    /**
     * Created lazily by getInstance; clear() drops it so the next call builds a new instance with
     * an empty map and a new dao.
     */
    private static SmsIncrementalBackupManage self;
    private HashMap<String, Integer> smsUids = new HashMap<String, Integer>(); // 云端短信信息，key是短信uid，value:locked
    private SmsStateDao smsStateDao = new SmsStateDaoImpl();

    private SmsIncrementalBackupManage() {
    }

    public static SmsIncrementalBackupManage getInstance() {
        if (self == null) {
            self = new SmsIncrementalBackupManage();
        }
        return self;
    }
    public boolean isNotFirst() {
        // The default of 0 makes a missing setting count as no backup yet.
        long lastTime = SettingTools.readLong("SMS_AUTO_BACKUP_LAST_TIME", 0);
        return lastTime > 0;
    }
    public void clearAll() {
        SettingTools.saveLong("SMS_AUTO_BACKUP_LAST_TIME", 0);
        // A new map is assigned rather than clearing the old one, so any map a caller already got
        // from getBackedUpSmsUids keeps its entries.
        smsUids = new HashMap<String,Integer>();
        smsStateDao.deleteAll();
        LogUtil.d(TAG, "delete all SmsSate");
    }

    public HashMap<String, Integer> getBackedUpSmsUids() {
        long startTime = System.currentTimeMillis();
        // When no backup is recorded, the table is not read and the cached map is returned as it
        // is, empty after clearAll or on a new instance.
        if (isNotFirst()) {
            smsUids = smsStateDao.queryBy("");
        }
        LogUtil.d(TAG, "getSmsUids size:" + smsUids.size() + " cost:" + (System.currentTimeMillis() - startTime));
        return smsUids;
    }

    public static void clear() {
        // Drops only the static reference; an instance a caller still holds keeps working.
        self = null;
    }

    /**
     * 建立电话号码到短信的索引数据 [批量插入]
     */
    public void batchSaveSmsState(List<Sms> smsList) {
        // A null list is ignored; an empty list deletes nothing and inserts an empty batch.
        if (smsList == null) {
            return;
        }
        long timespan = System.currentTimeMillis();
        List<SmsStateModel> states = new ArrayList<SmsStateModel>();
        List<String> smsIds = new ArrayList<String>();
        for (Sms sms : smsList) {
            SmsStateModel smsState = new SmsStateModel();
            smsState.smsUid = SmsUtil.getSmsUid(sms);
            smsState.address = SmsUtil.formatPhone(sms.getAddress());
            smsState.threadId = sms.getThreadId();
            // The locked flag is stored in the type column of the state row.
            smsState.type = sms.getLocked();
            states.add(smsState);
            smsIds.add(smsState.smsUid);
        }
        // 1.删除旧记录
        asyncDeleteSmsState(smsIds);
        // 2.批量插入
        smsStateDao.insert(states);
        LogUtil.d(TAG, "batchSaveSmsState cost:" + (System.currentTimeMillis() - timespan) + " size:" + states.size());
    }

    /*
     * 按短信uid删除
     */
    public void asyncDeleteSmsState(List<String> smsIds) {
        // Null or empty input is skipped, which also keeps the later substring from running on an
        // empty string and keeps the clause from becoming "in ()".
        if (smsIds != null && smsIds.size() > 0) {
            long timespan = System.currentTimeMillis();
            StringBuffer sb = new StringBuffer();
            for (String smsId : smsIds) {
                // Each uid is quoted by sqlEscapeString, so a uid a'b becomes 'a''b' in the list;
                // a null uid becomes the text null through String.valueOf.
                sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(smsId))).append(",");
            }
            String placeHolderName = sb.toString();
            // Cuts the trailing comma, e.g. "'x','y'," becomes "'x','y'".
            placeHolderName = placeHolderName.substring(0, placeHolderName.length() - 1);
            String where = "sms_uid in (" + placeHolderName + ")";
            smsStateDao.deleteBy(where);
            LogUtil.d(TAG, "asyncDeleteSmsState：" + (System.currentTimeMillis() - timespan) + " size:" + smsIds.size());
        }
    }

}
