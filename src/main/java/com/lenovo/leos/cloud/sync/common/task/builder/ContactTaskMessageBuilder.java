/*
 * Builds result and log texts for a contact task from a TaskInfo, using the inherited context and
 * operationType. buildResultMessage takes the two strings from buildMessage and appends a
 * non-empty second part, each section after a blank line. When the inherited needShowFlow allows,
 * it also appends the inherited flow text. buildMessage turns result and counts into a success
 * summary, a no-change text or an error tip, plus merge notes. buildSuccessLogMessage builds a
 * shorter log text from the same add, update and delete counts in TaskInfo.
 */
package com.lenovo.leos.cloud.sync.common.task.builder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;

public class ContactTaskMessageBuilder extends TaskMessageBuilder {
	
	public ContactTaskMessageBuilder (int operationType){
		super(operationType);
	}

	public ContactTaskMessageBuilder (Context context, int operationType){
		super(context, operationType);
	}
	
	/**
	 * The output begins and ends with a newline; for example, body "X" with no second part and no
	 * flow gives "\nX\n".
	 */
	public String buildResultMessage(TaskInfo taskInfo, Bundle attachBundle) {
		StringBuilder retMsg = new StringBuilder();
		StringBuilder msgWarn = new StringBuilder();
		boolean showFlow = needShowFlow(taskInfo);
		String[] messages = buildMessage(taskInfo, attachBundle);
		retMsg.append('\n');
		retMsg.append(messages[0]);
		if(!TextUtils.isEmpty(messages[1])){
			msgWarn.append(messages[1]);
			msgWarn.append(',');
		}
		
		long fluxSum = 0;
		long realFluxSum = 0;
		fluxSum += taskInfo.gzipFlow;
		realFluxSum += taskInfo.realFlow;
		int gzipFlux = (int) fluxSum;
		int realFlux = (int) realFluxSum;
		// More than one character means there is text besides the trailing comma added above; that
		// comma is stripped first.
		if(msgWarn.length() > 1){
			msgWarn.deleteCharAt(msgWarn.length() - 1);
			retMsg.append('\n');
			retMsg.append('\n');
			retMsg.append(msgWarn);
		}
		// showFlow was computed before buildMessage ran, from the same TaskInfo.
		if(showFlow){
			String msgFlow = buildFlowMessage(gzipFlux, realFlux);
			if(!TextUtils.isEmpty(msgFlow)){
				retMsg.append('\n');
				retMsg.append('\n');
				retMsg.append(msgFlow);			
			}
		}
		
		retMsg.append('\n');
		return retMsg.toString();
	}

	/**
	 * Index 0 carries the body; index 1 comes from groupMsg, which nothing appends to here, so it
	 * is empty.
	 */
	protected String[] buildMessage(TaskInfo taskInfo, Bundle attachBundle) {
		String msgBody = "";
		int result = taskInfo.result;
		int countOfAdd = taskInfo.countOfAdd;
		int countOfUpdate = taskInfo.countOfUpdate;
		int countOfDel = taskInfo.countOfDel;
		int countOfLocalMerge = taskInfo.countOfLocalMerge;
		int countOfCloudMerge = taskInfo.countOfCloudMerge;
		int taskType = taskInfo.taskType;
		
		StringBuilder headMsg = new StringBuilder();
		StringBuilder warnMsg = new StringBuilder();
		StringBuilder groupMsg = new StringBuilder();
		// Merges are not part of this total, so a task with only merges reports no change and then
		// lists the merges.
		int totalOperation = countOfAdd + countOfDel + countOfUpdate;
		if(result == 0){
			if(totalOperation > 0){
				headMsg.append(getSuccessMessageHeader(taskType));
				if(countOfAdd > 0){
					headMsg.append(context.getString(R.string.tip_insert_first_msg));
					headMsg.append(countOfAdd);
				}
				
				if(countOfUpdate > 0){
					headMsg.append(context.getString(R.string.tip_update_first_msg)); 
					headMsg.append(countOfUpdate);
				}
				
				if(countOfDel > 0){
					headMsg.append(context.getString(R.string.tip_delete_first_msg));
					headMsg.append(countOfDel);
				}
				// Only the first comma in headMsg is removed, wherever it lies; any later ones
				// remain.
				int indexOfFirstComma = headMsg.indexOf(","); 
				if(indexOfFirstComma != -1) {
					headMsg.delete(indexOfFirstComma, indexOfFirstComma+1);
				}
			} else {
				headMsg.append(getDataNoChangeMessage(taskType));
			}
			if(countOfLocalMerge > 0){
				warnMsg.append("\n");
				warnMsg.append(getCountLocalMergeMessage(taskType));
				warnMsg.append(countOfLocalMerge);
				warnMsg.append(context.getString(R.string.tip_merg_last_msg));
			}
			if(countOfCloudMerge > 0){
				warnMsg.append("\n");
				warnMsg.append(getCountCloudMergeMessage(taskType));
				warnMsg.append(countOfCloudMerge);
				warnMsg.append(context.getString(R.string.tip_merg_last_msg));
			}
			// Each merge note starts with a newline, and one more newline separates the notes from
			// the summary.
			if(warnMsg.length() > 0){
				headMsg.append("\n");
				headMsg.append(warnMsg);
			}
		} else {
			// A non-zero result replaces the body with the error tip and drops the counts and
			// merges.
			headMsg.append(getErrorTipMessage(result, taskType));
		}
		msgBody = headMsg.toString();
		String[] retMsg = new String[2];
		retMsg[0] = msgBody;
		retMsg[1] = groupMsg.toString();
		return retMsg;
	}
	
	/**
	 * operationType 1 picks the cloud group header; any other value picks the phone header.
	 */
	protected String getGroupSuccessMessageHeader(int taskType) {
		if(operationType == 1){
			return context.getString(R.string.tip_group_cloud);
		}
		return context.getString(R.string.tip_group_phone); 
	}

	/**
	 * Example: 2 added, 0 updated and 1 deleted gives the contact tip, then the insert text with
	 * 2, then the delete text with 1, minus the first comma. All zeros, or a negative total, gives
	 * the no-change text.
	 */
	@Override
	protected String buildSuccessLogMessage(TaskInfo taskInfo, Bundle attachBundle) {
		int countAdd = taskInfo.countOfAdd;
	    int countDiff = taskInfo.countOfUpdate;
	    int countDel = taskInfo.countOfDel;
	    StringBuilder msg = new StringBuilder();
	    int total = countAdd + countDiff + countDel;
	    if(total <= 0){
	    	msg.append(context.getString(R.string.result_nochange));
	    }else{
	    	if(total > 0){
	    		msg.append(context.getString(R.string.tip_contact));
	    	}
	    	if(countAdd > 0){
				msg.append(context.getString(R.string.tip_insert_first_msg));
				msg.append(countAdd);
			}
			
			if(countDiff > 0){
				msg.append(context.getString(R.string.tip_update_first_msg)); 
				msg.append(countDiff);
			}
			
			if(countDel > 0){
				msg.append(context.getString(R.string.tip_delete_first_msg));
				msg.append(countDel);
			}
			int indexOfFirstComma = msg.indexOf(","); 
			if(indexOfFirstComma != -1) {
				msg.delete(indexOfFirstComma, indexOfFirstComma+1);
			}
	    }
	    return msg.toString();
	}
}
