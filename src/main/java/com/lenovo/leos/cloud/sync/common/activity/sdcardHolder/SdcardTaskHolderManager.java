/*
 * Gives static access to one shared SDCardHolder and answers whether SD card or other sync work is
 * running or finished, by reading the holder's status codes.
 */
package com.lenovo.leos.cloud.sync.common.activity.sdcardHolder;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;

public class SdcardTaskHolderManager {
    protected static final SDCardHolder sdcardHolder = new SDCardHolder();
    
    public static SDCardHolder getSdcardTaskHolder() {
        return sdcardHolder;
    }
    
    public static void clearTask() {
        sdcardHolder.clearTask();
    }

    public static boolean isTaskRunning() {
        
        // Busy if the SD card holder is in progress (status 1) or TaskHoldersManager reports a
        // running task.
        return SdcardTaskHolderManager.isSDCardTaskRunning() || SdcardTaskHolderManager.isManagerTaskRunning();
    }
    public static boolean isSDCardTaskRunning() {
        
        SDCardTaskStatus taskStatus = (SDCardTaskStatus) sdcardHolder.getCurrentStatus();
        boolean isRunning = taskStatus.taskStatus == 1;
        if(isRunning)
        	LogUtil.d("TaskStatus.STATUS_PROGRESS...");
        
        return isRunning;
       
    }
    
    private static boolean isManagerTaskRunning() {
        boolean isRunning = TaskHoldersManager.isTaskRunning(true);
        if(isRunning)
            LogUtil.d("isManagerTaskRunning....");
        return isRunning;
    }

	public static boolean isSdcardTaskFinish() {
		
        SDCardTaskStatus taskStatus = (SDCardTaskStatus) sdcardHolder.getCurrentStatus();
        // Finished means the holder reached status 2. A cancelled run is reset to 0 and so does
        // not count.
        boolean isFinish = taskStatus.taskStatus == 2;
        return isFinish;
	}
}
