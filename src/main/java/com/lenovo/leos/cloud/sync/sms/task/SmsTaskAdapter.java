/*
 * Builds and sends the SMS checksum comparison that runs before a backup or a restore. Local
 * messages are read through a DAO visitor, split into month groups (yyyyMM) and then into address
 * groups, and each group's count, sum of dates and locked-message dates are added to a
 * ChecksumRequest. startCompareSms resets the uid map, and doSmsCompare picks the backup or
 * restore builder, posts the request over SSL and parses the gzip response. Adjacent messages with
 * the same uid are collected and deleted in one batch after the scan. Subclasses supply
 * notifySubProgress, which receives per-message progress and the resets made on each status
 * change.
 */
package com.lenovo.leos.cloud.sync.sms.task;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDao;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDaoImpl;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * The class mainly abstract the method of how to backup sms.
 */
public abstract class SmsTaskAdapter extends TaskAdapter {
	public static final String MODE_NAME = "SMS-"; // "短信";
	public static final String DFT_EXPORT_FORMAT = ".zip";
	protected SmsDaoImpl smsDao = new SmsDaoImpl();
	/**
	 * Maps each message uid to {id, locked}. Both request builders fill it, and startCompareSms
	 * creates a fresh map before each comparison.
	 */
	protected Map<String, Integer[]> smsUid2Id;
	/**
	 * Index i matches smsConversation index i, and true selects that conversation. An empty list
	 * means no address filter (type "all" in buildPhonelist).
	 */
	public List<Boolean> selectedList = new ArrayList<Boolean>();//选择中的联系人
	protected List<String> blackList;//联系人黑名单
	public List<SmsConversation> smsConversation;//所有的联系人
	public static final int STATUS_ONGOING_DIFF_DB = 1001;
	public static final int STATUS_ONGOING_DIFF_NET = 1002;
	public static final int STATUS_ONGOING_BACKUP_DB = 1003;
	public static final int STATUS_ONGOING_BACKUP_NET = 1004;
	public static final boolean BACK_FLAG = true;

	public SmsTaskAdapter(Context aContext, List<Boolean> aSelectedList, List<SmsConversation> aSmsConversation) {
		this(aContext);
		selectedList = aSelectedList;
		smsConversation = aSmsConversation;
	}

	public SmsTaskAdapter(Context context) {
		super(context);
	}


	/**
	 * Returns the response even on failure. A nonzero result copies the server error into errorMsg
	 * and sets result to -2, and callers read those fields.
	 */
	protected ChecksumResponse startCompareSms(boolean isBackFlag) throws Exception{
		smsUid2Id = new HashMap<String, Integer[]>();
		ChecksumResponse response = doSmsCompare( isBackFlag);
		if(response.getResult() != 0) {
			errorMsg = response.getError();
			result = -2;
		}
		return response;
	}
	/**
	 * A true flag builds from the backup selection (getSelectSms), and false builds from the
	 * restore selection (getSmsRestoreSelectSms).
	 */
	protected ChecksumResponse doSmsCompare(boolean isBackFlag) throws Exception{

		setProgressStatus(STATUS_ONGOING_DIFF_DB);
		ChecksumRequest body = null;

		if(isBackFlag){
			body = buildGroupCheckSumRequest(context);
		}else{
			body = buildGroupRestoreCheckSumRequest(context);
		}


		String path = "pcs/v3/checksum?gzip=true";
		HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, path); 
		uriMaker.setSSL(true);
		setProgressStatus(STATUS_ONGOING_DIFF_NET);
		InputStream is = postRequest(uriMaker, body); 
		// Cancellation is only checked once the post has returned, so the response body is never
		// parsed after a cancel.
		if(isCancelled()) {
			throw new UserCancelException();
		}	

		ChecksumResponse response = new ChecksumResponse(this.readTextFromGzipStream(is));
		return response;
	}

	protected ChecksumRequest buildGroupCheckSumRequest(Context context) throws UserCancelException {
		String uuid = PsDeviceInfo.getDeviceId(context);
		String pid = Utility.getPID(context);
		final ChecksumRequest requestBody = new ChecksumRequest(uuid, pid);
		buildPhonelist(requestBody);
		final List<Integer> delSmsList = new ArrayList<Integer>();

		final List<Sms> smsList = new ArrayList<Sms>();

		// A one-element array lets the anonymous visitor update the month while the code after the
		// scan reads it for the final flush.
		final String[] lastMonth = { "" };
		smsDao.getSelectSms(context, new SmsDao.Visitor() {
			String curMonth = null;
			String lastSmsUid = null;
			String curSmsUid = null;
			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
			@Override
			public boolean onVisit(Sms sms,int cur, int total) {
				boolean flag = true;
				notifySubProgress(1f*(cur+1)/total);
				// A blacklisted message flushes the pending group and is then skipped, so it is
				// neither counted nor mapped. lastMonth is unchanged, so later messages of the
				// same month are sent as a second entry under the same month key.
				if(SmsUtil.isBlackListContainsPhone(blackList, sms.address)){
					buildRequest(smsList, requestBody , lastMonth[0]);
					smsList.clear();
					if(isCancelled()){
						flag = false;
					}
				}else{
					try{
						curSmsUid = sms.uid();
						// Only adjacent equal uids count as duplicates. The later copy's id is
						// queued for deletion, and the first copy keeps its map entry.
						if(lastSmsUid != null && lastSmsUid.equals(curSmsUid) ){
							delSmsList.add(sms.id);//delete duplicate sms
						}else{
							Integer[] idLocked = new Integer[2];
							idLocked[0] = sms.id;
							idLocked[1] = sms.locked;    
							smsUid2Id.put(curSmsUid, idLocked);	
							curMonth = df.format(new Date(sms.date));
							// A month change flushes the previous month before starting a new
							// group, and the empty-string check skips this on the first message.
							// Example: dates in 201901, 201901, 201902 flush 201901 when the third
							// message arrives, and 201902 is flushed after the scan.
							if(!"".equals(lastMonth[0]) && !curMonth.equals(lastMonth[0])){
								buildRequest(smsList, requestBody , lastMonth[0]);
								smsList.clear();
								smsList.add(sms);
							}else{
								smsList.add(sms);
							}
							lastMonth[0] =curMonth;
							lastSmsUid = curSmsUid;
						}

					}catch(Exception e){
						e.printStackTrace();
						Log.w("SmsTaskAdapter.java","*********sms:"+sms+",cur:"+ cur);
					}
					if(isCancelled()){
						flag = false;
					}
				}

				return flag;
			}
		}, null, null, "date", selectedList, smsConversation);

		// Flushes the last month group, which no month change ever triggered.
		if(smsList.size() > 0){
			buildRequest(smsList, requestBody , lastMonth[0]);
		}

		if(delSmsList.size()>0){
			smsDao.commitDelSmsLastBatch(context, delSmsList);
		}
		if(isCancelled()){
			throw new UserCancelException();
		}
		return requestBody;
	}

	/**
	 * Adds the address of each selected conversation. The type is "all" only for an empty list and
	 * is "phone" otherwise, even if every entry is false.
	 */
	private void buildPhonelist(ChecksumRequest requestBody){
		// 构建所有选择的联系人的phone列表 
		for(int i = 0; i<selectedList.size(); i++){
			boolean selected = selectedList.get(i);
			if(selected){
				SmsConversation s = smsConversation.get(i); 
				requestBody.addPhotoList(s.address);
			}
		}

		if(selectedList.size() == 0) {
			requestBody.addType("all");
		} else {
			requestBody.addType("phone");
		}
	}
	/**
	 * Sorts with Sms.SmsComparator, then emits one entry for each run of consecutive equal
	 * addresses (null counts as ""). Each entry holds the count, the sum of dates and the dates of
	 * locked messages. Example: A(10), A(20, locked), B(30) gives A: 2, 30, [20] and B: 1, 30, [].
	 */
	private void buildRequest(List<Sms> smsList, ChecksumRequest requestBody , String lastMonth ){
		Collections.sort(smsList, new Sms.SmsComparator());

		String lastAddr = null;
		int count = 0;
		long timesum = 0;
		List<Long> lockeds = new ArrayList<Long>();
		for (int i = 0, len = smsList.size(); i < len; i++) {
			Sms _sms = smsList.get(i);
			String curAddr;
			if (_sms.address == null) {
				curAddr = "";
			} else {
				curAddr = _sms.address;
			}
			// At an address boundary the previous run is emitted, and the current message starts
			// the new run with count 1.
			if (lastAddr != null && !lastAddr.equals(curAddr)) {
				requestBody.addMonthData(lastMonth, lastAddr, count, timesum, lockeds);
				count = 1;
				timesum = _sms.date;
				lockeds.clear();
				if (_sms.locked != 0) {
					lockeds.add(_sms.date);
				}
			} else {
				count = count + 1;
				timesum += _sms.date;
				if (_sms.locked != 0) {
					lockeds.add(_sms.date);
				}
			}
			lastAddr = curAddr;
		}
		// count is positive only when the list had messages, so an empty flush adds nothing.
		if (count > 0)
			requestBody.addMonthData(lastMonth, lastAddr, count, timesum, lockeds);
	}

	/**
	 * Same grouping as the backup builder, but with no blacklist check, grouping state held inside
	 * the visitor, and the final group flushed on the last visit. Queued deletions are committed
	 * even when the list is empty.
	 */
	protected ChecksumRequest buildGroupRestoreCheckSumRequest(Context context) throws UserCancelException {
		String uuid = PsDeviceInfo.getDeviceId(context);
		String pid = Utility.getPID(context);
		final ChecksumRequest requestBody = new ChecksumRequest(uuid, pid);
		buildPhonelist(requestBody);

		final List<Integer> delSmsList = new ArrayList<Integer>();
		smsDao.getSmsRestoreSelectSms(context, new SmsDao.Visitor() {
			List<Sms> smsList = new ArrayList<Sms>();
			String lastMonth = null;
			String curMonth = null;
			String lastSmsUid = null;
			String curSmsUid = null;
			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
			@Override
			public boolean onVisit(Sms sms, int cur, int total) {
				boolean flag = true;
				notifySubProgress(1f*(cur+1)/total);
				curSmsUid = sms.uid();
				if (lastSmsUid != null && lastSmsUid.equals(curSmsUid)) {
					delSmsList.add(sms.id);
				} else {
					Integer[] idLocked = new Integer[2];
					idLocked[0] = sms.id;
					idLocked[1] = sms.locked;
					smsUid2Id.put(curSmsUid, idLocked);
					curMonth = df.format(new Date(sms.date));

					if(lastMonth != null && !lastMonth.equals(curMonth)) {
						buildRequest();
						smsList.clear();
						smsList.add(sms);
					}else {
						smsList.add(sms);
					}
					lastMonth = curMonth;
					lastSmsUid = sms.uid();
				}

				// cur is zero-based, so total - 1 is the last message, and its pending group must
				// be flushed here.
				if(cur == (total - 1)) {
					if(smsList.size() > 0)
						buildRequest();
				}

				if(isCancelled()) {
					flag = false;
				}
				return flag;
			}

			// Repeats the outer buildRequest logic but reads the visitor's own smsList and
			// lastMonth.
			private void buildRequest() {
				Collections.sort(smsList, new Sms.SmsComparator());

				String lastAddr = null;
				int count = 0;
				long timesum = 0;
				List<Long> lockeds = new ArrayList<Long>();
				for (int i = 0, len = smsList.size(); i < len; i++) {
					Sms _sms = smsList.get(i);
					String curAddr;
					if (_sms.address == null) {
						curAddr = "";
					} else {
						curAddr = _sms.address;
					}
					if (lastAddr != null && !lastAddr.equals(curAddr)) {
						requestBody.addMonthData(lastMonth, lastAddr, count, timesum, lockeds);
						count = 1;
						timesum = _sms.date;
						lockeds.clear();
						if (_sms.locked != 0) {
							lockeds.add(_sms.date);
						}
					} else {
						count = count + 1;
						timesum += _sms.date;
						if (_sms.locked != 0) {
							lockeds.add(_sms.date);
						}
					}
					lastAddr = curAddr;
				}
				if (count > 0)
					requestBody.addMonthData(lastMonth, lastAddr, count, timesum, lockeds);
			}
		}, null, null, "date", selectedList, smsConversation);

		smsDao.commitDelSmsLastBatch(context, delSmsList);
		if(isCancelled()){
			throw new UserCancelException();
		}
		return requestBody;
	}

	/**
	 * Reports 1.0 to close the previous phase, stores the new status and resets to 0. Status 10000
	 * is reported complete at once.
	 */
	protected void setProgressStatus(int progressStatus){
		Log.d("SmsTaskAdapter.java","change progress status : "+progressStatus);
		notifySubProgress(1.0f);
		this.progressStatus = progressStatus;
		notifySubProgress(0.0f);
		if(progressStatus == 10000) {
			notifySubProgress(1.0f);
		}
	}

	/**
	 * Fills slots 1–3 with the user, the message count and an auto flag fixed at "0", then tracks
	 * the event with the category, action, user and result.
	 */
	protected void reaperRecord(String category, String action, String currentUser, int result, long timeCost, String opeType, int sum) {
		ReaperUtil.setParam(1, "userName", currentUser);//用户帐号
		ReaperUtil.setParam(2, "smsNum", sum + "");//短信个数
		ReaperUtil.setParam(3, "isAauto", "0");//是否自动
		ReaperUtil.trackEvent(category, action, currentUser, result); 

	}

	protected abstract void notifySubProgress(float percent);
}
