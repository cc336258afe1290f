/*
 * Restores messages picked through a chooser result. When everything is selected and the mode is
 * 0, or -1 with a null or empty keyword, it reports sync type 2 and reuses the parent's checksum
 * restore with the chosen list as filter. Otherwise it reports type 1 and first caches each
 * matching message's locked flag under its checksum key. It then saves the explicit list, or pages
 * through the server's near-SMS list and saves each page.
 */
package com.lenovo.leos.cloud.sync.smsv2.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.util.ChecksumUtil;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreNearRequest;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreResponse;
import com.lenovo.leos.cloud.sync.smsv2.helper.SmsChooseResult;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsVisitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SmsRestoreTimeKeywordTask extends SmsRestoreTask {

	private SmsChooseResult chooseResult;

	public SmsRestoreTimeKeywordTask(Context context) {
		super(context);
	}

	public SmsRestoreTimeKeywordTask(Context context,
			SmsChooseResult chooseResult) {
		this(context);
		this.chooseResult = chooseResult;
	}

	@Override
	protected void taskInit() {
	}

	@Override
	protected int getSyncType() {
		return isChecksumRestoreAll() ? 2 : 1;
	}

	/**
	 * 判断是否是checksum恢复方式 为ALL模式和SelectedAll模式
	 * 
	 * @return
	 */
	private boolean isChecksumRestoreAll() {
		long listTime = chooseResult.getChooseMode();
		return chooseResult.isSelectedAll()&&(listTime==0L
				||(listTime==-1L
				&&TextUtils.isEmpty(chooseResult.getKeyword())));
	}

	@Override
	protected void startActionTask() throws UserCancelException, IOException, STAuthorizationException {
		
		if (isChecksumRestoreAll()) {
			// The chosen messages become the filter list passed to saveSms2Db for every month.
			bactchRestoreSmsByChecksum(chooseResult.getSmsList());
		} else {
			restoreOtherMode();
		}

	}

	private void restoreOtherMode() throws UserCancelException{
		// The lock cache is filled before any message is saved, on both the list path and the
		// select-all path.
		doRestoreCache();
		//是否选择全部
		if (chooseResult.isSelectedAll()) {
			doRestoreSelectedAllSms();
		} else {
			doRestoreBySmsList();
		}
	}

	/**
	 * 恢复选中的短信
	 */
	private void doRestoreBySmsList() throws UserCancelException{
		List<Sms> smsList = chooseResult.getSmsList();
		if (smsList==null){
			return;
		}
		int total = smsList.size();
		// The list is saved in one call with no filter, its own size as total and a start of 0.
		saveSms2Db(smsList,null,total,0);
	}

	/**
	 * 按选择不同返回查询条件
	 * <BR/>
	 * @param listTime
	 * @return
	 */
	private String getWhere(long listTime) {
		String where;
		if (chooseResult.getChooseMode()==-1L){
			where = serviceV2.buildWhereByKeyword(chooseResult.getKeyword());
		}else{
			where = serviceV2.buildWhereByTime(listTime);
		}
		return where;
	}
	
	private void doRestoreCache(){
    	long listTime = chooseResult.getChooseMode();
        String where = getWhere(listTime);
        final int allTotal = serviceV2.getSmsSize(where);

        SmsVisitor visitor = new SmsVisitor() {
			@Override
			public boolean onVisit(Sms sms, int i, int msgSize, int j) {
				// A message that maps to an existing key overwrites the earlier entry, and
				// returning false on cancellation ends the walk.
				String smsKey = ChecksumUtil.buildSmsKey(sms.uid());
				cacheSmsKey2Locks.put(smsKey, sms.locked);
				return !SmsRestoreTimeKeywordTask.this.isCancelled();
			}
		};
    	serviceV2.batchQuerySmsForWhere(visitor, where, allTotal);
    }

	/**
	 * 全选：按条件分页恢复，同时排除已选到的短信
	 */
	private void doRestoreSelectedAllSms() throws UserCancelException{
    	// Pages hold 1000 messages: a total of 2500 gives 3 requests with start 0, 1000 and 2000
    	// and progress 1/3, 2/3 and 1, and a total of 0 sends none.
    	int total = chooseResult.getAllSmsListSize();
    	int pageSize = 1000;
    	int start = 0;
		int querySize = getQuerySize(total, pageSize);
    	for (int i=0;i<querySize;i++){
    		SmsRestoreResponse response = getResponseByChooser(pageSize,
					start);
    		//保存到数据库并保持页数
            List<Sms> smsAllCloud = response.getAllSms();
            // The chosen list is the filter, and the total and the page start go along with each
            // page.
            saveSms2Db(smsAllCloud,chooseResult.getSmsList(),total,start);
            start += pageSize;
            notifySubProgress((i+1f)/querySize);
    	}
    }

	private SmsRestoreResponse getResponseByChooser(
			int pageSize, int start) {
		SmsRestoreNearRequest nearRequest = new SmsRestoreNearRequest();
    	// Mode -1 sends the keyword with a null time, and any other mode is sent as the time value
    	// with a null keyword.
    	if (chooseResult.getChooseMode()==-1L){
    		nearRequest.buildNearSmsListReq(pageSize, start, chooseResult.getKeyword(), null);
    	}else{
    		nearRequest.buildNearSmsListReq(pageSize, start, null, chooseResult.getChooseMode());
    	}
    	SmsRestoreResponse response = singleNearRestore(nearRequest);
		return response;
	}
	
	/**
	 * 计算分页次数
	 * @param total
	 * @param limit
	 * @return
	 */
	private int getQuerySize(int total,int limit) {
		// Rounds up: 2500 over 1000 is 2.5 and gives 3, while 2000 gives exactly 2.
		double count = total/(double)limit;
		return (int) Math.ceil(count);
	}
	
	protected SmsRestoreResponse singleNearRestore(SmsRestoreNearRequest nearRequest) {

        SmsRestoreResponse response;
        // This method returns null in two cases: a non-zero result, which also stores errorMsg,
        // and any exception, which is logged.
        try {
            response = doNearSmsRestore(nearRequest);
            int result = response.getResult();
            if (result != 0) {
                errorMsg = response.getError();
                return null;
            }
        } catch (Exception e) {
            Log.e("SmsTaskAdapter", "singleRestore error ", e);
            return null;
        }
        return response;
    }
	
	/**
	 * 查询部分已备份短信
	 * v3/nearsmslist?gzip=true
	 * @param nearRequest
	 * @return
	 * @throws Exception 
	 */
	private SmsRestoreResponse doNearSmsRestore(
			SmsRestoreNearRequest nearRequest) throws Exception {
		String contactBckupUrl = "pcs/v3/nearsmslist?gzip=true";
		// The relative path becomes a full URI through Utility.getSmsURIMaker with SSL switched
		// on, and the body is read back as gzip text before it is parsed.
		HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, contactBckupUrl);
		uriMaker.setSSL(true);
		
		 InputStream is = postRequest(uriMaker, nearRequest);
         SmsRestoreResponse response = new SmsRestoreResponse(readTextFromGzipStream(is));
		 return response;
	}

	@Override
	protected void onTaskFinishAction() {
	}

}
