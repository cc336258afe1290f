/*
 * Turns each app record in a backup into an AppInfo. When an exclusion list is set, it swaps
 * excluded apps for a placeholder entity. mParam is null until setmParam is called, so filtering
 * applies only to entities interpreted after that call.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.app;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupParam;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.Iterpreter;

import org.json.JSONObject;

public class AppIterpreter extends Iterpreter {

	/**
	 * Taken from the constructor and returned unchanged by getCount.
	 */
	private int mCount = 0;
	private BackupParam mParam = null;

	public AppIterpreter(Context context,int count) {
		super(context);
		mCount = count;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	public BackupParam getmParam() {
		return mParam;
	}

	public void setmParam(BackupParam mParam) {
		this.mParam = mParam;
	}

	@Override
	protected IEntity implentIterpeter(BackupEntity param) {
		if (param==null||param.getEntityJsonObj()==null) {
			return null;
		}
		JSONObject jsonObject = param.getEntityJsonObj();
		IEntity iEntity = null;
		AppInfo appInfo = new AppInfo(null, null);
		iEntity = appInfo;
		appInfo.unpack(jsonObject.toString());
		// For an excluded package, the BackupEntity is flagged as discarded and the caller gets an
		// entity typed DISCARD_ENTITY instead of the AppInfo.
		if (mParam!=null && mParam.isInExceptAppList(appInfo.getPkgName())) {
			param.setDiscard(true);
			iEntity = new IEntity() {

				@Override
				public BackupEntity.EntityType getEntityType() {
					return BackupEntity.EntityType.DISCARD_ENTITY;
				}
			};
		}
		return iEntity;
	}

	@Override
	public void onNewEntityTypeBeginIternal(BackupEntity.EntityType type) {

	}

	@Override
	public void onNewEntityTypeEndIternal(BackupEntity.EntityType type) {

	}

	@Override
	public BackupEntity.EntityType getEntityType() {
		return BackupEntity.EntityType.APP;
	}

	@Override
	public int getModuleType() {
		return 16;
	}

}
