/*
 * Builds the success log line for a contact backup from the cloud-side counts in the result
 * bundle: a title, then the added, updated and deleted numbers, each placed after its label and
 * separated by string-resource separators.
 */
package com.lenovo.leos.cloud.sync.contact.task.builder;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.task.builder.ContactSyncTaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.Utility;

public class ContactBackupTaskMessageBuilder extends ContactSyncTaskMessageBuilder{

	public ContactBackupTaskMessageBuilder(int moduleId) {
		super(moduleId);
	}
	
	@Override
    protected String buildSuccessLogMessage(TaskInfo info, Bundle bundle){
		// Bundle.getInt yields 0 for a missing key, so absent counts print as 0.
		int addNum = bundle.getInt("CONTACT_CLOUD_ADD");
		int updateNum = bundle.getInt("CONTACT_CLOUD_DIFF");
		int deleteNum = bundle.getInt("CONTACT_CLOUD_DELETE");
		StringBuilder sb = new StringBuilder();
		Utility.appendLog(context, sb, R.string.sync_finish_box_title_cloud, R.string.tip_contact);
		Utility.appendLog(context, sb, R.string.tip_insert_first_msg, R.string.word_split).append(addNum);
		// For example, counts of 3 added, 1 updated and 0 deleted produce the title, then insert
		// label 3, update label 1, delete label 0.
		Utility.appendLog(context, sb, R.string.word_split, R.string.tip_update_first_msg, R.string.word_split).append(updateNum);
		Utility.appendLog(context, sb, R.string.word_split, R.string.tip_delete_first_msg, R.string.word_split).append(deleteNum);
		return sb.toString();
	}

}
