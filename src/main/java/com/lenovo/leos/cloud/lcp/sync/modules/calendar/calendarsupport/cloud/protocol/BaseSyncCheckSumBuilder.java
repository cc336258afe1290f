/*
 * Contract for turning local calendar records into a checksum request, while reporting progress to
 * a step listener.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;

import org.json.JSONException;

public interface BaseSyncCheckSumBuilder {
    public ContentCheckSumRequest buildChecksumRequest(StepProgressListener stepListener) throws JSONException;
}
