/*
 * Decides whether to prompt the user to back up new local data. startCheckBackupTip runs a preload
 * under the "PRELOAD_TYPE_BACKUP_TIP" key that scans apps, SMS, photos and contacts for changes
 * not yet backed up. startBackupTip opens BackupTipActivity when settings, login and app state
 * allow it. initCheck marks the preload dirty and empties the caches before rescanning, and
 * clearCache resets all four loaders.
 */
package com.lenovo.leos.cloud.sync.common.task;

import android.app.Activity;
import android.content.Intent;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.NewMediaObject;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaTipLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v4.BackupTipActivity;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;
import com.lenovo.leos.cloud.sync.contact.service.ContactPrepareService;
import com.lenovo.leos.cloud.sync.photo.util.checksum.AutoImageChecksumFactory;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BackupTipTask {

	private static BackupTipTask mTask;

	/**
	 * Lazily creates the shared instance on the first call.
	 */
	public static BackupTipTask getInstance() {
		if (mTask == null) {
			mTask = new BackupTipTask();
		}
		return mTask;
	}

	public void initCheck() {
		LogUtil.devDebug("feier", " initCheck ");
		// 需要清空缓存
		PreloadTask.getInstance().setDirty("PRELOAD_TYPE_BACKUP_TIP");
		clearCache();
		startCheckBackupTip(null);

	}

	/**
	 * 启动检查是否有提示数据的预加载过程
	 */
	public void startCheckBackupTip(PreloadTask.PreloadCallback callback) {
		// The preload starts only if the tip setting is on (default true), the user is logged in,
		// and something has synced before (default false). Otherwise nothing starts and the
		// callback is not passed on.
		if (SettingTools.readBoolean("IS_SHOW_BACKUP_TIP", true) && LsfWrapper.isUserLogin(ApplicationUtil.getAppContext())
				&& SettingTools.readBoolean("has_sync_anything", false)) {
			LogUtil.devDebug("feier", " preload callback " + (callback == null));
			PreloadTask.getInstance().startLoad("PRELOAD_TYPE_BACKUP_TIP", new PreloadTask.Preloader() {
				@Override
				public Object onPreload() {
					// 启动检测的时候停止手机最新一张图片与云端最新一张图片之间的比较
					AutoImageChecksumFactory.getInstance().stopCompare();
					// The Boolean result becomes the preload's value handed to the callback.
					return deteckBackupTip();
				}

			}, callback);
		}
	}

	/**
	 * 检查应用、短信、照片和联系人是否有未备份的新数据
	 */
	private boolean deteckBackupTip() {
		// Any check can set result, but none returns early, so every loader runs even after one
		// has already found data.
		boolean result = false;
		//检查新未备份应用
		ArrayList<AppInfo> appsList = (ArrayList<AppInfo>) LocalAppLoader.getLocalNewApps();
		if (appsList != null && appsList.size() > 0) {
			LogUtil.devDebug("feier", " tip build app ");
			result = true;
		} else {
			LogUtil.devDebug("feier", " tip build app null ");
		}

		// 检查短信更新
		ArrayList<String> smsAddressList = (ArrayList<String>) SmsLoader.getInstance().getNewLocalSmsAddress();
		SmsChooseResult smsChooseResult = SmsLoader.getInstance().getNewLocalSmsChooseResult();
		// SMS counts only when the new-address list is non-empty and a choose result is also
		// present.
		if (smsAddressList != null && smsAddressList.size() > 0 && smsChooseResult != null) {
			LogUtil.devDebug("feier", "smsChooseResult size:" + smsChooseResult.getAllSmsListSize() + "List size:" + smsChooseResult.getSmsList().size());
			LogUtil.devDebug("feier", " tip build sms ");
			result = true;
		} else {
			LogUtil.devDebug("feier", " tip build sms null ");
		}

		// 检查photo更新
		NewMediaObject newMediaObject = MediaTipLoader.getInstance().getNewMediaObject();
		if (newMediaObject != null && newMediaObject.tipMediaList != null && newMediaObject.tipMediaList.size() > 0) {
			LogUtil.devDebug("feier", " tip build photo ");
			result = true;
		} else {
			LogUtil.devDebug("feier", " tip build photo null ");
		}

		// 检查联系人更新
		ContactPrepareService contactService = ContactPrepareService.getInterfaces(true);
		Map<String, List<PrepareOperationContact>> map = null;
		ArrayList<PrepareOperationContact> list = null;
		ArrayList<PrepareOperationContact> listModif = null;
		try {
			// If the service throws, or returns a null map so that map.get throws, the catch
			// leaves both lists null and contacts add nothing to the result.
			map = contactService.getPrepareLocalMetadataNoCloud(ApplicationUtil.getAppContext());

			ArrayList<PrepareOperationContact> addList = (ArrayList<PrepareOperationContact>) map.get("ptadd");
			listModif = (ArrayList<PrepareOperationContact>) map.get("ptmodif");
			// list is assigned last, so a failure in either lookup or cast leaves it null.
			list = addList;
		} catch (Exception e1) {
			// no contact changes are reported when loading fails
		}
		if (list != null && list.size() > 0) {
			LogUtil.devDebug("feier", " tip build contact add ");
			result = true;
		} else {
			LogUtil.devDebug("feier", " tip build contact add null ");
		}

		if (listModif != null && listModif.size() > 0) {
			LogUtil.devDebug("feier", " tip build contact modi ");
			result = true;
		} else {
			LogUtil.devDebug("feier", " tip build contact modi null ");
		}

		return result;
	}

	/**
	 * Synchronized, so concurrent callers check and launch one at a time. It returns false on
	 * every path, whether or not the tip activity was started.
	 */
	public synchronized boolean startBackupTip(Activity fromActivity, boolean contactTaskStarted, boolean canTip) {
		if (SettingTools.readBoolean("IS_SHOW_BACKUP_TIP", true) && contactTaskStarted && canTip && LsfWrapper.isUserLogin(fromActivity) && !TaskHoldersManager.isTaskRunning(true)
				&& !DialogUtil.isDialogShowing()) {
			LogUtil.devDebug("feier", " tip started ");
			fromActivity.startActivity(new Intent(fromActivity, BackupTipActivity.class));
		} else {
			// When canTip is false the scanned caches are kept; for any other reason the tip is
			// not shown, they are cleared.
			if (!canTip) {
				LogUtil.devDebug("feier", " not can Tip ");
			} else {
				clearCache();
			}
			if (!contactTaskStarted) {
				LogUtil.devDebug("feier", " is not start ");
			}
			// These checks only log, and each condition is re-evaluated, so its result can differ
			// from the first test.
			if (!LsfWrapper.isUserLogin(fromActivity)) {
				LogUtil.devDebug("feier", " user is not login ");
			}
			if (TaskHoldersManager.isTaskRunning(true)) {
				LogUtil.devDebug("feier", " task is running ");
			}
			if (DialogUtil.isDialogShowing()) {
				LogUtil.devDebug("feier", " dialog is show ");
			}
		}
		return false;
	}

	public void clearCache() {
		// 清空缓存
		MediaTipLoader.getInstance().clearCache();
		SmsLoader.getInstance().clearCache();
		LocalAppLoader.clearLocalNewAppsCache();
		ContactPrepareService.getInterfaces().clearMapCache();
	}

}
