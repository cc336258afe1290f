/*
 * Contract for turning a sync response into a task result, reporting progress through the given
 * listener as it goes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.task.ContentTaskResult;

public interface BaseSyncResponseHandler {
    public ContentTaskResult handleSyncResponse(BaseCalendarSupportProtocol syncResponse, StepProgressListener stepProgressListener);
}
