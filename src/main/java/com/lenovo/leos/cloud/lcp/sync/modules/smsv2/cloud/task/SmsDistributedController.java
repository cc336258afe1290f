/*
 * Chooses one of four SMS backup or restore tasks from an operate type supplied by the problem
 * resolver, runs it, and copies its result. The controller reports no progress of its own: the
 * subtask gets the same progress listener and problem resolver, and cancel and the HTTP request
 * hooks are forwarded to it once it exists.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup.SelectedConversationBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.backup.SelectedSmsBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore.SelectedConversationRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.restore.SelectedSmsRestoreTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class SmsDistributedController extends CloudTask {
	public static final String PROBLEM_GET_SMS_OPERATE_TYPE = "PROBLEM_GET_SMS_OPERATE_TYPE";

	public static final int OPERATE_TYPE_BACKUP_CONVERSATION = 1;// backup by selected conversations 
	public static final int OPERATE_TYPE_BACKUP_ITEMS = OPERATE_TYPE_BACKUP_CONVERSATION +1;//backup by selected items
	
	/**
	 * Evaluates to 3 (1 + 2), and RESTORE_ITEMS to 4, so the four types are 1 to 4.
	 */
	public static final int OPERATE_TYPE_RESTORE_CONVERSATION = OPERATE_TYPE_BACKUP_CONVERSATION +OPERATE_TYPE_BACKUP_ITEMS;
	public static final int OPERATE_TYPE_RESTORE_ITEMS = OPERATE_TYPE_RESTORE_CONVERSATION + 1;
	
	private Integer	smsType;
	private CloudTask subTask;

	public SmsDistributedController(TaskID fullID) {
		super(fullID);
		// This default holds when the resolver gives no Integer: a BackupTaskID selects
		// conversation backup, and any other ID selects conversation restore.
		if(fullID instanceof TaskID.BackupTaskID){
			//默认为选中会话备份
			smsType = OPERATE_TYPE_BACKUP_CONVERSATION;
		}else{
			//默认为选中会话恢复
			smsType = OPERATE_TYPE_RESTORE_CONVERSATION;
		}
	}
	
	/**
	 * An absent or non-Integer answer keeps the constructor default; an answer of 0 throws
	 * IllegalArgumentException.
	 */
	private void resolveSmsData() {
	 	Object object = getParamList(PROBLEM_GET_SMS_OPERATE_TYPE);
		if (object instanceof Integer) {
			this.smsType = (Integer) object;
		}
		if (smsType == null || smsType == 0) {
        	throw new IllegalArgumentException("PROBLEM_GET_SMS_BACKUP_TYPE is empty.");
		}
	}
	
	@Override
	protected void startTask() throws BusinessException, IOException {
		resolveSmsData();
		runSmsTask();
	}
	
	/**
	 * result is copied after start returns. A type outside 1 to 4, such as 5, finds no task and
	 * throws.
	 */
	private void runSmsTask() {
		subTask = findSmsTask();
		if(subTask==null){
			throw new IllegalArgumentException("PROBLEM_GET_SMS_BACKUP_TYPE parameter is error.");
		} 
		subTask.setProgressListener(progressListener);
		subTask.setProblemResolver(problemResolver);
		subTask.start();
		
		result = subTask.getResult();
	}
	
	private CloudTask findSmsTask() {
		CloudTask subTask = null;
	 	if(OPERATE_TYPE_BACKUP_CONVERSATION == smsType){
	 		subTask = new SelectedConversationBackupTask();
		}else if(OPERATE_TYPE_BACKUP_ITEMS == smsType){
			subTask = new SelectedSmsBackupTask();
		}else if(OPERATE_TYPE_RESTORE_CONVERSATION == smsType){
			subTask = new SelectedConversationRestoreTask();
		}else if(OPERATE_TYPE_RESTORE_ITEMS == smsType){
			subTask = new SelectedSmsRestoreTask();
		}
		return subTask;
	}
	
	protected Object getParamList(String paramName) {
		if (problemResolver != null) {
			return problemResolver.resolve(paramName, null);
		}
		return null;
	}
	
	/**
	 * Empty: progress reaches the listener only through the subtask, which was given the same
	 * listener.
	 */
	@Override
	protected void notifyStart() {
	}
	
	@Override
	protected void notifySubProgress(int current, int total) {
	}
	
	@Override
	protected void notifyFinish() {
	}
	
	@Override
	protected void notifyProgress(float progress) {
	}
	
	/**
	 * Cancelling before the subtask exists cancels only this controller.
	 */
	@Override
	public void cancel() {
		super.cancel();
		if (null != subTask) {
			subTask.cancel();
		}
	}
	
	@Override
	public void afterRequest(HttpRequestBase request, HttpResponse response) {
		super.afterRequest(request, response);
		if (null != subTask) {
			subTask.afterRequest(request, response);
		}
	}
	
	/**
	 * The subtask's own return value is ignored; only the base class decides whether the request
	 * proceeds.
	 */
	@Override
	public boolean beforeRequest(HttpRequestBase request, Exception e) {
		if (null != subTask) {
			subTask.beforeRequest(request, e);
		}
		return super.beforeRequest(request, e);
	}

}
