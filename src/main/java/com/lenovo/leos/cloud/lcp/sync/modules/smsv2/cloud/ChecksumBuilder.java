/*
 * Declares the one step that gathers local messages into a ChecksumRequest, taking a progress
 * listener and a cancel flag.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.common.CancelAble;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumRequest;

public interface ChecksumBuilder {

    public ChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener, CancelAble cancel);
}
