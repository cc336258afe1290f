/*
 * Builds the summary and detail texts for a recycle-bin restore from the task info. Only the
 * summary is ever filled, so detail is always returned empty. Success with at least one recovered
 * contact gives a count sentence, failure gives an error tip chosen by result and task type, and
 * success with nothing recovered gives an empty summary.
 */
package com.lenovo.leos.cloud.sync.contact.task.builder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.task.builder.ContactTaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.Utility;

public class RecycleBinTaskMessageBuilder extends ContactTaskMessageBuilder{

	public RecycleBinTaskMessageBuilder(int moduleId) {
		super(moduleId);
	}

	public RecycleBinTaskMessageBuilder(Context context, int moduleId) {
		super(context, moduleId);
	}
	@Override
	protected String[] buildMessage(TaskInfo info, Bundle bundle){
		int result = info.result;
		int taskType = info.taskType;
		// The recovered count comes from the add count of the task info.
		int recoverNum = info.countOfAdd;

		StringBuilder summary = new StringBuilder();
		StringBuilder detail = new StringBuilder();
		if(result == 0){
			if(recoverNum > 0){
				Utility.appendLog(context, summary, R.string.recycle_bin_restore_sucess_prefix);
				Utility.appendLog(context, summary, String.valueOf(recoverNum));
				// The suffix is chosen by count: 1 recovered uses the single-item suffix, while 5
				// recovered uses the plural one.
				Utility.appendLog(context, summary,
						recoverNum > 1 ? R.string.recycle_bin_restore_sucess_suffix1
								: R.string.recycle_bin_restore_sucess_suffix1_one);
				Utility.appendLog(context, summary, R.string.recycle_bin_restore_sucess_suffix2);
			}
		}else{
			// The error text depends on both the result code and the task type.
			Utility.appendLog(context, summary, getErrorTipMessage(result, taskType));
		}
        return new String [] {summary.toString(), detail.toString()};
	}
	

}
