/*
 * Turns a finished SMS task's result Bundle into a TaskInfo marked as not running and checked,
 * copying the result code, traffic figures and add, update and delete counts; any key missing from
 * the Bundle reads as 0.
 */
package com.lenovo.leos.cloud.sync.smsv2.util;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;

public class SmsTaskInfoBuilder {

  public static TaskInfo build(Bundle result, int taskType, int operationType){
    TaskInfo taskInfo = new TaskInfo();
    taskInfo.isRuning = false;
    taskInfo.checked = true;
    taskInfo.result = result.getInt("result");
    taskInfo.gzipFlow = result.getLong("gzip_flow");
    taskInfo.realFlow = result.getLong("real_flow");
    taskInfo.countOfAdd = result.getInt("countOfAdd");
    taskInfo.countOfUpdate = result.getInt("countOfUpdate");
    taskInfo.countOfDel = result.getInt("countOfDel");
    taskInfo.operationType = operationType;
    taskInfo.taskType = taskType;
    return taskInfo;
  }
  
}
