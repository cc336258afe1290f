/*
 * Declares the step that reads local calendar data into an EventChecksumRequest and reports
 * progress through the given listener.
 */
package com.lenovo.leos.cloud.sync.calendar.task.helper;

import com.lenovo.leos.cloud.sync.calendar.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;

public interface ChecksumBuilder {
    
    public EventChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener) throws Exception;
    
}
