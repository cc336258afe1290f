/*
 * Runs only the superclass comparison: onStartCalllogTask does nothing, so callers such as
 * CalllogPrepareService read getChecksumResponse() after start().
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task;

import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol.CalllogChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

/**
 * 通话记录对比
 *
 */
public class CalllogChecksumTask extends CalllogTask {

    public CalllogChecksumTask(TaskID taskId) {
        super(taskId);
    }

    @Override
    protected void onStartCalllogTask(CalllogChecksumResponse checksumResponse) {
    }

}
