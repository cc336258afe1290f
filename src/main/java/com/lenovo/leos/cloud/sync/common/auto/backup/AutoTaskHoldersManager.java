/*
 * Keeps the single automatic task as static state: init picks a TaskHolder from a module id and
 * records an operate type, and start runs backup or restore on that holder. Callers use getCurrent
 * as a busy flag. The holder stays set until clearCurrentTask runs, so every started task must end
 * with that call or later starts will be refused. init must come before start.
 */
package com.lenovo.leos.cloud.sync.common.auto.backup;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.calllog.task.taskholder.CalllogTaskHolder;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactSyncTaskHolder;
import com.lenovo.leos.cloud.sync.mms.task.taskholder.MmsTaskHolder;
import com.lenovo.leos.cloud.sync.onekey.holder.OnekeyHolder;
import com.lenovo.leos.cloud.sync.smsv2.task.taskholder.SmsV2TaskHolder;

import java.util.Arrays;

public class AutoTaskHoldersManager {

    /**
     * Null means no automatic task is current; an unknown module id in init also leaves it null,
     * which turns start into a no-op.
     */
    private static TaskHolder currentTaskHolder;
    /**
     * Only 1 and 3 mean backup in start; any other value runs a restore.
     */
    private static int currentTaskType;

    public static void init(int operateType, int operateModuleId) {
        // Contact, SMS and call log holders come from getInstance on the application context,
        // while MMS and one-key holders are built new on each call.
        switch (operateModuleId) {
            case 1 :
                currentTaskHolder = getSMSTaskHolder();
                break;
            case 2 :
                currentTaskHolder = getCalllogTaskHolder();
                break;
            case 0 :
                currentTaskHolder = getContactTaskHolder();
                break;
            case 6 :
                currentTaskHolder = getMmsTaskHolder();
                break;
            case 5 :
                currentTaskHolder = getOneKeyTaskHolder();
                break;
            default :
                currentTaskHolder = null;
        }
        currentTaskType = operateType;
    }

    /**
     * params[0] is the listener (of either form), the rest goes to the holder unchanged.
     */
    public static void start(Context context, Object... params) {
        // Without a holder nothing starts and the listener is never called.
        if (currentTaskHolder != null) {
            Object first = params.length > 0 ? params[0] : null;
            ProgressListener listener = null;
            // Accepts either listener interface; the sync.common.task form is adapted through
            // ListenerBridge. Anything else, including null, leaves listener null.
            if (first instanceof ProgressListener) {
                listener = (ProgressListener) first;
            } else if (first instanceof com.lenovo.leos.cloud.sync.common.task.ProgressListener) {
                listener = new TaskHoldersManager.ListenerBridge(
                        (com.lenovo.leos.cloud.sync.common.task.ProgressListener) first);
            }
            // The first element is always dropped, even when it was not a listener. Example:
            // [listener, 1, null] gives [1, null]; [listener] gives []; an empty params array is
            // passed on as is.
            Object[] extra = params.length > 0 ? Arrays.copyOfRange(params, 1, params.length) : params;
            if (currentTaskType == 1
                    || currentTaskType == 3) {
                currentTaskHolder.startBackupTask(context, listener, extra);
            } else {
                currentTaskHolder.startRestoreTask(context, listener, extra);
            }
        }
    }

    public static TaskHolder getCurrent() {
        return currentTaskHolder;
    }

    /**
     * Only forgets the holder; it does not cancel it, so a running task keeps going.
     */
    public static void clearCurrentTask() {
        if (currentTaskHolder != null) {
            currentTaskHolder = null;
        }
    }

    /**
     * Asks the holder to cancel but keeps it current; clearing is left to the finish path.
     */
    public static void cancelCurrentTask() {
        if (currentTaskHolder != null) {
            currentTaskHolder.cancelTask();
        }
    }

    private static TaskHolder getContactTaskHolder() {
        return ContactSyncTaskHolder.getInstance(ApplicationUtil.getAppContext());
    }

    private static TaskHolder getOneKeyTaskHolder() {
        return new OnekeyHolder();
    }

    private static TaskHolder getSMSTaskHolder() {
        return SmsV2TaskHolder.getInstance(ApplicationUtil.getAppContext());
    }

    private static TaskHolder getMmsTaskHolder() {
        return new MmsTaskHolder();
    }

    private static TaskHolder getCalllogTaskHolder() {
        return CalllogTaskHolder.getInstance(ApplicationUtil.getAppContext());
    }

}
