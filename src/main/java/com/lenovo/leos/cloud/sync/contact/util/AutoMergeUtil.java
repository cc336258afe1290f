/*
 * Decides whether an automatic contact merge may start now. isStartAutoMerge joins its checks with
 * short-circuit AND in a fixed order: two task holders idle, the recycle and ICC contact tasks not
 * in status 1, the configured interval elapsed since the last merge, and the app not on top. A
 * later check runs only when every earlier one passed.
 */
package com.lenovo.leos.cloud.sync.contact.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.icc.task.taskholder.IccContactTaskHolder;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactRecycleTaskHolder;

public class AutoMergeUtil {
    private static final String TAG = "AutoMergeUtil";

    public static boolean isStartAutoMerge(Context context) {
        //依次判读多项，如果都满足条件，则返回true，否则返回false
        return checkTaskRunningStatus()
                && !isContactRecycleRunning(context)
                && !isContactIccRunning(context)
                && checkDate()
                && !Utility.isTopApp(context);
    }

    private static boolean checkTaskRunningStatus() {
        //如果任意一个正在运行，则false
        return !TaskHoldersManager.isTaskRunning(13, true)
                && !TaskHoldersManager.isTaskRunning(11, true);
    }

    private static boolean checkDate() {
        // With nothing stored, the interval is 60000 ms and the last time is 0, so the check
        // passes.
        long dateInterval = SettingTools.readLong("CONTACT_AUTO_MERGE_TIME_KEY", 60000L);
        long lastTime = SettingTools.readLong("CONTACT_AUTO_MERGE_LAST_TIME_KEY", 0);
        boolean result = false;

        // E.g. interval 60000, last 1000 and now 70000 give 69000 > 60000, so the result is true;
        // a last time in the future also passes, so a clock set back cannot hold merging off.
        if ((System.currentTimeMillis() - lastTime) > dateInterval
                || lastTime > System.currentTimeMillis()) {
            result = true;
        }

        return result;
    }

    //是否正在导入联系人
    private static boolean isContactIccRunning(Context mContext) {
        boolean isRunning = false;
        TaskStatusManager.TaskStatus status = IccContactTaskHolder.getInstance(
                mContext).getCurrentStatus();
        // Only status 1 counts as running; a null status counts as idle.
        if (status != null && status.taskStatus == 1) {
            isRunning = true;
            LogUtil.devDebug(TAG, "Contact ICC running");
        }
        return isRunning;
    }

    //是否正在回收站做数据处理
    private static boolean isContactRecycleRunning(Context mContext) {
        boolean isRunning = false;
        TaskStatusManager.TaskStatus status = ContactRecycleTaskHolder.getInstance(mContext)
                .getCurrentStatus();
        if (status != null && status.taskStatus == 1) {
            isRunning = true;
            LogUtil.devDebug(TAG, "Contact Recycle running");
        }
        return isRunning;
    }
}
