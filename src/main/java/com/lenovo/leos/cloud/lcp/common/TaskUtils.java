/*
 * Task helpers. They turn persisted tasks and centers into TaskInfo objects and pack a holder type
 * and a task type into one int, using the high four bits for the holder and the low four for the
 * task. They also restart task centers that were left unfinished. restartDropTasksByAccident runs
 * the query and the restore on a new thread named after the method.
 */
package com.lenovo.leos.cloud.lcp.common;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.TaskCenterManager;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.PersistentCenter;
import com.lenovo.leos.cloud.lcp.dao.PersistentTask;
import com.lenovo.leos.cloud.lcp.dao.TaskPersistentManager;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskCenterInfoV6;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.task.Task;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 这里放置一些任务相关的工具方法
 */
public class TaskUtils
{
    /**
     * 将task转化为TaskInfo
     */
    public static TaskInfo createInfo(PersistentTask task)
    {
        // A null task gives null.
        if (task == null)
        {
            return null;
        }
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.taskId = task.getTaskId();
        taskInfo.extra = task.getExtra();
        taskInfo.puid = task.getParentUUID();
        taskInfo.status = task.getCurrentStatus();
        taskInfo.trackEvent = task.getTrackEvent();
        taskInfo.isAuto = task.isAuto();
        taskInfo.uuid = task.getUUID();
        taskInfo.result = task.getResult();
        taskInfo.holderType = MessageCenter.HolderType.getValue(task.getHolderType());
        if (task instanceof Task)
        {
            // params is set only for Task instances; other tasks leave it at its default.
            taskInfo.params = ((Task) task).getParams();
        }
        taskInfo.taskType = TaskHolder.TaskType.valueOf(task.getTaskType());
        return taskInfo;
    }

    public static TaskInfo wrapMockTask(String uuid, PersistentCenter center)
    {
        if(TextUtils.isEmpty(uuid) || center == null)
        {
            return null;
        }
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.taskId = -1;
        taskInfo.puid = center.buildCenterUUID();
        taskInfo.status = 1;
        taskInfo.isAuto = center.isAuto();
        taskInfo.uuid = uuid;
        taskInfo.result = 0;
        taskInfo.holderType = center.type();
        taskInfo.taskType = TaskHolder.TaskType.valueOf(center.getTaskType());
        return taskInfo;
    }

    public static MessageCenter.HolderType getHolderType(int type)
    {
        // E.g. 33 (0x21) gives holder 2; only bits 4 to 7 are read, so holder indexes round-trip
        // only from 0 to 15.
        int holderType = (type >> 4) & 0xf;
        return MessageCenter.HolderType.getValue(holderType);
    }

    public static TaskHolder.TaskType getTaskType(int type)
    {
        // E.g. 33 gives task 1; only the low four bits are kept.
        int taskType = type & 0xf;
        return TaskHolder.TaskType.valueOf(taskType);
    }

    // 高4位存HolderType，低4位存TaskType
    public static int getTypeWithHoldTypeAndTaskType(int holdType , int taskType){
        // Round-trips with the two getters only when both values are from 0 to 15; e.g. 2 and 1
        // give 33.
        return (holdType << 4) | (taskType);
    }

    public static String createKeyByCenterType(int type)
    {
        final MessageCenter.HolderType holderType = getHolderType(type);
        final TaskHolder.TaskType taskType = getTaskType(type);
        // Holder and task names joined by "&".
        return String.format("%s&%s", holderType.name(), taskType.name());
    }

    public static void restartDropTasksByAccident(final Context context){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                syncRestartDropTasksByAccident(context);
            }
        });
        thread.setName("restartDropTasksByAccident");
        thread.start();
    }

    private static void syncRestartDropTasksByAccident(Context context)
    {
        Map<String, List<TaskCenterInfoV6>> map = TaskPersistentManager.getInstance().getTaskCenters(1);
        Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()){
            String key = iterator.next();
            List<TaskCenterInfoV6> taskInfoList = map.get(key);
            if(taskInfoList != null && taskInfoList.size() > 0){
                // Only the first center in each list is looked at.
                TaskCenterInfoV6 taskCenterInfo = taskInfoList.get(0);
                // Only statuses 1 and 2 are restarted.
                if(taskCenterInfo != null && taskCenterInfo.status < 3 && taskCenterInfo.status > 0 ){
                    TaskParams params = null;
                    // Only photo and app centers can be restored; other types are only logged.
                    switch (TaskUtils.getHolderType(taskCenterInfo.type)) {
                        case PHOTO:
                            params = new TaskParams.Photo(context);
                            break;
                        case APP:
                            params = new TaskParams.App(context);
                            break;
                        case SMS:
                        case CALLLOG:
                        case CONTACT:
                        case DEFAULT:
                            LogUtil.d("restartDropTasks","need to impl");
                            break;
                    }
                    if(params != null){
                        params.setTaskType(TaskUtils.getTaskType(taskCenterInfo.type));
                        // The saved task type, network environment and uuid go into the params, so
                        // restoreCenter resumes that same center.
                        params.setNetworkEnv(taskCenterInfo.networkEnv);
                        params.setUuid(taskCenterInfo.uuid);
                        TaskCenterManager.restoreCenter(params);
                    }
                }
            }
        }
    }

}
