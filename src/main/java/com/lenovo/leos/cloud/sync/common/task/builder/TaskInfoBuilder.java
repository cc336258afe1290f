package com.lenovo.leos.cloud.sync.common.task.builder;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;

public class TaskInfoBuilder {
	
	/**
	 * message must not be null. Any missing key reads as 0, so an empty bundle gives result 0 and
	 * zero counts.
	 */
	public static TaskInfo build(Bundle message, int taskType, int operationType){
		TaskInfo taskInfo = new TaskInfo();
		taskInfo.isRuning = false;
		taskInfo.checked = true;
		taskInfo.result = message.getInt("result");
		
		if(taskInfo.gzipFlow == 0){
			taskInfo.gzipFlow = message.getLong("gzip_flow");
		}
		
		taskInfo.realFlow = message.getLong("real_flow");
		if(taskInfo.realFlow == 0){
			taskInfo.realFlow = message.getLong("real_flow");
		}
		
		// The merge counts and otherCountOfAdd are not read from the message here. The contact
		// sync task reports its cloud adds as CONTACT_CLOUD_ADD instead of countOfAdd.
		taskInfo.countOfAdd = message.getInt("countOfAdd", message.getInt("CONTACT_CLOUD_ADD"));
		taskInfo.countOfUpdate = message.getInt("countOfUpdate");
		taskInfo.countOfDel = message.getInt("countOfDel");
		taskInfo.operationType = operationType;
		taskInfo.taskType = taskType;
		return taskInfo;
	}
	
}
