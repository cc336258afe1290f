package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.sms;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntityParseredHandler;

public class RestoreSmss2PhoneHandler implements IEntityParseredHandler{

	Context mContext = null;

	public RestoreSmss2PhoneHandler(Context context){
		mContext = context;
	}
	
	@Override
	public void onEntityBegin(BackupEntity.EntityType entityType) {
	}

	/*
	 * @see com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntityParseredHandler#onEntityParsed(com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntity)
	 */
	@Override
	public void onEntityParsed(IEntity entity) {
		// Entities of any other type are ignored without error, so this handler only ever restores
		// SMS records.
		if (entity instanceof Sms) {
			Sms sms = (Sms) entity;
			
			//不是“草稿”信息，恢复它。
			if (!"3".equalsIgnoreCase(sms.getType())){
				// Each queued insert is not written at once; the batch flushes on reaching its
				// size limit, and the remainder waits for the end of the entity type.
				SmsBatch.instance().addInsertSms(sms,mContext);
			}
			
		}

	}

	@Override
	public void onEntityEnd(BackupEntity.EntityType entityType) {
	}
	

}
