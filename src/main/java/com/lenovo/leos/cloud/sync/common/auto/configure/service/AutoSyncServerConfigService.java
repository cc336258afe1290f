/*
 * Stores per-module automatic sync settings that the server sends as JSON. resolveJson first
 * removes the stored contact, SMS, call log and calendar values. It then walks the "auto_config"
 * array and writes each recognised module's enable flag, interval and network strategy through
 * SettingTools, under keys prefixed by the module. Photo entries also store a minimum battery
 * value. One shared instance is created lazily by getInstance and handed out as the base service
 * type.
 */
package com.lenovo.leos.cloud.sync.common.auto.configure.service;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自动备份配置从服务器下载
 * JSon: { 
           "result": 0, 
           "auto_config": [ { 
                              "module": "contact", 
                              "enable": true, 
                              "interval": 10, 
                              "network_strategy": 0 
                            },
                            { 
                              "module": "callhistory", 
                              "enable": true, 
                              "interval": 10, 
                              "network_strategy": 1 
                            } ] } 
 */
public final class AutoSyncServerConfigService extends ConfigBaseService {
	/**
	 * Module names are matched with equalsIgnoreCase, so "Contact" or "SMS" in the JSON select the
	 * same branch as the lowercase values.
	 */
	public static final String VAL_MODULE_CALLLOG = "callhistory";
	public static final String VAL_MODULE_CONTACT = "contact";
	public static final String VAL_MODULE_SMS = "sms";
	public static final String VAL_MODULE_CALENDAR = "calendar";
	public static final String VAL_MODULE_PHOTO = "photo";

	/**
	 * Field names read from each auto_config entry; KEY_NETWORK_STRATEGY is also used by
	 * ForceUpgradeService to read its own "network_strategy" field.
	 */
	public static final String KEY_AUTO_MODULE = "module";
	public static final String KEY_AUTO_ENABLE = "enable";
	public static final String KEY_AUTO_INTERNAL = "interval";
	public static final String KEY_NETWORK_STRATEGY = "network_strategy";
	public static final String KEY_MIN_BATTERY = "minBattery";// 最低电量

	/**
	 * Lazily created single instance shared by every getInstance caller.
	 */
	private static ConfigBaseService selfTaskService = null;

	private AutoSyncServerConfigService() {
	}

	@Override
	public void resolveJson(JSONObject jsObj) {
		// A null object returns before clearSetting runs, so the previously stored values stay in
		// place.
		if (jsObj == null) {
			return;
		}
		// Clearing happens before the result code is checked, so a response with a non-zero result
		// or no "auto_config" array removes the cleared keys and stores nothing new.
		clearSetting();
		JSONArray jsonA;
		JSONObject jsonO;
		String module;
		boolean isEnable;
		int intervalInt;
		Integer networkStrategyInt;
		// optInt yields 0 when "result" is absent, so an object without it is handled as a
		// success.
		int resultInt = jsObj.optInt("result");
		if (resultInt == 0) {
			jsonA = jsObj.optJSONArray("auto_config");
			if (jsonA == null) {
				return;
			}
			int len = jsonA.length();
			for (int i = 0; i < len; i++) {
				jsonO = jsonA.optJSONObject(i);
				module = jsonO.optString(AutoSyncServerConfigService.KEY_AUTO_MODULE);
				// Defaults for missing fields: enable true, interval 0, and network strategy 0
				// from optInt; e.g. {"module":"sms"} stores true, 0, 0 under the SMS keys.
				isEnable = jsonO.optBoolean(AutoSyncServerConfigService.KEY_AUTO_ENABLE, true);
				intervalInt = jsonO.optInt(AutoSyncServerConfigService.KEY_AUTO_INTERNAL, 0);
				networkStrategyInt = jsonO.optInt(AutoSyncServerConfigService.KEY_NETWORK_STRATEGY);
				LogUtil.d("AutoBackupConfigDownloader",
						"mod:" + module + ",enable:" + isEnable + ",internal:" + intervalInt + ",networkStrategyInt:" + networkStrategyInt);
				// An entry whose module is missing (optString gives "") or unknown matches no
				// branch and is skipped; if a module appears twice, the later entry overwrites the
				// earlier one.
				if (VAL_MODULE_CONTACT.equalsIgnoreCase(module)) {
					SettingTools.saveBoolean("CONTACT_IS_AUTO_SYNC_SERVER_CONFIG", isEnable);
					SettingTools.saveInt("CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG", intervalInt);
					SettingTools.saveInt("CONTACT_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", networkStrategyInt);
				} else if (VAL_MODULE_SMS.equalsIgnoreCase(module)) {
					SettingTools.saveBoolean("SMS_IS_AUTO_SYNC_SERVER_CONFIG", isEnable);
					SettingTools.saveInt("SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG", intervalInt);
					SettingTools.saveInt("SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", networkStrategyInt);
				} else if (VAL_MODULE_CALLLOG.equalsIgnoreCase(module)) {
					SettingTools.saveBoolean("CALLLOG_IS_AUTO_SYNC_SERVER_CONFIG", isEnable);
					SettingTools.saveInt("CALLLOG_AUTO_SYNC_INTERNAL_SERVER_CONFIG", intervalInt);
					SettingTools.saveInt("CALLLOG_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", networkStrategyInt);
				} else if (VAL_MODULE_CALENDAR.equalsIgnoreCase(module)) {
					SettingTools.saveBoolean("CALENDAR_IS_AUTO_SYNC_SERVER_CONFIG", isEnable);
					SettingTools.saveInt("CALENDAR_AUTO_SYNC_INTERNAL_SERVER_CONFIG", intervalInt);
					SettingTools.saveInt("CALENDAR_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", networkStrategyInt);
				} else if (VAL_MODULE_PHOTO.equalsIgnoreCase(module)) {
					SettingTools.saveBoolean("PHOTO_IS_AUTO_SYNC_SERVER_CONFIG", isEnable);
					SettingTools.saveInt("PHOTO_AUTO_SYNC_INTERNAL_SERVER_CONFIG", intervalInt);
					SettingTools.saveInt("PHOTO_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", networkStrategyInt);

					// Only photo entries read "minBattery", defaulting to 0, and save it under the
					// start-battery and min-battery keys.
					int startBat = jsonO.optInt(KEY_MIN_BATTERY, 0);
					int stopBat = jsonO.optInt(KEY_MIN_BATTERY, 0);
					SettingTools.saveInt("PHOTO_AUTO_SYNC_START_BATTERY_SERVER_CONFIG", startBat);
					SettingTools.saveInt("PHOTO_AUTO_SYNC_MIN_BATTERY_SERVER_CONFIG", stopBat);
				}

			}
		}

	}

	/**
	 * Removes the enable, interval and strategy keys of the contact, SMS, call log and calendar
	 * modules; the photo keys are not in this list.
	 */
	private void clearSetting() {
		SettingTools.remove("CONTACT_IS_AUTO_SYNC_SERVER_CONFIG");
		SettingTools.remove("CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG");
		SettingTools.remove("CONTACT_AUTO_SYNC_NETWORK_STRATEGY_CONFIG");
		SettingTools.remove("SMS_IS_AUTO_SYNC_SERVER_CONFIG");
		SettingTools.remove("SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG");
		SettingTools.remove("SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG");
		SettingTools.remove("CALLLOG_IS_AUTO_SYNC_SERVER_CONFIG");
		SettingTools.remove("CALLLOG_AUTO_SYNC_INTERNAL_SERVER_CONFIG");
		SettingTools.remove("CALLLOG_AUTO_SYNC_NETWORK_STRATEGY_CONFIG");
		SettingTools.remove("CALENDAR_IS_AUTO_SYNC_SERVER_CONFIG");
		SettingTools.remove("CALENDAR_AUTO_SYNC_INTERNAL_SERVER_CONFIG");
		SettingTools.remove("CALENDAR_AUTO_SYNC_NETWORK_STRATEGY_CONFIG");
	}

	/**
	 * @return If Not Exists Then Create New Instance
	 */
	public static ConfigBaseService getInstance() {
		// Double-checked creation: the class lock is taken only while no instance exists, and the
		// second null test inside it stops two racing callers from each creating one.
		if (selfTaskService == null) {
			synchronized (AutoSyncServerConfigService.class) {
				if (selfTaskService == null) {
					selfTaskService = new AutoSyncServerConfigService();
				}
			}
		}
		return selfTaskService;
	}

}
