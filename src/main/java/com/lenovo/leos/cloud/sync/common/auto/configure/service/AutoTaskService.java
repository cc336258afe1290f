/*
 * Parses a server auto-backup configuration response and stores per-module settings through
 * SettingTools. resolveJson first removes all nine stored keys. Then, when result is 0, it writes
 * an enabled flag, an interval and a network strategy for each recognised module entry.
 * getInstance keeps one lazily created instance holding the Context from its first call.
 */
package com.lenovo.leos.cloud.sync.common.auto.configure.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.SettingTools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 自动备份
 * 
 */
public class AutoTaskService extends ConfigBaseService  {
	private static ConfigBaseService selfTaskService;
	private Context context;
	
	private AutoTaskService(Context context) {
		this.context=context;
	}
	
	@Override
	public void resolveJson(JSONObject json) {
		if(json !=null){
			// Clearing before parsing means two things: a module missing from the response loses
			// its keys, and so does every module when result is not 0, rather than keeping old
			// values.
			clearSetting();
			if(json.optInt("result")==0){
				JSONArray auto_config = json.optJSONArray("auto_config");
				if(auto_config!=null && auto_config.length()>0){
					for(int i=0;i<auto_config.length();i++){
						JSONObject autoJson = auto_config.optJSONObject(i);
						String mod=autoJson.optString("module");
						// Missing fields fall back to enabled true and interval 0.
						// network_strategy falls back to 0, which NetworkStrategyEnum.getEnum
						// reads as WIFI.
						boolean enable = autoJson.optBoolean("enable",true);
						int internal = autoJson.optInt("interval", 0);
						Integer networkStrategyInt = autoJson.optInt("network_strategy");
						// Module names are matched ignoring case. "callhistory" is stored under
						// the CALLLOG keys, and any other module name is skipped.
						if("contact".equalsIgnoreCase(mod)){
							SettingTools.saveBoolean(context,"CONTACT_IS_AUTO_SYNC_SERVER_CONFIG",enable);
							SettingTools.saveInt(context,"CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG",internal);
							SettingTools.saveInt(context,"CONTACT_AUTO_SYNC_NETWORK_STRATEGY_CONFIG",networkStrategyInt);
							
						}else if("sms".equalsIgnoreCase(mod)){
							SettingTools.saveBoolean(context,"SMS_IS_AUTO_SYNC_SERVER_CONFIG",enable);
							SettingTools.saveInt(context,"SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG",internal);
							SettingTools.saveInt(context,"SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG",networkStrategyInt);
							
						}else if("callhistory".equalsIgnoreCase(mod)){
							SettingTools.saveBoolean(context,"CALLLOG_IS_AUTO_SYNC_SERVER_CONFIG",enable);
							SettingTools.saveInt(context,"CALLLOG_AUTO_SYNC_INTERNAL_SERVER_CONFIG",internal);
							SettingTools.saveInt(context,"CALLLOG_AUTO_SYNC_NETWORK_STRATEGY_CONFIG",networkStrategyInt);
							
						}
					}
				}
			}else if(json.optInt("result")==1){
			}
		}
	}
	private void clearSetting(){
		SettingTools.remove(context, "CONTACT_IS_AUTO_SYNC_SERVER_CONFIG");
		SettingTools.remove(context, "CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG");
		SettingTools.remove(context, "CONTACT_AUTO_SYNC_NETWORK_STRATEGY_CONFIG");
		SettingTools.remove(context, "SMS_IS_AUTO_SYNC_SERVER_CONFIG");
		SettingTools.remove(context, "SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG");
		SettingTools.remove(context, "SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG");
		SettingTools.remove(context, "CALLLOG_IS_AUTO_SYNC_SERVER_CONFIG");
		SettingTools.remove(context, "CALLLOG_AUTO_SYNC_INTERNAL_SERVER_CONFIG");
		SettingTools.remove(context, "CALLLOG_AUTO_SYNC_NETWORK_STRATEGY_CONFIG");
	}
	
	public static ConfigBaseService getInstance(Context context){
		if(selfTaskService == null){
			// This is double-checked creation: the second null test inside the lock stops two
			// threads from both constructing an instance.
			synchronized (SplashPhotoService.class) {
				if(selfTaskService == null){
					selfTaskService = new AutoTaskService(context);
				}
			}
		}
		return selfTaskService;
	}

}
