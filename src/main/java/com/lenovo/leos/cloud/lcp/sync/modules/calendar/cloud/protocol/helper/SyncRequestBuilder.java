package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;

/**
 * 根据 checksum 比对的应答生成备份或还原请求。
 */
public interface SyncRequestBuilder {

    BaseCalendarProtocol buildBackupRequest(EventChecksumResponse checksumResp, StepProgressListener progressListener)
            throws Exception;

    BaseCalendarProtocol buildRestoreRequest(EventChecksumResponse checksumResp, StepProgressListener progressListener)
            throws Exception;
}
