/*
 * Tracks whether four permissions (contacts, SMS, call log and storage) are granted, and decides
 * whether the permission card shows. refreshData checks each permission into a fresh instance and
 * compares it with the current one through equals. It copies the statuses over only when one
 * differs, and returns true so the caller knows to redraw. The card shows only while at least one
 * permission is missing and the base class's needShow also agrees.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.data;

import android.app.Activity;

import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper;
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;

public class PermissionInfoData extends MainListData {
    public static final int PERMISSION_CONTACT=0;
    public static final int PERMISSION_SMS=1;
    public static final int PERMISSION_CALLLOG=2;
    public static final int PERMISSION_FILE=3;

    /**
     * Indexed by the PERMISSION_* constants; every slot starts false, so a new instance counts as
     * missing all permissions until refreshData fills it.
     */
    public final boolean permissionStatuses[]={false,false,false,false};



    /**
     * Copies the four flags element by element; the array itself is final and is never replaced.
     */
    public void copyData(PermissionInfoData other){
        for(int index=0;index<permissionStatuses.length;index++){
            permissionStatuses[index]=other.permissionStatuses[index];
        }
    }

    public boolean needShow(){
        boolean allCan=true;
        for(final boolean canRead:permissionStatuses){
            if(!canRead){
                allCan=false;
                break;
            }
        }
        // For example, statuses {true,true,false,true} leave allCan false, so the card shows if
        // super.needShow() is true.
        return !allCan && super.needShow();
    }

    public PermissionInfoData(Activity activity, LoginAuthenticator loginAuthenticator) {
        super(activity, loginAuthenticator);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        PermissionInfoData other = (PermissionInfoData) o;
        for(int index=0;index<permissionStatuses.length;index++){
            if(permissionStatuses[index]!=other.permissionStatuses[index]){
                return false;
            }
        }
        return true;
    }

    @Override
    public InterOptConfig.CardType itemType() {
        return InterOptConfig.CardType.authority;
    }

    public boolean refreshData() {
        // A closed card skips every permission check and reports no change.
        if(!isClosed()){
            PermissionInfoData newData=new PermissionInfoData(activity,loginAuthenticator);
            newData.permissionStatuses[PERMISSION_CONTACT]= PermissionHelper.isContactCanReadAndWrite(activity);

            newData.permissionStatuses[PERMISSION_SMS]=PermissionHelper.isSmsCanRead(activity);

            newData.permissionStatuses[PERMISSION_CALLLOG]=PermissionHelper.isCalllogCanReadAndWrite(activity);

            newData.permissionStatuses[PERMISSION_FILE]=ExternalStorageHelper.hasStoragePermissions(activity);
            // Building a separate snapshot before writing lets the method report whether anything
            // actually changed.
            if(!equals(newData)){
                copyData(newData);
                return true;
            }
        }
        return false;
    }
}
