/*
 * Tracks, for the contact, SMS and call log slots, the counts that decide whether the backup card
 * appears. Each BackupItemInfo slot holds a diff, local and cloud count, two delete counts and a
 * backup status. Snapshots are merged through updateData, either from another BackupInfoData whose
 * updateItem names one slot, or from a key set and a string map. Count refreshes are gated per
 * slot by canRefresh: the first attempt uses it up and setCanRefresh restores it, while status
 * updates always pass. A local broadcast receiver marks slots finished, and getReloadArgs then
 * stops asking for their diffs.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.base.lib.util.JavaTypeUtils;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseLineActivity;

import java.util.HashSet;
import java.util.Map;

public class BackupInfoData extends MainListData
{

    /**
     * Counts are only replaced while a slot is INIT or DONE, so a slot in BACKUPING keeps its
     * counts until a status update moves it on.
     */
    public final static int STATUS_INIT = 0;
    public final static int STATUS_BACKUPING = 1;
    public final static int STATUS_DONE = 2;
    
    /**
     * equals and equalsExceptStatus look only at diffCount, localCount and, for equals,
     * cloudCount, so status, delete counts and flags never affect equality.
     */
    public static class BackupItemInfo {
        public int diffCount;
        public int localCount;
        public int cloudCount;
        
        /**
         * Only the contact path of updateData(HashSet, Map) fills these; needShow hides the slot
         * once either reaches 30.
         */
        public int localDel;
        public int cloudDel;
        
        public int status = STATUS_INIT;
        public boolean backupFinished;
        
        public BackupItemInfo(int diff, int local, int cloud, int status) {
            this.diffCount = diff;
            this.localCount = local;
            this.cloudCount = cloud;
            this.localDel = 0;
            this.cloudDel = 0;
            this.status = status;
        }
        
        public BackupItemInfo() {
            this(0, 0, 0, STATUS_INIT);
        }
        
        public BackupItemInfo(int diff, int local, int cloud) {
            this(diff, local, cloud, STATUS_INIT);
        }
        
        public BackupItemInfo(String diffStr, String localStr, String cloudStr) {
            this(JavaTypeUtils.convertInteger(diffStr),
                    JavaTypeUtils.convertInteger(localStr),
                    JavaTypeUtils.convertInteger(cloudStr), STATUS_INIT);
        }
        @Override
        public String toString() {
            // Produces diff,local,cloud, for example 5,100,95, leaving out delete counts and
            // status.
            return new StringBuilder().append(diffCount).append(",").append(localCount)
                    .append(",").append(cloudCount).toString();
        }
        public boolean canRefresh = true;  //是否允许外部更新
        public boolean updateStatus = false;   //更新的是备份状态
        
        public void setCanRefresh() {
            canRefresh = true;
        }
        
        /**
         * Needs a difference, local data and both delete counts below 30: diff 5, local 100 and
         * cloudDel 29 shows, while cloudDel 30 hides.
         */
        public boolean needShow() {
            if (diffCount > 0 && localCount > 0 && cloudDel < 30 && localDel < 30) {
                return true;
            } else {
                return false;
            }
        }
        
        /**
         * A status update (newData.updateStatus) is always applied and returns true. A count
         * refresh is applied only if canRefresh is set, the slot is INIT or DONE and the diff or
         * local count differs, and it then resets status to INIT. Any count refresh clears
         * canRefresh even when nothing is copied. Example: a DONE slot at 5,100,95 gets 5,100,80;
         * canRefresh is used up and false is returned because cloudCount is not compared.
         */
        public boolean updateData(BackupItemInfo newData) {
            if (canRefresh && ! newData.updateStatus) {
                canRefresh = false;
                if (status == STATUS_INIT || status == STATUS_DONE) {
                    if (! equalsExceptStatus(newData)) {
                        status = STATUS_INIT;
                        copyDataExceptStatus(newData);
                        return true;
                    }
                }
            }
            if (newData.updateStatus) {
                copyDataExceptStatus(newData);
                return true;
            }
            return false;
        }
        
        /**
         * newData.updateStatus picks the half that is copied: a status update copies only status
         * and backupFinished, any other update copies only the five counts.
         */
        public void copyDataExceptStatus(BackupItemInfo newData) {
            if (newData.updateStatus) {
                this.status = newData.status;
                this.backupFinished = newData.backupFinished;
            } else {
                this.diffCount = newData.diffCount;
                this.localCount = newData.localCount;
                this.cloudCount = newData.cloudCount;
                this.localDel = newData.localDel;
                this.cloudDel = newData.cloudDel;
            }
        }
        
        /**
         * With inited true, cloudCount is skipped, so 5,100,95 and 5,100,80 compare equal; with
         * inited false, all three counts must match.
         */
        public boolean equalsExceptStatus(Object obj, boolean inited) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            BackupItemInfo other = (BackupItemInfo) obj;
            if (!inited) {
                if (cloudCount != other.cloudCount) {
                    return false;
                }
            }
            if (diffCount != other.diffCount)
                return false;
            if (localCount != other.localCount)
                return false;
            return true;
        }
        
        public boolean equalsExceptStatus(Object obj) {
            return equalsExceptStatus(obj, true);
        }
        @Override
        public boolean equals(Object obj) {
            return equalsExceptStatus(obj, false);
        }
        
    }
    
    public final static int ITEM_CONTACT = 0;
    public final static int ITEM_SMS = 1;
    public final static int ITEM_CALLLOG = 2;
    public final BackupItemInfo[] backupItemInfos = new BackupItemInfo[] {
        new BackupItemInfo(), new BackupItemInfo(), new BackupItemInfo()
    };
    /**
     * The default -1 makes updateData(BackupInfoData) ignore this object.
     */
    public int updateItem = -1;  //0-通讯录 1-短信 2-通话记录
    
    private BroadcastReceiver backFinishReceiver;
    
    /**
     * Backs newData, which gives an instance with no Activity; its slots and updateItem can carry
     * values into updateData(BackupInfoData).
     */
    private BackupInfoData() {
        super(null, null);
    }
    
    public BackupInfoData(Activity actvity) {
        super(actvity, null);
    }
    
    public static BackupInfoData newData() {
        return new BackupInfoData();
    }
    
    public void setCanRefresh() {
        for (BackupItemInfo i : backupItemInfos) {
            i.setCanRefresh();
        }
    }
    
    /**
     * Nothing is requested once the card is closed or for a slot already marked backupFinished;
     * the contact diff also needs V52BaseLineActivity.isBuildBaseLine to hold for the activity.
     */
    public StatisticsInfoDataSource.V5MainArgs getReloadArgs() {
        StatisticsInfoDataSource.V5MainArgs args = new StatisticsInfoDataSource.V5MainArgs();
        boolean closed = isClosed();
        args.loadContactDiff = !closed && !backupItemInfos[0].backupFinished &&
                V52BaseLineActivity.isBuildBaseLine(activity);
        args.loadSmsDiff = !closed && !backupItemInfos[1].backupFinished;
        args.loadCalllogDiff = !closed && !backupItemInfos[2].backupFinished;
        
        return args;
    }
    
    /**
     * The null check means repeated calls register one receiver; unregisterReceiver clears the
     * field, so a later call registers again.
     */
    public void registerReceiver() {
        if (backFinishReceiver == null) {
            backFinishReceiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context content, Intent intent) {
                    if ("ACTION_CONTACT_BACKUP_FINISHED_NOTIFY".equals(intent.getAction())) {
                        backupItemInfos[ITEM_CONTACT].backupFinished = true;
                    } else if ("ACTION_SMS_BACKUP_FINISHED_NOTIFY".equals(intent.getAction())) {
                        backupItemInfos[ITEM_SMS].backupFinished = true;
                    } else if ("ACTION_CALLLOG_BACKUP_FINISHED_NOTIFY".equals(intent.getAction())) {
                        backupItemInfos[ITEM_CALLLOG].backupFinished = true;
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_CONTACT_BACKUP_FINISHED_NOTIFY");
            intentFilter.addAction("ACTION_SMS_BACKUP_FINISHED_NOTIFY");
            intentFilter.addAction("ACTION_CALLLOG_BACKUP_FINISHED_NOTIFY");
            LocalBroadcastManager.getInstance(activity).registerReceiver(backFinishReceiver, intentFilter);
        }

    }
    
    public void unregisterReceiver() {
        if (backFinishReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(backFinishReceiver);
            backFinishReceiver = null;
        }
    }
    
    /**
     * Only the slot named by tData.updateItem is merged; the other two slots of tData are ignored.
     * null, -1 or any value outside 0 to 2 gives false.
     */
    public boolean updateData(BackupInfoData tData) {
        boolean result = false;
        if (tData == null || tData.updateItem == -1) {
            return result;
        }
        if (tData.updateItem == ITEM_CONTACT && backupItemInfos[ITEM_CONTACT].updateData(tData.backupItemInfos[ITEM_CONTACT])) {
            result = true;
        }
        if (tData.updateItem == ITEM_SMS && backupItemInfos[ITEM_SMS].updateData(tData.backupItemInfos[ITEM_SMS])) {
            result = true;
        }
        if (tData.updateItem == ITEM_CALLLOG && backupItemInfos[ITEM_CALLLOG].updateData(tData.backupItemInfos[ITEM_CALLLOG])) {
            result = true;
        }
        return result;
    }
    
    /**
     * Keys 4, 5 and 6 in dataSet select the contact, SMS and call log slots. dataSet must not be
     * null, and dataMap must not be null when any of those keys is present. Nothing is merged once
     * the card is closed.
     */
    public boolean updateData(HashSet<Integer> dataSet, Map<String, String> dataMap) { //差异处理
        boolean result = false;
        if (isClosed()) {
            return result;
        }
        if (dataSet.contains(4)) {
            BackupItemInfo tData = new BackupItemInfo(dataMap.get("CONTACT_DIFF"),
                    dataMap.get("CONTACTS_LOCAL"), dataMap.get("CONTACTS_REMOTE"));
            // Only contact carries delete counts; the SMS and call log carriers keep 0, which
            // copyDataExceptStatus writes into those slots.
            tData.localDel = JavaTypeUtils.convertInteger(dataMap.get("MODIFY_C_DEL"));
            tData.cloudDel = JavaTypeUtils.convertInteger(dataMap.get("MODIFY_S_DEL"));
            // Passes the slot's canRefresh gate, so a second batch before setCanRefresh is
            // dropped.
            if (backupItemInfos[ITEM_CONTACT].updateData(tData)) {
                result = true;
            }
        }
        if (dataSet.contains(5)) {
            BackupItemInfo tData = new BackupItemInfo(dataMap.get("SMS_DIFF"),
                    dataMap.get("SMS_LOCAL"), dataMap.get("SMS_REMOTE"));
            if (backupItemInfos[ITEM_SMS].updateData(tData)) {
                result = true;
            }
        }
        if (dataSet.contains(6)) {
            BackupItemInfo tData = new BackupItemInfo(dataMap.get("CALLLOG_DIFF"),
                    dataMap.get("CALLLOG_LOCAL"), dataMap.get("CALLLOG_REMOTE"));
            if (backupItemInfos[ITEM_CALLLOG].updateData(tData)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean needShow() {
        boolean backupNeedShow = false;
        // One slot is enough: SMS alone with diff 2 and local 40 shows the card unless it is
        // closed.
        for (BackupItemInfo i : backupItemInfos) {
            if (i.needShow()) {
                backupNeedShow = true;
                break;
            }
        }
        if (backupNeedShow && super.needShow()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * With inited true each slot is compared without its cloud count, with false including it.
     * status, delete counts, backupFinished and updateItem are never compared.
     */
    public boolean equalsExceptStatus(Object obj, boolean inited) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BackupInfoData other = (BackupInfoData) obj;
        if (inited) {
            for (int i = 0 ; i < backupItemInfos.length; i++) {
                if (!backupItemInfos[i].equalsExceptStatus(other.backupItemInfos[i])) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < backupItemInfos.length; i++) {
                if (!backupItemInfos[i].equals(other.backupItemInfos[i])) {
                    return false;
                }
            }
        }
        return true;
    }
    
    @Override
    public boolean equals(Object obj) {
        return equalsExceptStatus(obj, false);
        
        
    }

    @Override
    public InterOptConfig.CardType itemType() {
        return InterOptConfig.CardType.critical;
    }

}
