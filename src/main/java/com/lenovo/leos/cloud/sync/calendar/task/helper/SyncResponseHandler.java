/*
 * Declares the step that applies a backup or restore response, summarises it as a TaskResult and
 * reports progress through the listener.
 */
package com.lenovo.leos.cloud.sync.calendar.task.helper;

import com.lenovo.leos.cloud.sync.calendar.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskResult;

public interface SyncResponseHandler {
    
    public TaskResult handleBackupResponse(BaseCalendarProtocol response, StepProgressListener stepProgressListener) throws Exception;
    
    public TaskResult handleRestoreResponse(BaseCalendarProtocol response, StepProgressListener stepProgressListener) throws Exception;
    
}
