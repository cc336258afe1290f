/*
 * Decides whether to run a forced upgrade check, based on settings the server sends. resolveJson
 * clears the previous state and stores a network strategy only when the server's
 * "force_update.update" flag is true. checkAndstart reads that strategy back, with -1 meaning none
 * is stored. When the current connection fits the strategy and no UI is running, it posts the
 * upgrade call to the UI thread, with the background task count raised before the post and lowered
 * after the call.
 */
package com.lenovo.leos.cloud.sync.common.auto.configure.service;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.NetworkStrategyEnum;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;

import org.json.JSONObject;

/**
   服务器配置参数信息

 * JSonObj{ 
 *         "result": 0,
 *         "force_update":{
 *                          "update": true, 
 *                          "network_strategy": 1 
 *                        }
 *       } 
 */
public class ForceUpgradeService extends ConfigBaseService{
	/**
	 * Single shared instance; it keeps the context passed on the first getInstance call.
	 */
	private static ConfigBaseService selfTaskService = null;
	private Context context;

	public ForceUpgradeService(Context context) {
		this.context = context;
	}

	@Override
	public boolean checkAndstart() {
		// A stored strategy exists only if the last resolveJson saw "update": true; otherwise the
		// default -1 skips the whole check.
		int networkStrategyInt = SettingTools.readInt("AUTO_FORCE_UPGRADE_NETWORK_STRATEGY", -1);
		//没有联网成功过
		if(!SettingTools.readBoolean("AUTO_FORCE_UPDATE_RESULT", false) && networkStrategyInt != -1) {
			NetworkStrategyEnum networkStrategyEnum = NetworkStrategyEnum.getEnum(networkStrategyInt);
			// If the network does not fit the strategy or the UI is running, nothing is scheduled
			// and false is returned.
			if(Networks.isConnectionByNetworkStrategy(context, networkStrategyEnum) && !LeSyncAppInitWork.getInstance(context).isUiRuning()) {//已联网
				// The increase here is paired with the decrease inside the runnable, after
				// autoForceUpdate returns.
				ApplicationUtil.increaseBackgroundTask();
				ThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {						
						LogUtil.d("HttpUtil", "query update:VersionUpdateUtil.autoForceUpdate");
						VersionUpdateUtil.autoForceUpdate(context);				
						ApplicationUtil.decreaseBackgroundTask(context);
					}

				});
				return true;
			}
		}
		return false;
	}

	@Override
	public void resolveJson(JSONObject jsonObj) {
		// Both keys are removed before parsing, so a response without "update": true leaves
		// checkAndstart with -1 and nothing to do.
		clearSetting();
		JSONObject jsonO;
		int resultCode = jsonObj.optInt("result");
		if(resultCode == 0) {
			jsonO = jsonObj.optJSONObject("force_update");
			if (jsonO == null) {
				return;
			}
			if(jsonO.optBoolean("update")){//需要强制升级
				// A missing "network_strategy" is stored as 0 by optInt.
				SettingTools.saveInt("AUTO_FORCE_UPGRADE_NETWORK_STRATEGY", jsonO.optInt(AutoSyncServerConfigService.KEY_NETWORK_STRATEGY));
			}
		}

	}
	
	private void clearSetting() {
		SettingTools.remove("AUTO_FORCE_UPGRADE_NETWORK_STRATEGY");
		SettingTools.remove("AUTO_FORCE_UPDATE_RESULT");
	}
	
	/**
	 * @param context
	 * @return If Not Exists Then Create New Instance
	 */
	public static ConfigBaseService getInstance(Context context) {
		// Later calls return the existing instance and ignore their context argument.
		if (selfTaskService == null) {
			synchronized (SplashPhotoService.class) {
				if (selfTaskService == null) {
					selfTaskService = new ForceUpgradeService(context);
				}
			}
		}
		return selfTaskService;
	}

}
