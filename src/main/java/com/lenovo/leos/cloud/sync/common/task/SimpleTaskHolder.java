/*
 * Adds two finish steps to the base task holder, writing a user operation log and reloading the
 * module's data, and marks the holder out of date when cleared.
 */
package com.lenovo.leos.cloud.sync.common.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;

public abstract class SimpleTaskHolder  extends ParentTaskHolderAbs{

    private boolean isOutOfDate;

    public SimpleTaskHolder(Context context){
        super(context);
    }

    @Override
    protected void trackFinishAction(Bundle bundle) {
       // Called from onFinish of both base listeners, before status is set to 2.
       recordOperateLog(bundle);
        reloadModuleData();
    }

    protected TaskInfo recordOperateLog(Bundle bundle){
        // Builds the view-object TaskInfo, a different class from the DAO record that the base
        // class saves.
        TaskInfo taskInfo = TaskInfoBuilder.build(bundle,taskStatus.moduleId,taskStatus.taskType);
        TaskMessageBuilder taskMessageBuilder = new TaskMessageBuilder(taskStatus.taskType);
        UserLog info = taskMessageBuilder.buildUserLog(taskInfo,bundle);
        // A UserLog is saved only when the builder returns one for this result.
        if(info != null){
            OperateLogTools.save(context,info);
        }
        return taskInfo;
    }

    protected abstract void reloadModuleData();

    @Override
    public void clearTask() {
        super.clearTask();
        // Nothing in this class sets it back to false, so it stays true after the first clear.
        isOutOfDate = true;
    }

    /**
     * @return true once the task has been cleared
     */
    public boolean isOutOfDate(){
        return isOutOfDate;
    }
}
