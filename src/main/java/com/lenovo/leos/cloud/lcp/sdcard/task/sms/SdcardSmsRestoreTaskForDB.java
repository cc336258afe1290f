/*
 * Restores messages from a backup database file into the phone. It first maps every local
 * message's uid to its id and locked flag. It then walks the backup by date, queuing inserts for
 * messages with no local match and updates where only the locked flag differs, and applies the
 * queued operations in batches. Progress runs 0–20% while loading and 20–100% while restoring.
 */
package com.lenovo.leos.cloud.lcp.sdcard.task.sms;

import android.content.ContentProviderOperation;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.task.sms.dao.SmsSdcardDao;
import com.lenovo.leos.cloud.lcp.sdcard.task.sms.dao.SmsSdcardDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task.SmsSDCardTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SdcardSmsRestoreTaskForDB extends SmsSDCardTask {

	public static final int DEFAULT_PROGRESS_TOTAL = 100;

	/**
	 * A batch is applied as soon as the queued list holds more than this many operations.
	 */
	public static final int MAX_OPS_IN_ONE_BATCH = 50;

	public static final int MESSAGE_TYPE_DRAFT = 3;

	public static final String KEY_PROGRESS_MESSAGE = "progressmessage";
	public static final String KEY_PROGRESS_STATE = "progressstate";
	public static final int PROGRESS_STATUS_START = 1;
	/**
	 * Set to the largest int so it sorts after every step and never trips the backwards warning in
	 * setProgressStep.
	 */
	public static final int PROGRESS_STATUS_END = Integer.MAX_VALUE;
	public static final int STEP_LOAD_UID2IDDATA = 100;
	public static final int STEP_ONGOING_RESTOREING = 101;
	/**
	 * Starts at 0, below every step constant.
	 */
	private int progressStep = 0;

	/**
	 * The value array is {local id, locked flag}. It is filled by loadSmsUID2IdData and cleared
	 * when startTask finishes.
	 */
	protected Map<String, Integer[]> smsUid2Id;

	private SmsSdcardDaoImpl smsDao = new SmsSdcardDaoImpl();
	private DatabaseSmsDaoImpl readSmsDao;

	public SdcardSmsRestoreTaskForDB(String iDcardPath) {
		super(TaskID.RestoreTaskID.SMS);
		readSmsDao = new DatabaseSmsDaoImpl(iDcardPath);
	}

	/**
	 * 去掉电话中的+86等不是电话的内容
	 */
	String formatPhone(String ad) {
		// Null or empty input is returned as is. Otherwise a leading "+86" is dropped and every
		// non-alphanumeric character is removed; for example, "+86 138-0000" becomes "1380000".
		if (TextUtils.isEmpty(ad)) {
			return ad;
		}
		String address = ad;
		if (address.startsWith("+86")) {
			address = address.substring(3);
		}
		address = address.replaceAll("[^a-zA-Z0-9]", "");
		return address;
	}

	/**
	 * 载入手机中本地的短信UID-ID Mapping。
	 */
	protected void loadSmsUID2IdData() {
		setProgressStep(STEP_LOAD_UID2IDDATA);
		smsUid2Id = new HashMap<String, Integer[]>();
		smsDao.traverseSms(new SmsSdcardDao.Visitor() {
			@Override
			public boolean onVisit(Sms sms, int currentOrder, int allCount) {
				// The visit fraction is mapped into 0–20% by notifyStepProgress, because the step
				// is STEP_LOAD_UID2IDDATA.
				notifyStepProgress(1.0f * currentOrder / allCount);

				Integer[] smsIds = new Integer[] { sms.getId(),
						sms.getLocked() };
				smsUid2Id.put(SmsUtil.getSmsUid(sms), smsIds);
				// Returning false once the task is cancelled ends the walk early.
				return !SdcardSmsRestoreTaskForDB.this.isCancelled();
			}
		}, null, null, "date");
	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		setProgressStep(PROGRESS_STATUS_START);
		try {
			// Work runs only while result is still 0; otherwise the outer finally just reports
			// completion.
			if (this.result == 0) {
				try {
					setProgressStep(STEP_LOAD_UID2IDDATA);
					loadSmsUID2IdData();

					setProgressStep(STEP_ONGOING_RESTOREING);
					startSDcardRestoreSms();

					setProgressStep(PROGRESS_STATUS_END);
					this.result = isCancelled() ? 1 : 0;
				} finally {
					// Clearing in finally releases the map even when loading or restoring throws.
					if (smsUid2Id != null) {
						smsUid2Id.clear();
					}
				}
			}
		} finally {
			// Runs on every exit path: a cancel always forces result 1, and listeners always
			// receive 100% and a finish notice.
			this.result = !isCancelled() ? this.result : 1;
			notifyProgress(DEFAULT_PROGRESS_TOTAL);
			notifyFinish();
		}
	}

	protected void startSDcardRestoreSms() {
		// One list is shared by every visit, so operations pile up across messages until a batch
		// is applied.
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		readSmsDao.traverseAllSms(new SmsSdcardDao.Visitor() {
			@Override
			public boolean onVisit(Sms sms, int currentOrder, int allCount) {
				notifyStepProgress(1.0f * currentOrder / allCount);

				if (isCancelled()) {
					// 取消恢复,退出
					return false;
				}

				String uid = SmsUtil.getSmsUid(sms);

				Integer[] smsIds = smsUid2Id.get(uid);
				// Drafts (type 3) are never inserted or updated.
				if (sms.getType() != MESSAGE_TYPE_DRAFT) {
					// 本地无对应 则为新增
					if (smsIds == null || smsIds[0] == null) {
						// 添加该短信
						smsDao.buildInsertSms2Opertions(ops, sms);
						countOfAdd++;
					} else {
						// local exists, update only when lock status differs
						if (smsIds[1].intValue() != sms.getLocked()) {
							// Reusing the local id makes the update target the existing row
							// instead of creating a new one.
							sms.setId(smsIds[0]);
							smsDao.buildUpdateSms2Opertions(ops, sms);
							countOfUpdate++;
						}

					}
				}

				if (ops.size() > MAX_OPS_IN_ONE_BATCH) {// 批量处理
					smsDao.digestDBBatchOperation(ops);
				}

				return true;
			}
		}, "date");

		// Applies the remainder left below the batch threshold after the walk ends.
		if (ops.size() > 0) {
			smsDao.digestDBBatchOperation(ops);
		}
	}

	@Override
	protected void startLeSyncTask() throws BusinessException, IOException {
	}

	@Override
	protected int getProgressStep() {
		return progressStep;
	}

	@Override
	protected void notifyProgress(float progress) {
		// The START and END steps pin the reported value to 0 and 100 whatever argument is passed.
		int current = getProgressStep();
		switch (current) {
		case PROGRESS_STATUS_START:
			super.notifyProgress(0.0f);
			break;
		case PROGRESS_STATUS_END:
			super.notifyProgress(100.0f);
			break;

		default:
			super.notifyProgress(progress);
			break;
		}
	}

	@Override
	protected void notifyStepProgress(float stepProgress) {
		// Maps a step fraction into overall percent; for example, halfway through restoring gives
		// 20 + 80 × 0.5 = 60. The initial step 0 matches no case and reports nothing.
		int current = progressStep;
		switch (current) {
		case PROGRESS_STATUS_START:
			notifyProgress(0.0f);
			break;
		case PROGRESS_STATUS_END:
			notifyProgress(100.0f);
			break;
		case STEP_LOAD_UID2IDDATA:
			notifyProgress(20.0f * stepProgress);
			break;
		case STEP_ONGOING_RESTOREING:
			notifyProgress(20.0f + 80.0f * stepProgress);
			break;
		}
	}

	@Override
	protected void setProgressStep(int progressStep) {
		LogUtil.d("SmsTaskAdapter.java",
				"change progress status : " + progressStep);
		// A step lower than the current one is only logged; it is still applied.
		if (progressStep < this.progressStep) {
			LogUtil.w("SmsTaskAdapter.java", "The current progressStep( "
					+ progressStep + ") should bigger than "
					+ "this.progerssStep( " + this.progressStep + ")");
		}
		// Reports the old step as complete before switching, then the new step at its start. Going
		// from loading to restoring therefore reports 20 twice.
		notifyStepProgress(1.0f);
		this.progressStep = progressStep;
		notifyStepProgress(0.0f);
	}
}
