/*
 * Tracks whether automatic sync is on for contacts, SMS and call log as three flags indexed by the
 * SELECTION constants. updateData reads the current switches from SyncSwitcherManager into a fresh
 * instance and compares it with equals. It copies the flags over only when they differ, and
 * returns whether anything changed.
 */
package com.lenovo.leos.cloud.sync.zuiguide.swiftlist.data;

import android.app.Activity;
import android.content.Intent;

import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

public class SsSyncInfoData extends SsListData {
    public static final int SELECTION_CONTACT = 0;
    public static final int SELECTION_SMS = 1;
    public static final int SELECTION_CALLLOG = 2;

    /**
     * 为true则代表开启，false代表未开启
     */
    public final boolean[] selectionStatuses = { false, false, false };

    public Intent deskIntent;
    public boolean hasSearchPhone;
    public boolean isDeskServiceBinded;

    public void copyData(SsSyncInfoData another) {
        // Copies element by element because the array field is final; both arrays always have
        // three entries.
        for (int i = 0; i < selectionStatuses.length; i++) {
            this.selectionStatuses[i] = another.selectionStatuses[i];
        }
    }

    public SsSyncInfoData(Activity activity) {
        super(activity);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SsSyncInfoData other = (SsSyncInfoData) obj;

        // Only the three flags are compared; activity, deskIntent, hasSearchPhone and
        // isDeskServiceBinded are ignored, so updateData never reports changes to them.
        for (int i = 0; i < selectionStatuses.length; i++) {
            if (selectionStatuses[i] != other.selectionStatuses[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 更新检查数据
     * 
     * @return true代表有更新，false代表无更新
     */
    public boolean updateData() {
        SsSyncInfoData newData = new SsSyncInfoData(this.activity);
        // Each read defaults to false, so a switch that was never stored counts as off.
        newData.selectionStatuses[SELECTION_CONTACT] = SyncSwitcherManager
                .readBoolean("CONTACT_IS_AUTO_SYNC",
                        false);
        newData.selectionStatuses[SELECTION_SMS] = SyncSwitcherManager
                .readBoolean("SMS_IS_AUTO_SYNC", false);
        newData.selectionStatuses[SELECTION_CALLLOG] = SyncSwitcherManager
                .readBoolean("CALLLOG_IS_AUTO_SYNC",
                        false);
        // Example: stored {true,false,false} and read {true,true,false} differ at index 1, so the
        // flags are copied and true is returned.
        if (!equals(newData)) {
            copyData(newData);
            return true;
        }
        else {
            return false;
        }
    }
};
