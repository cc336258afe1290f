/*
 * Declares the two entry points, backup and restore, that take a context and a progress listener
 * and return a task whose progress can be tracked.
 */
package com.lenovo.leos.cloud.sync.common.task.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

public interface OperateManager {
    public ProgressableTask startBackup(Context context,
            ProgressListener listener);

    public ProgressableTask startRestore(Context context,
            ProgressListener listener);

}
