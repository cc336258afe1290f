/*
 * Decides whether to show the periodic reminder dialog and launches it. check raises a persisted
 * counter on every call and ignores the first three calls. After that it reports true only when
 * both the last reminder time and "lastOperationTime" are more than seven days old. It then
 * records the current time, so another reminder cannot follow within a week. isShowDialog starts
 * NotifyAcitvityV2 only when check returns true.
 */
package com.lenovo.leos.cloud.sync.common.remind;

import android.content.Context;
import android.content.Intent;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.settings.activity.NotifyAcitvityV2;

public class RemindUtil {

    public static final String LAST_OPEN_APP_TIME = "lastOpenAppTime";
    public static final String LAST_REMIND_TIME = "REMIND_TIME";// 上次友情提醒维护时间

    public static final int MAX_CHECK_NUM_OFFSET = 3;
    /**
     * 7 * 24 * 3600 * 1000 = 604,800,000 ms, computed in int arithmetic, which does not overflow.
     */
    public static final long offset = 7 * 24 * 3600 * 1000;
  
    public static boolean check() {
        boolean show = false;
        long now = System.currentTimeMillis();
        int bootUnlockNum = SettingTools.readInt("bootUnlockNum", 0) + 1;// 初始化为0
        SettingTools.saveInt("bootUnlockNum", bootUnlockNum);
        // With the counter starting at 0, calls one to three store 1, 2 and 3 and return false;
        // the fourth call stores 4 and is the first one checked.
        if (bootUnlockNum > MAX_CHECK_NUM_OFFSET) {
            long lastRemindTime = SettingTools.readLong(LAST_REMIND_TIME, 0);
            long lastOperationTime = SettingTools.readLong("lastOperationTime", 0);
            // Both stored times default to 0, so the first eligible call shows the reminder.
            if (now - lastRemindTime > offset && now - lastOperationTime > offset) {
                show = true;
                SettingTools.saveLong(LAST_REMIND_TIME, now);
            }
        }
        return show;
    }
    
    public static boolean isShowDialog(Context mContext){
    	boolean isShow = false;
    	if(check()) {
            ApplicationUtil.increaseBackgroundTask();
            Intent dialogIntent = new Intent(mContext, NotifyAcitvityV2.class);
            // FLAG_ACTIVITY_NEW_TASK is required because mContext need not be an Activity.
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(dialogIntent);
            isShow = true;
		}
    	return isShow;
    }
}
