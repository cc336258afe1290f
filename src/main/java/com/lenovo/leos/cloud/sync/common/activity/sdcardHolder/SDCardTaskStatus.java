package com.lenovo.leos.cloud.sync.common.activity.sdcardHolder;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.task.TaskStatusManager.TaskStatus;

import java.util.Map;

/**
 * The status of a one-key SD-card task, which runs several modules at once: besides the overall
 * status it keeps the last progress bundle of each module, by the module's task identifier, so a
 * screen that comes back can show every module where it is.
 */
public class SDCardTaskStatus extends TaskStatus {
    public Map<Integer, Bundle> taskIdentifiersProgress;
}
