/*
 * Runs an automatic contact clear-up pass and then reports, through the progress listener, which
 * kinds of merge results exist. start() sends the start notice and skips all work when there are
 * 10 or fewer local contacts. Otherwise it runs the clear-up service, reads the manual merge
 * groups from the DAO, sets the four flags, and checks the two-week notify interval. The flags and
 * result code are instance state that getParams() copies into every listener bundle. The finally
 * block records the run time and sends the finish notice, even after an early return or an
 * exception.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TrackableTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.clearup.ClearupRecord;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.clearup.ContactAutoClearupService;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.combine.util.MergerContactDaoFactory;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.contact.util.AutoMergeHistoryUtil;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;

import java.util.List;
import java.util.Map;

public class ContactAutoMergeTask extends TrackableTask {
	private static final String TAG = "ContactAutoMergeTask";
	private MergeContactDao mergeContactDao = null;
	
	protected static final int DEFAULT_PROGRESS_TOTAL = 100;

	protected static final String CONTACT_NOTIFY_FREQUENCY_KEY = "CONTACT_NOTIFY_FREQUENCY_KEY";
	/**
	 * Fourteen days is 1000*60*60*24*14 = 1,209,600,000 ms. This is computed in int before it
	 * widens to long, and it stays below the int maximum of 2,147,483,647.
	 */
	protected static final long CONTACT_NOTIFY_FREQUENCY_TWO_WEEK = 1000 * 60 * 60 * 24 * 14;
	protected static final long CONTACT_NOTIFY_FREQUENCY_ONE_DAY = 1000 * 60 * 60 * 24;
	public static final String KEY_HAS_AUTO = "hasAuto";
	public static final String KEY_HAS_MANUAL = "hasManual";
	public static final String KEY_HAS_THIRD = "hasThird";
	public static final String KEY_HAS_OTHER = "hasOther";
	
	/**
	 * These flags start false and are only ever set to true, so each stays true for the rest of
	 * this instance's life once a run finds that case.
	 */
	private boolean hasAutoMergeContact;
	private boolean hasManualMergeContact;
	private boolean hasThirdMergeContact;
	private boolean hasOtherMergeContact;
	private ContactAutoClearupService clearupService;
	
	/**
	 * Stays 0 unless start() catches an exception or setResult() is called.
	 */
	private int result;
	
	public ContactAutoMergeTask(){
		clearupService = new ContactAutoClearupService();
		mergeContactDao = MergerContactDaoFactory.getMergeContactDao(ContextUtil.getContext());
	}

	@Override
	public void start(){
		super.start();
		try {
			notifyStart();
			LogUtil.devDebug(TAG, "start auto merge task");
			// Returning here still runs the finally block, so the last-run time is saved and the
			// finish notice goes out with all four flags false.
			if(!hasEnoughLocalContact()){
				return;
			}
			LogUtil.devDebug(TAG, "begin auto merge");
			Map<Integer, ClearupRecord> autoMergeHistory = clearupService.clearup();
			LogUtil.devDebug(TAG, "begin check manual merge");
			Map<String ,List<List<ContactSimpleInfo>>> manualMergeHistory = mergeContactDao.getAllMergeContactsBySimple();
			buildMergeContact(autoMergeHistory, manualMergeHistory);
			checkNotifyDate();
			LogUtil.devDebug(TAG, "stop auto merge task autoMergeCount:" + (autoMergeHistory==null?0:autoMergeHistory.size()));
		} catch (Exception e) {
			// Flags set before the failure keep their values, so the finish bundle can carry both
			// an error code and partial flags.
			this.result = ResultCodeUtil.parseResultCode(e);
			LogUtil.e(e);
		} finally {
			// Saved on every run, including runs skipped for having too few contacts.
			SettingTools.saveLong("CONTACT_AUTO_MERGE_LAST_TIME_KEY", System.currentTimeMillis());
			notifyFinish();
		}
	}

	private void checkNotifyDate(){
		long preTime = SettingTools.readLong(CONTACT_NOTIFY_FREQUENCY_KEY, 0);
		long curTime = System.currentTimeMillis();
		// Fires when more than 14 days have passed or the clock has moved back. On the first run
		// preTime is 0, so the difference is far above the limit and the flag is set. Saving the
		// current time then holds the flag off for the next two weeks.
		if(curTime - preTime > CONTACT_NOTIFY_FREQUENCY_TWO_WEEK || curTime < preTime){
			hasOtherMergeContact = true;
			SettingTools.saveLong(CONTACT_NOTIFY_FREQUENCY_KEY, System.currentTimeMillis());
		}
	}
	
	private void buildMergeContact(Map<Integer, ClearupRecord> autoMergeHistory, Map<String ,List<List<ContactSimpleInfo>>> manualMergeHistory){
		buildHasAutoMergeContact(autoMergeHistory);
		buildHasManualMergeContact(manualMergeHistory);
		buildHasThirdMergeContact(manualMergeHistory);
	}
	
	private boolean hasEnoughLocalContact(){
		String ln = ContactUtil.doQueryLocalContactNumber(ContextUtil.getContext());
		// 本地联系人数量不超过10，不进行自动合并
		if(ln == null || Integer.parseInt(ln) <= 10){
			return false;
		}
		return true;
	}
	
	private void buildHasAutoMergeContact(Map<Integer, ClearupRecord> autoMergeHistory) {
		// The history is handed to AutoMergeHistoryUtil only when at least one record exists; an
		// empty or null map leaves earlier history untouched.
		if (autoMergeHistory != null && autoMergeHistory.size() > 0) {
			hasAutoMergeContact = true;
			AutoMergeHistoryUtil.setMergeHistory(autoMergeHistory);
		}
	}

	private void buildHasThirdMergeContact(Map<String ,List<List<ContactSimpleInfo>>> manualMergeHistory) {
		// Only the "third_merge_list" entry of the DAO map is checked here; "manual_merge_list" is
		// read by buildHasManualMergeContact.
		List<List<ContactSimpleInfo>> thirdMerge  = manualMergeHistory.get("third_merge_list");
		if(thirdMerge != null && thirdMerge.size() > 0){
			hasThirdMergeContact = true;
		}
	}
	
	private void buildHasManualMergeContact(Map<String, List<List<ContactSimpleInfo>>> manualMergeHistory) {
		List<List<ContactSimpleInfo>> manualMerge  = manualMergeHistory.get("manual_merge_list");
		if(manualMerge != null && manualMerge.size() > 0){
			hasManualMergeContact = true;
		}
	}

	@Override
	public TaskID getTaskId() {
		return null;
	}

	@Override
	public int getResult() {
		return result;
	}
	
	@Override
	public void setResult(int result){
		this.result = result;
	}
	
	@Override
	public Bundle getParams() {
		// A new bundle is built on each call, so every notification carries the flag values as
		// they stand at that moment.
		Bundle params = new Bundle();
		
		params.putInt("result", getResult());
		params.putBoolean(KEY_HAS_AUTO, this.hasAutoMergeContact);
		params.putBoolean(KEY_HAS_MANUAL, this.hasManualMergeContact);
		params.putBoolean(KEY_HAS_THIRD, this.hasThirdMergeContact);
		params.putBoolean(KEY_HAS_OTHER, this.hasOtherMergeContact);
		
		return params;
	}
	
	@Override
	public void cancel() {
	}

	protected void notifyProgress(float progress) {
		if(isCancelled()) {
			return;
		}
		
		if(progressListener != null) {
			float streamProgress = progress;
			
			// The cast drops any fraction, and the value is reported out of DEFAULT_PROGRESS_TOTAL
			// (100).
			int mainProgress = (int) (streamProgress);
			
			Bundle params = getParams();
			
			progressListener.onProgress(mainProgress, DEFAULT_PROGRESS_TOTAL, params);
		}
	}
	
	protected void notifyStart() {
		notifyProgress(0);
		Bundle params = getParams();
		if(progressListener != null) {
			progressListener.onStart(params);
		}
		// The wake lock is released right after the start notice, before any merge work runs.
		WakeLockUtil.releaseWakeLock();
	}
	
	@Override
	protected void notifyFinish() {
		this.notifyProgress(DEFAULT_PROGRESS_TOTAL);
		Bundle params = getParams();
		if(progressListener != null) {
			progressListener.onFinish(params);
		}
		super.notifyFinish();
	}
	
	@Override
	public boolean isCancelled() {
		// Always false, and cancel() does nothing, so notifyProgress never skips a report.
		return false;
	}
	@Override
	public long getTimeCost() {
		return 0;
	}
}
