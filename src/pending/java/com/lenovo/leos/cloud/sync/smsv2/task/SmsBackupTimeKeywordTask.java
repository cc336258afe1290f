/*
 * Backs up messages picked through a chooser result. When everything is selected and the mode is
 * 0, or -1 with a null or empty keyword, it reports sync type 2 and runs the checksum batch
 * upload. Otherwise it reports type 1, fakes progress, fills one backup request from the explicit
 * list or from a paged where query, and sends it with singleBackup.
 */
package com.lenovo.leos.cloud.sync.smsv2.task;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsBackupRequest;
import com.lenovo.leos.cloud.sync.smsv2.helper.SmsChooseResult;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsVisitor;

import java.io.IOException;
import java.util.List;

public class SmsBackupTimeKeywordTask extends SmsTaskAbs {

	private SmsChooseResult chooseResult;

	public SmsBackupTimeKeywordTask(Context context) {
		super(context);
	}

	public SmsBackupTimeKeywordTask(Context context, SmsChooseResult chooseResult) {
		this(context);
		this.chooseResult = chooseResult;
	}

	@Override
	protected void taskInit() {
	}

	@Override
	protected int getSyncType() {
		return isChecksumBackupAll() ? 2 : 1;
	}

	/**
	 * 判断是否是checksum备份方式 为ALL模式和SelectedAll模式
	 * 
	 * @return
	 */
	private boolean isChecksumBackupAll() {
		// Example: selecting all with mode -1 and keyword "abc" gives false, so the task takes the
		// request path instead of the checksum one.
		long listTime = chooseResult.getChooseMode();
		return chooseResult.isSelectedAll()&&(listTime==0L
				||(listTime==-1L
				&&TextUtils.isEmpty(chooseResult.getKeyword())));
	}

	
	@Override
	protected void startActionTask() throws IOException, STAuthorizationException, Exception{
		
		if (isChecksumBackupAll()) {
			backupAllModeAndSelectedAll();
		} else {
			mockProgress();
			backupOtherMode();
		}
	}
	
	

	private void backupAllModeAndSelectedAll() throws IOException, STAuthorizationException, Exception {
		
		if (!smsChecksumResp.hasCAdd()&&!smsChecksumResp.hasDiff()){
			result = 0;
			return;
		}
		
		mockProgress();
		
		SmsBackupContactVisitor backupContactVisitor = new SmsBackupContactVisitor(); 
		
		String conversWhere = serviceV2.buildSmsConversWhere(smsConversation);
		
		int allTotal = serviceV2.getSmsSize(conversWhere);
		backupContactVisitor.setAllTotal(allTotal);
		
		bactchUploadSmsByChecksum(backupContactVisitor);

	}

	private void backupOtherMode() throws IOException, STAuthorizationException, Exception{
		SmsBackupRequest requestBody = getDefSmsBackupRequest();
		//是否选择全部
		if (chooseResult.isSelectedAll()) {
			doBackupSelectedAllSms(requestBody);
		} else {
			doBackupBySmsList(requestBody);
		}
		// Runs after either fill path, even when the explicit list was null and nothing was added.
		singleBackup(requestBody);
	}

	/**
	 * 备份选中的短信
	 */
	private void doBackupBySmsList(SmsBackupRequest requestBody) throws IOException, STAuthorizationException, Exception{
		List<Sms> smsList = chooseResult.getSmsList();
		if (smsList==null){
			return;
		}
		int allTotal = smsList.size();
		for (int i=0;i<allTotal;i++){
			// Progress is reported before each message is added: with 4 messages the fractions are
			// 0.25, 0.5, 0.75 and 1.0.
			notifySubProgress((i+1f)/allTotal);
			Sms sms = smsList.get(i);
			requestBody.addSms(sms);
			// A false return from batchUploadSms ends the loop, and whatever the request still
			// holds is sent by singleBackup afterwards.
			boolean goon = batchUploadSms(i, requestBody);
			if (!goon){//如果执行计划不继续执行，则做相应处理
				break;
			}
		}
	}

	/**
	 * 全选：按where条件分页备份，同时短信列表排除已选到的部分
	 * <BR/>
	 * @param requestBody
	 */
	private void doBackupSelectedAllSms(final SmsBackupRequest requestBody) {
		long listTime = chooseResult.getChooseMode();
		String where = getWhere(listTime);
		final int allTotal = serviceV2.getSmsSize(where);

		SmsVisitor visitor = new SmsVisitor() {
			List<Sms> smsList = chooseResult.getSmsList();
			@Override
			public boolean onVisit(Sms sms, int i,int msgSize,int j) throws IOException,
					STAuthorizationException, Exception{
				// Progress uses i plus j against the where count: i 200, j 5 and a total of 1000
				// give 206/1000, about 0.206.
				int allCount = i+j;
				notifySubProgress((allCount+1f)/allTotal);
				if (sms!=null){
					// Messages already in the chosen list are skipped; with a null list every
					// message is added.
					if ((smsList==null||!smsList.contains(sms))){//选择过的排除掉
						requestBody.addSms(sms);
						boolean goon = batchUploadSms(i, requestBody);
						if (!goon){
							return false;
						}
					}
				}
				// A null message is not added but does not stop the walk, which stops only on a
				// false upload result or on cancellation.
				return !SmsBackupTimeKeywordTask.this.isCancelled();
			}
		};
		serviceV2.batchQuerySmsForWhere(visitor, where, allTotal);
	}

	/**
	 * 按选择不同返回查询条件
	 * <BR/>
	 * @param listTime
	 * @return
	 */
	private String getWhere(long listTime) {
		String where;
		// The mode is read again from chooseResult, and listTime is used only for the time clause;
		// any mode other than -1 builds a time-based where.
		if (chooseResult.getChooseMode()==-1L){
			where = serviceV2.buildWhereByKeyword(chooseResult.getKeyword());
		}else{
			where = serviceV2.buildWhereByTime(listTime);
		}
		return where;
	}

	@Override
	protected void onTaskFinishAction() {
	}

}
