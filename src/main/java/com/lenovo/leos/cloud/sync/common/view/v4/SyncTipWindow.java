package com.lenovo.leos.cloud.sync.common.view.v4;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

/**
 * ContactMergeTipActivity switches on these codes. Any other value gives an empty message.
 */
public class SyncTipWindow {

    public static final int AUTO_NEED_MANUAL = 1;
    public static final int AUTO_SIM_MERGE = 2;
    public static final int AUTO_ALL_COMPLETE = 3;
    public static final int NO_AUTO_NEED_MANUAL = 4;
    public static final int NO_AUTO_SIM_MERGE = 5;

    /**
     * Only logs; the type argument is ignored.
     */
    public static void openSyncTaskWindow(Context context, int type){
        LogUtil.devDebug("feier","openSyncTaskWindow");
    }
}
