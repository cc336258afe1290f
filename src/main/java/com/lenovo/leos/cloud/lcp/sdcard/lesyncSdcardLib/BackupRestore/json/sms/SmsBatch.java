package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.sms;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder of pending SMS insert operations, shared by every caller of instance().
 */
public final class SmsBatch {
	private List<ContentProviderOperation> ops;



	public static final int MAX_OPS_IN_ONE_BATCH = 40;
	
	private final static int MAX_YIELD_CNT = 20;

	private SmsBatch() {
	
	}

	/**
	 * Creates the list only once; a repeated call keeps any operations already pending.
	 */
	public void init() {
		if (ops == null) {
			ops = new ArrayList<ContentProviderOperation>();
		}
	}
	
	public int getPoolCnt(){
		return ops.size();
	}
	
	public void clearPool(){
		ops.clear();
	}

	private static SmsBatch mInstance = null;

	public static SmsBatch instance() {
		synchronized (SmsBatch.class) {
			if (mInstance == null) {
				mInstance = new SmsBatch();
				mInstance.init();
			}
		}

		return mInstance;
	}

	/*
	 * 往pool中加入一个要恢复的sms. 插入之前，先 设置YieldPointIfNeed(如有必要）
	 */
	public void addInsertSms(Sms data, Context context) {
		if (ops == null) {
			return;
		}

		if (data != null && context != null) {
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newInsert(Uri.parse(Sms.SmsProviderConsts.URI_ALL));
			builder.withValue(Sms.SmsProviderConsts.PERSON, data.getPerson())
					.withValue(Sms.SmsProviderConsts.ADDRESS, data.getAddress())
					.withValue(Sms.SmsProviderConsts.BODY, data.getBody())
					.withValue(Sms.SmsProviderConsts.DATE, data.getDate())
					.withValue(Sms.SmsProviderConsts.ID, data.getId())
					.withValue(Sms.SmsProviderConsts.TYPE,data.getType())
					.withValue(Sms.SmsProviderConsts.READ,data.getRead());
			
			addYieldPointIfNeed(builder,ops);
			ops.add(builder.build());
			// With a limit of 40, the 40th queued insert triggers the write and empties the pool.
			if (ops.size() >= MAX_OPS_IN_ONE_BATCH) {
				applyBatch(context);
			}
		}
	}
	
	private void addYieldPointIfNeed( ContentProviderOperation.Builder builder,
			List<ContentProviderOperation> opslst) {
		// True when size + 1 is a multiple of 20: size 19 gives 0 vs 1, so the 20th and 40th
		// operations allow a yield.
		if(opslst.size()/MAX_YIELD_CNT !=(opslst.size()+1)/MAX_YIELD_CNT )
		{
			builder.withYieldAllowed(true);
		}
	}

	public void applyBatch(Context context) {
		if (ops == null) {
			return;
		}

		try {
			ContentResolver resolver = context.getContentResolver();

			resolver.applyBatch(Uri.parse(Sms.SmsProviderConsts.URI_ALL)
					.getAuthority(), (java.util.ArrayList) ops);

		} catch (RemoteException e) {

			LogUtil.w(e);
			throw new RuntimeException(e);
		} catch (OperationApplicationException e) {

			LogUtil.w(e);
			throw new RuntimeException(e);
		} finally {
			// The pool is emptied even when the batch fails, so those messages are dropped, not
			// retried; the failure is thrown on to the restore.
			ops.clear();
		}
	}
}
