package com.lenovo.leos.cloud.lcp.dao;

import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;

/**
 * What is stored of a task center (a holder's group of tasks), so that the group can be shown
 * and taken up again after the process restarts.
 */
public interface PersistentCenter {
    /** The key the center's row and its tasks' rows are stored under. */
    String buildCenterUUID();

    MessageCenter.HolderType type();

    int getTaskType();

    int getStatus();

    int getTypeOpsState();

    boolean isAuto();

    boolean isUserPause();

    int getNetworkEnv();

    int getTaskCount();

    int getSuccessTasks();

    int getFailedTasks();

    long getTime();

    String getGroupInfo();

    String getExtra();
}
