/*
 * Reads persisted task records through TaskInfoDao and reconciles them with the in-memory task
 * states that TaskHoldersManager keeps for each module. getTaskList keeps only records whose
 * module has a live state. restoreLastTaskState walks that list under a class-wide lock. While
 * TaskHoldersManager.isRestoreState is false, it reloads the app and photo selections and marks
 * records stuck at status 1 as status 2. It then copies finished record data into live states that
 * are at 0 and collects the statuses to show. TaskHoldersManager.signRestoreState is called once
 * after the loop.
 */
package com.lenovo.leos.cloud.sync.common.activity.taskrel;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.util.AppChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.persist.AppSelectIemDBUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.DBImageChooserDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChoiceImageProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.appv2.holder.AppDataV2TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfo;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfoDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TaskInfoManager {

  private static final String TAG = "TaskInfoManager";

  private TaskInfoDao taskInfoDao;

  public TaskInfoManager(Context context) {
    taskInfoDao = new TaskInfoDao(context);
  }

  /**
   * 获取数据库中的TaskInfo信息
   */
  public List<TaskInfo> getTaskList() {
    // When queryAll returns null, this method returns null; restoreLastTaskState turns that into
    // an empty list.
    List<TaskInfo> dbList = taskInfoDao.queryAll();
    if (null == dbList) {
      return null;
    }
    List<TaskInfo> taskList = new ArrayList<TaskInfo>();
    for (TaskInfo taskInfo : dbList) {
      // Records whose module has no live state are only logged, so callers never see a record they
      // could not pair with a TaskStatus.
      if (null == TaskHoldersManager.getState(taskInfo.taskModule)) {
        LogUtil.i(TAG,"taskStatus null, moduleId:"+taskInfo.taskModule+",status:"+taskInfo.status
        +",type:"+taskInfo.taskType+",resultCode:"+taskInfo.resultCode);
        continue;
      }
      taskList.add(taskInfo);
    }
    return taskList;
  }

  /**
   * 恢复最后一次的任务状态
   */
  public List<TaskStatusManager.TaskStatus> restoreLastTaskState() {
    List<TaskInfo> taskList = getTaskList();
    List<TaskStatusManager.TaskStatus> lastTasks = new ArrayList<TaskStatusManager.TaskStatus>();
    if (taskList == null){
      return lastTasks;
    }
    // The lock is on the class, not the instance, so restores from separate TaskInfoManager
    // objects do not interleave their reads and database writes.
    synchronized (TaskInfoManager.class) {
      for (TaskInfo taskInfo : taskList) {
        TaskHolder holder = TaskHoldersManager.getHolder(taskInfo.taskModule);
        TaskStatusManager.TaskStatus taskStatus = TaskHoldersManager.getState(taskInfo.taskModule);
        if (null == taskStatus || null == holder) {
          continue;
        }
        // The flag is read on each pass, so one record's processing sees whatever
        // TaskHoldersManager reports at that moment.
        boolean isRestore = TaskHoldersManager.isRestoreState();
        if (!isRestore) {
          // 校正app(模块3)和photo(模块4)任务，利用对应Manager的单例
          if (3 == taskInfo.taskModule) {
            // The cast assumes the holder for module 3 is an AppDataV2TaskHolder; the app list is
            // reloaded for this record's taskType.
            AppSelectIemDBUtil appSelectIemDBUtil = AppSelectIemDBUtil.getInstance();
            ((AppDataV2TaskHolder) holder).setIsAppData(appSelectIemDBUtil.isAppDataTask());
            AppChooserUtils.setAppList(appSelectIemDBUtil.getAll(taskInfo.taskType));
          }
          if (4 == taskInfo.taskModule) {
            DBImageChooserDao chooserDao = new DBImageChooserDao();
            // Only taskType 1 counts as backup, and any other value is treated as restore; the
            // provider index follows, 0 for backup and 1 otherwise.
            boolean isBackup = taskInfo.taskType == 1;
            this.restoreChoosers(chooserDao, isBackup);
            // 开启ChoiceImageProvider的加载
            ChoiceImageProvider.getInstance(isBackup ? 0 : 1).startLoad();
          }
          if (1 == taskInfo.status
              && taskInfo.status != taskStatus.taskStatus) {
            // 持久化的任务状态是running，但内存中的状态已不同，应当修改标志
            LogUtil.e("Task is recycled,start restore state");
            // Example: a record saved at status 1 whose live state is 0 becomes status 2 with
            // resultCode -1. The check below then copies it into the live state because the record
            // is no longer 0.
            taskInfo.resultCode = -1;
            taskInfo.status = 2;
            taskInfoDao.save(taskInfo); // 立刻存入数据库
          }
        }
        if (0 == taskStatus.taskStatus
            && taskInfo.status != 0) {
          // 本身是回收状态 同时持久化数据不是回收状态
          taskStatus.taskStatus = taskInfo.status;
          taskStatus.moduleId = taskInfo.taskModule;
          // Progress is reported as complete, and the bundle keys match the ones the progress
          // screens read, such as countOfAdd and countOfTotal.
          taskStatus.progressFactor = new int[]{100,100};
          taskStatus.taskType = taskInfo.taskType;
          Bundle bundle = new Bundle();
          bundle.putInt("result", taskInfo.resultCode);
          bundle.putLong("real_flow", taskInfo.realFlow);
          bundle.putLong("gzip_flow", taskInfo.flow);
          bundle.putInt("countOfAdd", taskInfo.successCount);
          bundle.putInt("countOfTotal", taskInfo.totalCount);
          bundle.putInt("taskModIntKey", taskInfo.taskModule);
          bundle.putInt("taskTypeKey", taskInfo.taskType);
          taskStatus.bundle = bundle;
          lastTasks.add(taskStatus);
        } else if (1 == taskStatus.taskStatus
            || 2 == taskStatus.taskStatus) {
          lastTasks.add(taskStatus);
        }
      }
      TaskHoldersManager.signRestoreState();
      return lastTasks;
    }
  }
  
  private void restoreChoosers(DBImageChooserDao chooserDao, boolean isBackup) {
    try {
      // An IOException is printed and swallowed, leaving ChooserUtils holding whatever choosers it
      // had before.
      ChooserUtils.setChoosers(chooserDao.getPersistedImageChooser(isBackup));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
}
