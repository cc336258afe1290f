/*
 * Tracks which SMS messages have already been backed up by keeping one state row per message in a
 * local store, so a backup run can skip them. checkIncremental must run first. It decides whether
 * the run is incremental from a local version flag, the last backup server time and a server
 * check, and it wipes all state when the run is not incremental. getBackedUpSmsUids then returns
 * the uid map for that mode. The save methods record messages or whole conversations, and the
 * delete methods drop rows by uid. One shared instance holds the mode flag and the uid map between
 * these calls.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup;

import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsStateDao;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsStateDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsStateModel;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IncrementalBackupManage {

    public static final String TAG = "IncrementalBackupManage";

    /**
     * Created lazily by getInstance. clear() drops it, so the next getInstance() starts with an
     * empty map and isIncremental false.
     */
    private static IncrementalBackupManage self = null;

    /**
     * Backed-up uids from the state DAO. It is emptied on a full-backup decision and reloaded only
     * in incremental mode.
     */
    private HashMap<String, Integer> smsUids = new HashMap<>();

    private boolean isIncremental = false;

    private SmsStateDao smsStateDao = new SmsStateDaoImpl();

    private IncrementalBackupManage() {

    }

    public static IncrementalBackupManage getInstance() {

        if (self == null) {
            self = new IncrementalBackupManage();
        }
        return self;
    }

    public void checkIncremental() {
        long start = System.currentTimeMillis();
        // Reset first so that any failed check below falls back to a full backup.
        isIncremental = false;
        // On the first run the flag is still false, so the run is full even when a backup time is
        // stored. For example, lastBackupTime 1000 with the flag unset skips the server call and
        // wipes the state.
        boolean hasUpdatedVersion = SettingTools.readBoolean("SMS_VERSION_UPDATED", false);
        if(!hasUpdatedVersion){
            // 增加本地版本更新标志位
            SettingTools.saveBoolean("SMS_VERSION_UPDATED", true);
            LogUtil.devDebug(TAG, "A New Version Updated!");
        }

        long lastBackupTime = SettingTools.readLong("SMS_BACKUP_SERVER_TIME", 0);
        // The server is asked only when there is a stored server backup time and the flag was
        // already set before this call.
        if (lastBackupTime != 0 && hasUpdatedVersion) {
            String url = "pcs/v3/checkdelete" + "?update_time=" + lastBackupTime;
            BizURIRoller smsURIRoller = SmsUtil.getSmsURIRoller(url);

            try {
                String response = new HttpRequestMachine().getForText(smsURIRoller);
                // "delete": true gives a full backup and false an incremental one. A missing key
                // throws JSONException, which leaves isIncremental false.
                isIncremental = !(new JSONObject(response).getBoolean("delete"));
            } catch (IOException e) {
                LogUtil.e("checkIncremental Network error:" + e);
            } catch (JSONException e) {
                LogUtil.e("checkIncremental JSON error:" + e);
            }

        }

        // For a full backup every local record is forgotten, so no message is treated as already
        // backed up.
        if (!isIncremental) {
            smsUids = new HashMap<>();
            smsStateDao.deleteAll();
            LogUtil.devDebug(TAG, "All Backup, delete all SmsSate");
        }
        LogUtil.devDebug(TAG, "checkIncremental cost:" + (System.currentTimeMillis() - start) + "--isIncremental:" + isIncremental);

    }

    public HashMap<String, Integer> getBackedUpSmsUids() {
        long start = System.currentTimeMillis();
        // Only incremental mode reloads the map from the store. Otherwise the empty map left by
        // checkIncremental, or the initial one, is returned.
        if (isIncremental) {
            smsUids = smsStateDao.queryBy("");
        }
        LogUtil.devDebug(TAG, "getSmsUids size:" + smsUids.size() + " cost:" + (System.currentTimeMillis() - start));

        return smsUids;
    }

    public static void clear() {
        self = null;
    }

    /**
     * Builds one state row per message whose id is not in excludesIds, with the uid from SmsUtil
     * and a normalised address. Rows with the same uids are deleted before the insert.
     */
    private void batchSaveSmsState(List<Sms> smsList, List<Integer> excludesIds) {
        if (smsList == null) {
            return;
        }
        long start = System.currentTimeMillis();
        List<SmsStateModel> modelList = new ArrayList<>();
        List<String> smsUidList = new ArrayList<>();
        for (Sms sms : smsList) {
            // Messages listed in excludesIds get no state row.
            if (excludesIds.size() > 0 && excludesIds.contains(sms.getId())) {
                continue;
            }
            SmsStateModel model = new SmsStateModel();
            model.smsUid = SmsUtil.getSmsUid(sms);
            model.address = SmsUtil.formatPhone(sms.getAddress());
            model.threadId = sms.getThreadId();
            // The row's type field takes the message's locked value.
            model.type = sms.getLocked();
            modelList.add(model);
            smsUidList.add(model.smsUid);
        }
        //删除备份过的且备份成功短信标志位
        asyncDeleteSmsState(smsUidList);
        //插入新的备份成功短信标志位
        smsStateDao.insert(modelList);
        LogUtil.devDebug(TAG, "batchSaveSmsState cost:" + (System.currentTimeMillis() - start) + " size:" + modelList.size());
    }

    /**
     * Records every message in the list, with nothing excluded.
     */
    public void batchSaveSmsState(List<Sms> smsList) {
        batchSaveSmsState(smsList, new ArrayList<Integer>());
    }

    /**
     * Gathers every message of each conversation and records it through batchSaveSmsState. With
     * isAllSave every conversation is taken; otherwise conversations whose thread id already has
     * state rows are skipped.
     */
    public void saveSmsConversationList(List<SmsConversation> convers, List<Integer> excludesIds, boolean isAllSave) {
        if (convers == null || convers.size() == 0) {
            return;
        }
        if (excludesIds == null) {
            excludesIds = new ArrayList<>();
        }
        long start = System.currentTimeMillis();
        List<Sms> saveList = new ArrayList<>();

        List<Integer> threadIds;
        if (isAllSave) {
            threadIds = new ArrayList<>();
        } else {
            threadIds = smsStateDao.getAllBackupThreadIds();
        }
        SmsDaoV2 smsDao = new SmsDaoV2Impl();
        for (SmsConversation smsConversation : convers) {
            int threadId = smsConversation.getThreadId();
            // Conversations with thread id 0 are never saved.
            if (threadId == 0) {
                continue;
            }
            // An empty thread list, always the case when isAllSave is set, filters nothing.
            if (threadIds.size() != 0) {
                if (threadIds.contains(threadId)) {
                    continue;
                }
            }

            // Each remaining conversation costs one DAO query for its messages.
            List<Sms> smsList = smsDao.getSmsListByThreadId(threadId);
            if (saveList != null && smsList.size() > 0) {
                saveList.addAll(smsList);
            }
        }
        //保存备份短信的标志位
        batchSaveSmsState(saveList, excludesIds);
        LogUtil.devDebug(TAG, "saveSmsConversationList cost:" + (System.currentTimeMillis() - start) + "---insert:" + saveList.size()
                + "--isAllSave:" + isAllSave);
    }


    /**
     * 删除备份失败短信
     */
    public void deleteSmsState(List<Sms> smsList) {
        // Returning on empty input also keeps the substring below from failing on an empty buffer.
        if (smsList == null || smsList.size() <= 0) {
            return;
        }
        long start = System.currentTimeMillis();
        StringBuffer buf = new StringBuffer();
        for (Sms sms : smsList) {
            // escape quotes so the uid cannot break out of the SQL literal
            buf.append("'" + String.valueOf(SmsUtil.getSmsUid(sms)).replace("'", "''") + "',");
        }
        // The trailing comma is cut off. For uids a and b'c this gives sms_uid in ('a','b''c').
        String where = buf.toString();
        where = where.substring(0, where.length() - 1);
        where = "sms_uid in (" + where + ")";
        smsStateDao.deleteBy(where);
        LogUtil.devDebug(TAG, "Backup Failed deleteSmsState:" + (System.currentTimeMillis() - start));
    }

    /**
     * Builds the same quoted IN clause as deleteSmsState, but from uid strings. batchSaveSmsState
     * uses it to remove old rows before inserting new ones.
     */
    public void asyncDeleteSmsState(List<String> smsUidList) {
        if (smsUidList == null || smsUidList.size() <= 0) {
            return;
        }
        long start = System.currentTimeMillis();
        StringBuffer buf = new StringBuffer();
        for (String smsUid : smsUidList) {
            // escape quotes so the uid cannot break out of the SQL literal
            buf.append("'" + String.valueOf(smsUid).replace("'", "''") + "',");
        }
        // Drops the final comma before wrapping the list in the clause, as in deleteSmsState.
        String where = buf.toString();
        where = where.substring(0, where.length() - 1);
        where = "sms_uid in (" + where + ")";
        smsStateDao.deleteBy(where);
        LogUtil.devDebug(TAG, "asyncDeleteSmsState：" + (System.currentTimeMillis() - start) + " size:" + smsUidList.size());
    }

}
