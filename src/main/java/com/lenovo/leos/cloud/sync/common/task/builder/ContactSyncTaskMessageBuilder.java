/*
 * Builds the user-facing texts for a contact sync task from a TaskInfo and an extras Bundle, using
 * the inherited context. buildResultMessage calls buildMessage to get a body and a second part. It
 * joins them with blank lines and, when needShowFlow allows, adds the text from the inherited
 * buildFlowMessage. buildMessage uses result to choose between a summary of add, update and delete
 * counts, a no-change text and an error tip, and then appends merge notes. buildSuccessLogMessage
 * instead reads six cloud and local counts from the Bundle to build a log line.
 */
package com.lenovo.leos.cloud.sync.common.task.builder;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.Utility;

public class ContactSyncTaskMessageBuilder extends TaskMessageBuilder{
	
	public ContactSyncTaskMessageBuilder (int operationType){
		super(operationType);
	}
	
	/**
	 * Flow is shown only for result 0 with at least one positive flow figure; counts are not
	 * checked, so a sync that changed nothing still shows flow when bytes were moved.
	 */
	@Override
	protected boolean needShowFlow(TaskInfo taskInfo) {
		return (taskInfo.realFlow > 0 || taskInfo.gzipFlow > 0) && taskInfo.result == 0;
	}
	
	/**
	 * The output starts and ends with a newline, and each extra section is set off by a blank
	 * line; for example, body "X" with an empty second part and showFlow false gives "\nX\n".
	 */
	public String buildResultMessage(TaskInfo taskInfo, Bundle attachBundle) {
		StringBuilder retMsg = new StringBuilder();
		StringBuilder msgWarn = new StringBuilder();
		boolean showFlow = needShowFlow(taskInfo);
		String[] messages = buildMessage(taskInfo, attachBundle);
		retMsg.append('\n');
		retMsg.append(messages[0]);
		// The trailing comma added here is stripped below, so the later length check must see more
		// than that comma alone.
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
		// A length above 1 means there is text besides the appended comma; the comma is dropped
		// before the section is added.
		if(msgWarn.length() > 1){
			msgWarn.deleteCharAt(msgWarn.length() - 1);
			retMsg.append('\n');
			retMsg.append('\n');
			retMsg.append(msgWarn);
		}
		if(showFlow){
			String msgFlow = buildFlowMessage(gzipFlux, realFlux);
			// An empty flow text adds nothing, so no blank line is left dangling.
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
	 * Returns two strings: index 0 is the body, and index 1 comes from groupMsg, which this method
	 * never appends to, so it is returned empty.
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
		// Merges are left out of this total, so a task with only merges gets the no-change text
		// followed by its merge notes.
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
				// Deletes only the first comma found anywhere in headMsg, whether it sits in the
				// header text or in the first count text; later commas stay.
				int indexOfFirstComma = headMsg.indexOf(","); 
				if(indexOfFirstComma != -1) {
					headMsg.delete(indexOfFirstComma, indexOfFirstComma+1);
				}
			} else {
				headMsg.append(getDataNoChangeMessage(taskType));
			}
			// Each merge note starts on its own line, and one more newline separates the whole
			// block from the summary.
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
			if(warnMsg.length() > 0){
				headMsg.append("\n");
				headMsg.append(warnMsg);
			}
		} else {
			// Any non-zero result replaces the body with the error tip, and counts and merges are
			// ignored.
			headMsg.append(getErrorTipMessage(result, taskType));
		}
		msgBody = headMsg.toString();
		String[] retMsg = new String[2];
		retMsg[0] = msgBody;
		retMsg[1] = groupMsg.toString();
		return retMsg;
	}
	
	/**
	 * Chooses by the inherited operationType: 1 gives the cloud group header and any other value
	 * the phone header; taskType is not read.
	 */
	protected String getGroupSuccessMessageHeader(int taskType) {
		if(operationType == 1){
			return context.getString(R.string.tip_group_cloud);
		}
		return context.getString(R.string.tip_group_phone); 
	}


	/**
	 * Counts come from attachBundle rather than TaskInfo, so attachBundle must not be null, and a
	 * missing key reads as 0 through Bundle.getInt. The text lists cloud add, update and delete,
	 * then a ";", then the local counts in the same order.
	 */
	@Override
	protected String buildSuccessLogMessage(TaskInfo taskInfo, Bundle attachBundle) {
		int countCloudAdd = attachBundle.getInt("CONTACT_CLOUD_ADD");
	    int countCloudDiff = attachBundle.getInt("CONTACT_CLOUD_DIFF");
	    int countCloudDel = attachBundle.getInt("CONTACT_CLOUD_DELETE");
	    int countPhoneAdd = attachBundle.getInt("CONTACT_LOCAL_ADD");
	    int countPhoneDiff = attachBundle.getInt("CONTACT_LOCAL_DIFF");
	    int countPhoneDel = attachBundle.getInt("CONTACT_LOCAL_DELETE");
	    
	    StringBuilder msg = new StringBuilder();
		Utility.appendLog(context, msg, new int[]{R.string.sync_finish_box_title_cloud, R.string.tip_contact});
		Utility.appendLog(context, msg, new int[]{R.string.tip_insert_first_msg, R.string.word_split}).append(countCloudAdd);
		Utility.appendLog(context, msg, new int[]{R.string.tip_update_first_msg, R.string.word_split}).append(countCloudDiff);
		Utility.appendLog(context, msg, new int[]{R.string.tip_delete_first_msg, R.string.word_split}).append(countCloudDel);
		Utility.appendLog(context, msg, new String[]{";"});
		Utility.appendLog(context, msg, new int[]{R.string.sync_finish_box_title_local});
		Utility.appendLog(context, msg, new int[]{R.string.tip_contact});
		Utility.appendLog(context, msg, new int[]{R.string.tip_insert_first_msg, R.string.word_split}).append(countPhoneAdd);
		Utility.appendLog(context, msg, new int[]{R.string.tip_update_first_msg, R.string.word_split}).append(countPhoneDiff);
		Utility.appendLog(context, msg, new int[]{R.string.tip_delete_first_msg, R.string.word_split}).append(countPhoneDel);
	    return msg.toString();
	}

}
