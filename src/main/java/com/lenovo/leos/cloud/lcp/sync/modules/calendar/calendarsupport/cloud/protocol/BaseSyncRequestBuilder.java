/*
 * Contract for building the modify request from the server's checksum response, while reporting
 * progress.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;

public interface BaseSyncRequestBuilder {
    BaseCalendarSupportProtocol buildModifyRequest(ContentCheckSumResponse checksumResponse, StepProgressListener stepListener) throws Exception;
}
