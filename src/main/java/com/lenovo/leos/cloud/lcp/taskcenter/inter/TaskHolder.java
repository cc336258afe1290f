/*
 * Declares the operations a task container offers on top of TaskOperations: adding, cancelling and
 * clearing tasks, pausing and resuming all of them or one by id, reporting state, size, counts and
 * per-task info, restoring tasks from a path and registering a progress listener. TaskType names
 * the kind of work held, and its int lookup turns a stored number back into a constant.
 */
package com.lenovo.leos.cloud.lcp.taskcenter.inter;

import com.lenovo.leos.cloud.lcp.common.ProcessListener;
import com.lenovo.leos.cloud.lcp.common.TaskGroup;
import com.lenovo.leos.cloud.lcp.common.TaskOperations;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo;
import com.lenovo.leos.cloud.lcp.task.BaseTask;

public interface TaskHolder extends TaskOperations{
    boolean isRunning();

    boolean isPaused();

    int getNetworkEnv();
    
    void setTaskType(TaskType taskType);

    void setNetworkEnv(int networkEnv);

    int addTask(TaskParams params, BaseTask... tasks);

    int cancelTask(int taskId);

    void clearTask();

    long getSize();

    TaskInfo[] getTaskInfo();

    TaskGroup.Count getCount();

    int pause();
    
    int pause(int taskId);

    int resume();
    
    int resume(int taskId);

    void forceContinue();

    void setAuto(boolean auto);

    public void registerListener(ProcessListener listener);
    
    public void unRegisterListener();
    

    public void restoreTasks(String path);


    boolean isTaskRunning(String name);
    
    boolean isTaskFinish(String name, int result);
    
    public enum TaskType {
        BACK,RESTORE,SYNC,AUTO;


        /**
         * Matches the number against each constant's ordinal, so 0 gives BACK, 1 RESTORE, 2 SYNC
         * and 3 AUTO; reordering the constants changes which stored number maps to which type, and
         * any other value, such as 4 or -1, throws a RuntimeException.
         */
        public static TaskType valueOf(int type) {
            if (type == BACK.ordinal()) {
                return BACK;
            }
            if (type == RESTORE.ordinal()) {
                return RESTORE;
            }
            if (type == SYNC.ordinal()) {
                return SYNC;
            }
            if (type == AUTO.ordinal()) {
            	return AUTO;
            }
            throw new RuntimeException("unknown type " + type);
        }
    }
    public void notifyImmediately() ;
}
