/*
 * Contract for starting a restore or a backup, each returning a ProgressableTask and reporting
 * progress to the given listener.
 */
package com.lenovo.leos.cloud.sync.common.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

public interface OperateManager {

    ProgressableTask startRestore(Context context,
            ProgressListener listener);
    
    ProgressableTask startBackup(Context context,
            ProgressListener listener);
    
}
