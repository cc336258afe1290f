package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.Iterpreter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.StringUtil;

import org.json.JSONObject;

public class SmsIterpreter extends Iterpreter {
	private Cursor mCursor = null;
	private int mCount = 0;

	public SmsIterpreter(Context context, int count) {
		super(context);
		mCount = count;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	protected IEntity implentIterpeter(BackupEntity backupEntity) {
		JSONObject jsonObj = backupEntity.getEntityJsonObj();

		Sms sms = new Sms();
		sms.unpack(jsonObj.toString());

		// A message whose date already exists on the phone is skipped by returning null.
		if (isAlreadyInPhone(sms)) {
			return null;
		} else {
			return sms;
		}
	}

	@Override
	public BackupEntity.EntityType getEntityType() {
		return BackupEntity.EntityType.SMS;
	}
    
	@Override
	public int getModuleType() {
		// Module type code for SMS.
		return 64;
	}

	@Override
	public void onNewEntityTypeBeginIternal(BackupEntity.EntityType newEntityType) {
		SmsBatch.instance().init();
		try {
			// read from database
			final String[] cols = { Sms.SmsProviderConsts.DATE};
			// Only dates are loaded, newest first; the cursor stays open until the entity type
			// ends.
			mCursor = mContext.getContentResolver().query(
					Uri.parse(Sms.SmsProviderConsts.URI_ALL), cols, null, null,
					"date desc");
		} catch (Exception ex) {

			// If the query fails, no duplicate check happens and every message is restored.
			mCursor = null;

		}
	}

	@Override
	public void onNewEntityTypeEndIternal(BackupEntity.EntityType newEntityType) {
		// Writes the last partial batch, fewer than 40 inserts, before the cursor is closed.
		SmsBatch.instance().applyBatch(mContext);
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
			mCursor = null;
		}
	}

	// 通过“时间”来确定信息是否已存在
	private boolean isAlreadyInPhone(Sms sms) {
		if (mCursor == null) {
			return false;
		}

		boolean rc = false;
		String date = sms.getDate();
		if (StringUtil.isEmpty(date)) {
			return false;
		} else {
			date = date.trim();
		}

		// Each lookup rescans the whole cursor from the start.
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			String dateInPhone = FileUtils.getStringFromCursor(mCursor,
					Sms.SmsProviderConsts.DATE);
			if (dateInPhone != null
					&& dateInPhone.trim().equalsIgnoreCase(date)) {
				rc = true;
				break;
			}

			mCursor.moveToNext();
		}

		return rc;
	}

}
