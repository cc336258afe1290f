/*
 * Declares how an EventChecksumResponse is turned into the next protocol request:
 * buildBackupRequest for a backup and buildRestoreRequest for a restore, each reporting progress
 * to the listener.
 */
package com.lenovo.leos.cloud.sync.calendar.task.helper;

import com.lenovo.leos.cloud.sync.calendar.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.sync.calendar.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;

public interface SyncRequestBuilder {
    
    public BaseCalendarProtocol buildBackupRequest(EventChecksumResponse checksumResp, StepProgressListener stepProgressListener) throws Exception;
    
    public BaseCalendarProtocol buildRestoreRequest(EventChecksumResponse checksumResp, StepProgressListener stepProgressListener) throws Exception;
    
}
