/*
 * Setter contract for a task's automatic flag and network environment code.
 */
package com.lenovo.leos.cloud.lcp.task;

public interface PreTask {
    void setAutoTask(boolean auto);
    void setNetworkEnv(int network);
}
