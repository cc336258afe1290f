package com.lenovo.leos.cloud.sync.photo.util;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;

/**
 * Writes a finished photo task into the user's operation log (the log screen's entries).
 */
public final class PhotoLogUtils {

    /** Task type of photos in the task and log builders. */
    private static final int TASK_TYPE_PHOTO = 4;
    /** Operation type of a restore (1 is a backup). */
    private static final int OPERATION_RESTORE = 2;

    private PhotoLogUtils() {
    }

    /** Logs the restore whose finish bundle this is; canceled marks a restore the user stopped. */
    public static void saveRestore(Context context, Bundle bundle, boolean canceled) {
        TaskInfo taskInfo = TaskInfoBuilder.build(bundle, TASK_TYPE_PHOTO, OPERATION_RESTORE);
        UserLog userLog = new TaskMessageBuilder(OPERATION_RESTORE).buildUserLog(taskInfo, bundle);
        if (userLog != null) {
            userLog.setCanceled(canceled);
            OperateLogTools.save(context, userLog);
        }
    }
}
