/*
 * Backs up the messages of the chosen conversations through the checksum batch upload, reporting
 * sync type 2.
 */
package com.lenovo.leos.cloud.sync.smsv2.task;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;

import java.io.IOException;
import java.util.List;

public class SmsBackupContactTask extends SmsTaskAbs {
	public SmsBackupContactTask(Context context) {
		super(context);
	}

	public SmsBackupContactTask(Context context, List<SmsConversation> smsConversation) {
		this(context);
		this.setSmsConversation(smsConversation);
	}
	
	@Override
	protected void taskInit() {
	}

	@Override
	protected int getSyncType() {
		return 2;
	}

	@Override
	protected void onTaskFinishAction() {
	}

	@Override
	protected void startActionTask() throws IOException, STAuthorizationException, Exception {
		
		// If the checksum response has neither a CAdd nor a Diff part, result is set to 0 and the
		// method returns before any progress is faked or anything is uploaded.
		if (!smsChecksumResp.hasCAdd()&&!smsChecksumResp.hasDiff()){
			result = 0;
			return;
		}
		
		mockProgress();
		SmsBackupContactVisitor backupContactVisitor = new SmsBackupContactVisitor(); 
		
		String conversWhere = serviceV2.buildSmsConversWhere(smsConversation);
		
		// The count of messages matching the conversation filter becomes the visitor's overall
		// total before the batch upload runs.
		int allTotal = serviceV2.getSmsSize(conversWhere);
		backupContactVisitor.setAllTotal(allTotal);
		
		bactchUploadSmsByChecksum(backupContactVisitor);
	}

}
