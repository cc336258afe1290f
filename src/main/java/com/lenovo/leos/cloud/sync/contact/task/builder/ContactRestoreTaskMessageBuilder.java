/*
 * Builds the success log line for a contact restore in the same shape as the backup message, but
 * it reads the local-side add, update and delete counts, and the title comes from the local
 * sync-finish resource.
 */
package com.lenovo.leos.cloud.sync.contact.task.builder;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.task.builder.ContactSyncTaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.Utility;

public class ContactRestoreTaskMessageBuilder extends ContactSyncTaskMessageBuilder{

	public ContactRestoreTaskMessageBuilder(int moduleId) {
		super(moduleId);
	}
	
	@Override
    protected String buildSuccessLogMessage(TaskInfo info, Bundle bundle){
		// Missing keys read as 0 through Bundle.getInt.
		int addNum = bundle.getInt("CONTACT_LOCAL_ADD");
		int updateNum = bundle.getInt("CONTACT_LOCAL_DIFF");
		int deleteNum = bundle.getInt("CONTACT_LOCAL_DELETE");
		StringBuilder sb = new StringBuilder();
		// The title, contact label, insert label and separator are appended in a single call, and
		// the added count follows them.
		Utility.appendLog(context, sb, R.string.sync_finish_box_title_local, R.string.tip_contact, R.string.tip_insert_first_msg, R.string.word_split).append(addNum);
		Utility.appendLog(context, sb, R.string.word_split, R.string.tip_update_first_msg, R.string.word_split).append(updateNum);
		Utility.appendLog(context, sb, R.string.word_split, R.string.tip_delete_first_msg, R.string.word_split).append(deleteNum);
		return sb.toString();
	}

}
