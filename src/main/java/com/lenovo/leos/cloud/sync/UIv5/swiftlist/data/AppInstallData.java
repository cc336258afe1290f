/*
 * Carries the app list for the needinst card and decides when the card changes and when it shows.
 * updateData ignores null input, compares the lists with equals, and takes the new list reference
 * when they differ.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.data;

import android.app.Activity;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.sync.UIv5.AppInstallInfo;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig;

import java.util.List;

public class AppInstallData extends MainListData{
    private static final String TAG = "AppInstallData";

    public List<AppInstallInfo> appInfos;

    public AppInstallData(Activity activity) {
        super(activity, null);
    }

    public static AppInstallData newData(){
    	AppInstallData data = new AppInstallData(null);
        return data;
    }

    public boolean updateData(AppInstallData data) {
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

    public void copyData(AppInstallData data) {
        // Assigns the reference, so later changes to the source list are seen here too.
        this.appInfos = data.appInfos;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        else if (obj == null)
            return false;
        else if (getClass() != obj.getClass())
            return false;
        AppInstallData other = (AppInstallData) obj;
        // List.equals compares element by element in order, so the same apps in another order
        // count as a change.
        if (appInfos == null) {
            if (other.appInfos != null)
                return false;
        } else if (!appInfos.equals(other.appInfos))
            return false;
        return true;
    }

    @Override
    public boolean needShow() {
        // An empty list hides the card just as a null one does, and the parent's check must also
        // pass.
        boolean itemNeedShow = appInfos!=null&&appInfos.size()>0;
        LogHelper.d(TAG, "appinstall---needShow--itemNeedShow=");
        return itemNeedShow && super.needShow();
    }

    @Override
    public InterOptConfig.CardType itemType() {
        return InterOptConfig.CardType.needinst;
    }

}
