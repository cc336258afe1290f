/*
 * Turns a finished TaskInfo into a UserLog for the activity log, drawing text from the context
 * passed to the constructor. buildUserLog first fills failure defaults, maps taskType to a name
 * resource and maps operationType to a backup or restore action. Then result picks a cancel
 * status, full success through buildOkUserLog, or a bare success status. buildOkUserLog adds flow
 * through needShowFlow and getLargeUnit, and an operate text from buildSuccessLogMessage.
 */
package com.lenovo.leos.cloud.sync.common.task.builder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.Utility;

public class SDCardTaskMessageBuilder {
	
	protected Context context = null;
	int operationType = 0;
	
	public SDCardTaskMessageBuilder (Context context, int operationType){
		this.context = context;
		this.operationType = operationType;
	}

	/**
	 * The defaults record a failure with zero flux and the no-change text, and any result other
	 * than 0, 1, 100 or 110 returns them unchanged. A taskType outside the listed ones leaves
	 * taskNameResId at 0.
	 */
	public UserLog buildUserLog(TaskInfo taskInfo,Bundle attachBundle){
		UserLog userLog = new UserLog();
		userLog.setSuccess(false);
		userLog.setFlux(getLargeUnit(0));
		userLog.setOperate(context.getString(R.string.result_nochange));
		int taskNameResId = 0;
		if(taskInfo.taskType == 0){
			taskNameResId = R.string.head_contact;
		}else if(taskInfo.taskType == 11){
			taskNameResId = R.string.sync_contact_success;
		}else if(taskInfo.taskType == 1){
			taskNameResId = R.string.head_sms;
		}else if(taskInfo.taskType == 2){
			taskNameResId = R.string.head_calllog;
		}else if(taskInfo.taskType == 12){
			taskNameResId = R.string.app_and_data;
		}else if(taskInfo.taskType == 3){
			taskNameResId = R.string.head_app;
		}else if(taskInfo.taskType == 6){
			taskNameResId = R.string.head_mms;
		}else if(taskInfo.taskType == 8){
			taskNameResId = R.string.head_calendar;
		}
		int actionTypeResId = getUserLogActionType(taskInfo);
		StringBuilder statusDescription = new StringBuilder();
		Utility.appendLog(context, statusDescription, new int[]{actionTypeResId, R.string.left, taskNameResId, R.string.right, R.string.result_failed});
		userLog.setStatusDescription(statusDescription.toString());
		switch(taskInfo.result){
		case 1 :
			// Clears the failure text built above before writing the cancel status; success stays
			// false, but the log is marked canceled.
			statusDescription.setLength(0);
			Utility.appendLog(context, statusDescription, new int[]{actionTypeResId, R.string.left, taskNameResId, R.string.right, R.string.result_cancel});
			userLog.setStatusDescription(statusDescription.toString());
			userLog.setCanceled(true);
			break;
		case 0 :
			buildOkUserLog(taskInfo,userLog,taskNameResId,actionTypeResId,attachBundle);
			break;
		// Results 100 and 110 count as success but keep the zero flux and the no-change operate
		// defaults.
		case 100 :
		case 110 :
			userLog.setSuccess(true);
			statusDescription.setLength(0);
			Utility.appendLog(context, statusDescription, new int[]{actionTypeResId, R.string.left, taskNameResId, R.string.right, R.string.result_success});
			userLog.setStatusDescription(statusDescription.toString());
			break;
		}
		return userLog;
	}
	
	private void buildOkUserLog(TaskInfo taskInfo,UserLog userLog,int taskNameResId,int actionTypeResId,Bundle attachBundle){
		userLog.setSuccess(true);
		// Prefers the compressed byte count when it is positive and otherwise uses the real one;
		// for example, gzipFlow 0 and realFlow 2048 logs getLargeUnit(2048). Without flow, the
		// zero flux default stays.
		if(needShowFlow(taskInfo)){
			long flux = taskInfo.gzipFlow > 0 ? taskInfo.gzipFlow : taskInfo.realFlow;
			userLog.setFlux(getLargeUnit(flux));
		}
		StringBuilder operate = new StringBuilder();
		// The operate text is the task name followed by the count summary.
		Utility.appendLog(context, operate, new String[]{context.getString(taskNameResId),buildSuccessLogMessage(taskInfo,attachBundle)});
		userLog.setOperate(operate.toString());
		StringBuilder statusDescription = new StringBuilder();
		Utility.appendLog(context, statusDescription, new int[]{actionTypeResId, R.string.left, taskNameResId, R.string.right, R.string.result_success});
		userLog.setStatusDescription(statusDescription.toString());
	}
	
	private int getUserLogActionType(TaskInfo taskInfo){
		// Reads operationType from taskInfo, not the field set in the constructor; 1 gives backup
		// and any other value restore.
		return taskInfo.operationType == 1 ? R.string.action_backup : R.string.action_restore;
	}
	
	/**
	 * Task type 12 reports otherCountOfAdd in the add slot instead of countOfAdd. If the only
	 * positive count is the add count that the task type does not use, the result is empty rather
	 * than the no-change text.
	 */
	protected String buildSuccessLogMessage(TaskInfo taskInfo, Bundle attachBundle) {
		int countOfAdd = taskInfo.countOfAdd;
		int otherCountOfAdd = taskInfo.otherCountOfAdd;
		int countOfUpdate = taskInfo.countOfUpdate;
		int countOfDel = taskInfo.countOfDel;
		StringBuilder msg = new StringBuilder();
		String str_split = context.getString(R.string.word_split);
		if(countOfAdd > 0 || otherCountOfAdd > 0 || countOfUpdate > 0 || countOfDel > 0){
			if(taskInfo.taskType != 12){
				if(countOfAdd > 0){
			    	Utility.appendLog(context, msg, new int[]{R.string.tip_insert_first_msg}).append(str_split).append(countOfAdd);
				}
			}else{
				if(otherCountOfAdd > 0){
			    	Utility.appendLog(context, msg, new int[]{R.string.tip_insert_first_msg}).append(str_split).append(otherCountOfAdd);
				}
			}
			if(countOfUpdate > 0){
		    	Utility.appendLog(context, msg, new int[]{R.string.tip_update_first_msg}).append(str_split).append(countOfUpdate);
			}
			if(countOfDel > 0){
		    	Utility.appendLog(context, msg, new int[]{R.string.tip_delete_first_msg}).append(str_split).append(countOfDel);
			}
			// Only the first comma is removed, wherever it falls; the others stay.
			int indexOfFirstComma = msg.indexOf(",");
			if(indexOfFirstComma != -1) {
				msg.delete(indexOfFirstComma, indexOfFirstComma+1);
			}
		}else{
	    	Utility.appendLog(context, msg, new int[]{R.string.result_nochange});
		}
	    return msg.toString();
	}
	
	/**
	 * Flow needs result 0, a positive flow figure, and at least one add, update or delete.
	 */
	protected boolean needShowFlow(TaskInfo taskInfo) {
		return (taskInfo.realFlow > 0 || taskInfo.gzipFlow > 0) 
				&& taskInfo.result == 0
				&& (taskInfo.countOfAdd > 0 || taskInfo.countOfDel > 0 || taskInfo.countOfUpdate > 0);
	}

	protected String getLargeUnit(long unit) {
		return Devices.toLargeUnit(unit, 1);
	}
	
	/**
	 * Math.random()*10 lies in [0, 10), so rounding gives 0 to 10 and the result is a string from
	 * "80" to "90".
	 */
	protected static String calculateSpareFlux(){
		return String.valueOf(Math.round(Math.random() * 10) + 80);
	}
}
