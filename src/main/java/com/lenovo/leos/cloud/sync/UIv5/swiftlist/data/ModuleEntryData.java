/*
 * Holds per-module flags for the main entry card. For photo backup, app restore and contact, SMS
 * and call log sync, it records whether the step is needed and whether it is done, plus a preload
 * flag. Changes arrive either as another ModuleEntryData, whose mergeType bitmask picks which
 * groups to copy, or as a key set and string map from which the contact, SMS and call log flags
 * are derived. Both updateData methods return true only when at least one copied flag changed
 * value.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.data;

import android.app.Activity;
import android.content.Intent;

import com.lenovo.base.lib.util.JavaTypeUtils;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;

import java.util.HashSet;
import java.util.Map;

public class ModuleEntryData extends MainListData {

    /**
     * Set through the MERGE_MORE group or the MORE_TIP key; the map path only ever sets it to
     * true.
     */
    private boolean isPreLoad;

    private boolean needPhotoBackup;
    private boolean needAppRestore;

    private boolean needContactSync;
    private boolean needSmsSync;
    private boolean needCalllogSync;

    private boolean photoBackuped;
    private boolean appRestored;

    private boolean contactSynced;
    private boolean smsBackuped;
    private boolean calllogBackuped;

    public boolean moreClicked;

    /**
     * One bit per flag group in mergeType; MERGE_SMS | MERGE_PHOTO is 8 | 1 = 9 and copies just
     * the SMS and photo flags.
     */
    public final static int MERGE_PHOTO = 0x01;
    public final static int MERGE_APP = 0x01 << 1;
    public final static int MERGE_CONTACT = 0x01 << 2;
    public final static int MERGE_SMS = 0x01 << 3;
    public final static int MERGE_CALLLOG = 0x01 << 4;
    public final static int MERGE_MORE = 0x01 << 5;

    /**
     * -1 has every bit set, so an instance left at the default makes updateData copy all six
     * groups.
     */
    public int mergeType = -1;
    
    /**
     * Key in the dataSet given to updateData(HashSet, Map) that turns preloading on; it is checked
     * even when dataMap is null.
     */
    public final static int MORE_TIP = 3343;

    private Intent intent = null;
    private boolean bindService = false;

    private ModuleEntryData() {
        super(null, null);
    }

    public ModuleEntryData(Activity activity,LoginAuthenticator loginAuthenticator) {
        super(activity,loginAuthenticator);
    }

    /**
     * Builds an instance with no Activity or LoginAuthenticator; only its flags and mergeType
     * matter to updateData(ModuleEntryData).
     */
    public static ModuleEntryData newEntryData(){
        return new ModuleEntryData();
    }

    /**
     * These accessors only read and write fields; change detection lives in the updateData
     * methods.
     */
    public boolean isPreLoad() {
        return isPreLoad;
    }

    public void setPreLoad(boolean isPreLoad) {
        this.isPreLoad = isPreLoad;
    }

    public boolean isNeedPhotoBackup() {
        return needPhotoBackup;
    }

    public void setNeedPhotoBackup(boolean needPhotoBackup) {
        this.needPhotoBackup = needPhotoBackup;
    }

    public boolean isNeedAppRestore() {
        return needAppRestore;
    }

    public void setNeedAppRestore(boolean needAppRestore) {
        this.needAppRestore = needAppRestore;
    }

    public boolean isNeedContactSync() {
        return needContactSync;
    }

    public void setNeedContactSync(boolean needContactSync) {
        this.needContactSync = needContactSync;
    }

    public boolean isNeedSmsSync() {
        return needSmsSync;
    }

    public void setNeedSmsSync(boolean needSmsSync) {
        this.needSmsSync = needSmsSync;
    }

    public boolean isNeedCalllogSync() {
        return needCalllogSync;
    }

    public void setNeedCalllogSync(boolean needCalllogSync) {
        this.needCalllogSync = needCalllogSync;
    }

    public boolean isPhotoBackuped() {
        return photoBackuped;
    }

    public void setPhotoBackuped(boolean photoBackuped) {
        this.photoBackuped = photoBackuped;
    }

    public boolean isAppRestored() {
        return appRestored;
    }

    public void setAppRestored(boolean appRestored) {
        this.appRestored = appRestored;
    }

    public boolean isContactSynced() {
        return contactSynced;
    }

    public void setContactSynced(boolean contactSynced) {
        this.contactSynced = contactSynced;
    }

    public boolean isSmsBackuped() {
        return smsBackuped;
    }

    public void setSmsBackuped(boolean smsBackuped) {
        this.smsBackuped = smsBackuped;
    }

    public boolean isCalllogBackuped() {
        return calllogBackuped;
    }

    public void setCalllogBackuped(boolean calllogBackuped) {
        this.calllogBackuped = calllogBackuped;
    }

    @Override
    public InterOptConfig.CardType itemType() {
        return InterOptConfig.CardType.mainentry;
    }
    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public boolean isBindService() {
        return bindService;
    }

    public void setBindService(boolean bindService) {
        this.bindService = bindService;
    }
    
    /**
     * Copies each group whose bit is set in tData.mergeType and leaves the rest untouched.
     * Example: with contactSynced false, a tData with mergeType MERGE_CONTACT and contactSynced
     * true returns true, and the same call repeated returns false. null gives false.
     */
    public boolean updateData(ModuleEntryData tData) {
        if (tData == null) {
            return false;
        }
        boolean result = false;
        // Each group saves its old values, copies both flags, then compares; once result is true,
        // later groups keep it true.
        if ((tData.mergeType & MERGE_CONTACT) != 0) {
            boolean oldSynced = this.contactSynced;
            boolean oldNeedSync = this.needContactSync;
            setContactSynced(tData.contactSynced);
            setNeedContactSync(tData.needContactSync);
            if (oldSynced != contactSynced || oldNeedSync != needContactSync) {
                result = true;
            }
        }

        if ((tData.mergeType & MERGE_SMS) != 0) {
            boolean oldBackuped = this.smsBackuped;
            boolean oldNeedSync = this.needSmsSync;
            setSmsBackuped(tData.smsBackuped);
            setNeedSmsSync(tData.needSmsSync);
            if (result || oldBackuped != smsBackuped || oldNeedSync != needSmsSync) {
                result = true;
            }
        }

        if ((tData.mergeType & MERGE_CALLLOG) != 0) {
            boolean oldBackuped = this.calllogBackuped;
            boolean oldNeedSync = this.needCalllogSync;
            setCalllogBackuped(tData.calllogBackuped);
            setNeedCalllogSync(tData.needCalllogSync);
            if (result || oldBackuped != calllogBackuped || oldNeedSync != needCalllogSync) {
                result = true;
            }
        }
        
        if ((tData.mergeType & MERGE_MORE) != 0) {
            boolean old = this.isPreLoad;
            setPreLoad(tData.isPreLoad);
            if (result || old != isPreLoad) {
                result = true;
            }
        }
        
        if ((tData.mergeType & MERGE_PHOTO) != 0) {
            boolean oldNeed = isNeedPhotoBackup();
            boolean oldBackuped = isPhotoBackuped();
            setNeedPhotoBackup(tData.isNeedPhotoBackup());
            setPhotoBackuped(tData.isPhotoBackuped());
            if (result || this.needPhotoBackup != oldNeed || this.photoBackuped != oldBackuped) {
                result = true;
            }
        }
        
        if ((tData.mergeType & MERGE_APP) != 0) {
            boolean oldNeedRestore = isNeedAppRestore();
            boolean oldRestored = isAppRestored();
            setNeedAppRestore(tData.isNeedAppRestore());
            setAppRestored(tData.isAppRestored());
            if (result || this.needAppRestore != oldNeedRestore || this.appRestored != oldRestored) {
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Keys 4, 5 and 6 in dataSet update contact, SMS and call log. A step counts as done when its
     * history key is present in dataMap, and sync is needed when its converted diff value is above
     * zero. dataSet must not be null; a null dataMap skips these three groups but not MORE_TIP.
     */
    public boolean updateData(HashSet<Integer> dataSet, Map<String, String> dataMap) {
        boolean result = false;
        if (dataSet.contains(4) && dataMap != null) {
            boolean oldSynced = this.contactSynced;
            boolean oldNeedSync = this.needContactSync;
            // Only whether the key is present matters; its value is not read.
            setContactSynced(dataMap.get("MODIFY_CONTACT_HISTORY") != null);
            setNeedContactSync(JavaTypeUtils.convertInteger(dataMap.get("CONTACT_DIFF")) > 0);
            if (oldSynced != contactSynced || oldNeedSync != needContactSync) {
                result = true;
            }
        }
        if (dataSet.contains(5) && dataMap != null) {
            boolean oldBackuped = this.smsBackuped;
            boolean oldNeedSync = this.needSmsSync;
            setSmsBackuped(dataMap.get("MODIFY_SMS_HISTORY") != null);
            setNeedSmsSync(JavaTypeUtils.convertInteger(dataMap.get("SMS_DIFF")) > 0);
            if (result || oldBackuped != smsBackuped || oldNeedSync != needSmsSync) {
                result = true;
            }
        }
        if (dataSet.contains(6) && dataMap != null) {
            boolean oldBackuped = this.calllogBackuped;
            boolean oldNeedSync = this.needCalllogSync;
            setCalllogBackuped(dataMap.get("MODIFY_CALLLOG_HISTORY") != null);
            setNeedCalllogSync(JavaTypeUtils.convertInteger(dataMap.get("CALLLOG_DIFF")) > 0);
            if (result || oldBackuped != calllogBackuped || oldNeedSync != needCalllogSync) {
                result = true;
            }
        }
        // This only turns preloading on; turning it off takes setPreLoad or a MERGE_MORE update
        // carrying false.
        if (dataSet.contains(MORE_TIP)) {
            boolean old = this.isPreLoad;
            setPreLoad(true);
            if (old != isPreLoad) {
                result = true;
            }
        }
        return result;
    }
}
