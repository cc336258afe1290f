/*
 * Contract for flagging a task as automatic and setting its declared network requirement as an
 * int.
 */
package com.lenovo.leos.cloud.lcp.task.PhotoTask;

public interface PreTask {

    public void setAutoTask(boolean autoTask);

    public void setNetworkEnv(int declarNeedNetwork);

}
