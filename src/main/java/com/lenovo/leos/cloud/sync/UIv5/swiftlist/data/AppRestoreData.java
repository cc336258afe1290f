/*
 * Carries cloud app entries and a history flag for the apprevert card. updateData ignores null
 * input, uses equals to decide whether to copy, and reports whether anything changed.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.data;

import android.app.Activity;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig;

import java.util.List;

public class AppRestoreData extends MainListData{
    private static final String TAG = "AppRestoreData";

    public List<CloudAppInfo> appInfos;
    /**
     * Compared in equals and copied by copyData, but not used by needShow.
     */
    public boolean hasHistory=false;

    public AppRestoreData(Activity activity) {
        super(activity, null);
    }

    public static AppRestoreData newData(){
        AppRestoreData data = new AppRestoreData(null);
        return data;
    }

    public boolean updateData(AppRestoreData data) {
        boolean changed = false;
        if(data == null){
            return changed;
        }
        if(!this.equals(data)){
            copyData(data);
            changed = true;
        }
        return changed;
    }

    public void copyData(AppRestoreData data) {
        this.appInfos = data.appInfos;
        // The list reference is shared with the source, not copied.
        this.hasHistory = data.hasHistory;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        else if (obj == null)
            return false;
        else if (getClass() != obj.getClass())
            return false;
        AppRestoreData other = (AppRestoreData) obj;
        if (appInfos == null) {
            if (other.appInfos != null)
                return false;
        } else if (!appInfos.equals(other.appInfos))
            return false;
        // Example: the same list with hasHistory false here and true in the other makes equals
        // false, so updateData copies both fields and returns true.
        if (hasHistory == other.hasHistory)
            return true;
        return false;
    }

    @Override
    public boolean needShow() {
        // Only a non-empty list shows the card, whatever hasHistory is, and the parent's check
        // must also pass.
        boolean itemNeedShow = appInfos!=null&&appInfos.size()>0;
        LogHelper.d(TAG, "appRestore---needShow--itemNeedShow=");
        return itemNeedShow && super.needShow();
    }

    @Override
    public InterOptConfig.CardType itemType() {
        return InterOptConfig.CardType.apprevert;
    }

}
