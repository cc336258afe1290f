/*
 * Interface for reporting a task's current step, using constants that run from init through
 * running and cancelling to finish, and whether a task mode is checked.
 */
package com.lenovo.leos.cloud.sync.common.activity.taskrel;

public interface TaskRunningKeeper {

    /**
     * 初始化常量，默认值  = STEP_INIT
     */
    public static final int STEP_INIT = 0;

    /**
     * 正在发起任务的步骤
     */
    public static final int STEP_RUNNING = 1;

    /**
     * 取消任务时的执行状态
     */
    public static final int STEP_CANCELLING = 2;

    /**
     * 任务完成后的执行状态
     */
    public static final int STEP_FINISH = 3;

    boolean isTaskChecked(int taskMod);

    /**
     * Implementations are expected to return one of the STEP_ constants above.
     */
    int getStep();

}
