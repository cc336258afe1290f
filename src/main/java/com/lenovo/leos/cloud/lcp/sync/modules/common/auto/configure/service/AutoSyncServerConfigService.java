/*
 * Reads a server reply that describes automatic sync settings for each module and stores them
 * through SettingTools, with three keys per module: an enable flag, an interval and a network
 * strategy. The four modules are contact, sms, callhistory and calendar. getInstance lazily
 * creates one shared instance. resolveJson first removes all twelve keys and then writes back only
 * the modules listed in the reply. A module that the reply leaves out therefore ends up with no
 * stored value at all.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.auto.configure.service;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AutoSyncServerConfigService extends ConfigBaseService{

	   private static final String TAG = "CalendarAutoSyncTask";

	    public static final String KEY_AUTO_MODULE = "module";
	    public static final String KEY_AUTO_ENABLE = "enable";
	    public static final String KEY_AUTO_INTERNAL = "interval";
	    public static final String KEY_NETWORK_STRATEGY = "network_strategy";

	    public static final String VAL_MODULE_CONTACT = "contact";
	    public static final String VAL_MODULE_SMS = "sms";
	    public static final String VAL_MODULE_CALLLOG = "callhistory";
	    public static final String VAL_MODULE_CALENDAR = "calendar";

	    /**
	     * Shared instance, created on the first getInstance call and typed as the base service.
	     */
	    private static ConfigBaseService selfTaskService = null;

	    public static ConfigBaseService getInstance() {
	        // Locking on the class object keeps two concurrent first calls from building two
	        // instances.
	        synchronized (AutoSyncServerConfigService.class) {
	            if (selfTaskService == null) {
	                selfTaskService = new AutoSyncServerConfigService();
	            }
	        }
	        return selfTaskService;
	    }
	    
	    /**
	     * The constructor is private, so getInstance is the only way to get an instance.
	     */
	    private AutoSyncServerConfigService() {

	    }

	    @Override
	    public void resolveJson(JSONObject j) {
	        if (j != null) {
	            // Clearing happens before the result check. A reply with result 1, or with no
	            // auto_config array, still leaves all twelve keys removed.
	            clearSetting();
	            // optInt yields 0 when "result" is missing, so a reply without that field is
	            // treated as success.
	            int result = j.optInt("result");
	            if (result == 0) {
	                JSONArray array = j.optJSONArray("auto_config");
	                if (array != null){
	                    int len = array.length();
	                    for (int i = 0; i < len; i++) {
	                        JSONObject obj = array.optJSONObject(i);
	                        String mod = obj.optString(KEY_AUTO_MODULE);
	                        // Defaults for a module entry that omits fields: enable is true, the
	                        // interval is 0 and the network strategy is 0.
	                        boolean enable = obj.optBoolean(KEY_AUTO_ENABLE, true);
	                        int internal = obj.optInt(KEY_AUTO_INTERNAL,0);
	                        Integer networkStrategyInt = obj.optInt(KEY_NETWORK_STRATEGY);
	                        LogUtil.d(TAG, "mod:"+mod+",enable:"+ enable+",internal:"+
	                                    internal+",networkStrategyInt:"+networkStrategyInt);
	                        // Module names match without regard to case, so "SMS" selects the sms
	                        // keys. Unknown names are logged and skipped. If a module appears
	                        // twice, the later entry overwrites the earlier one.
	                        if (VAL_MODULE_CONTACT.equalsIgnoreCase(mod)){
	                            SettingTools.saveBoolean("CONTACT_IS_AUTO_SYNC_SERVER_CONFIG", enable);
	                            SettingTools.saveInt("CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG", internal);
	                            SettingTools.saveInt("CONTACT_AUTO_SYNC_NETWORK_STRATEGY_CONFIG",
	                                    networkStrategyInt);
	                        }else if (VAL_MODULE_SMS.equalsIgnoreCase(mod)){
	                            SettingTools.saveBoolean("SMS_IS_AUTO_SYNC_SERVER_CONFIG", enable);
	                            SettingTools.saveInt("SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG", internal);
	                            SettingTools.saveInt("SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG",
	                                    networkStrategyInt);
	                        }else if (VAL_MODULE_CALLLOG.equalsIgnoreCase(mod)){
	                            SettingTools.saveBoolean("CALLLOG_IS_AUTO_SYNC_SERVER_CONFIG", enable);
	                            SettingTools.saveInt("CALLLOG_AUTO_SYNC_INTERNAL_SERVER_CONFIG", internal);
	                            SettingTools.saveInt("CALLLOG_AUTO_SYNC_NETWORK_STRATEGY_CONFIG",
	                                    networkStrategyInt);
	                        }else if (VAL_MODULE_CALENDAR.equalsIgnoreCase(mod)){
	                            SettingTools.saveBoolean("CALENDAR_IS_AUTO_SYNC_SERVER_CONFIG", enable);
	                            SettingTools.saveInt("CALENDAR_AUTO_SYNC_INTERNAL_SERVER_CONFIG", internal);
	                            SettingTools.saveInt("CALENDAR_AUTO_SYNC_NETWORK_STRATEGY_CONFIG",
	                                    networkStrategyInt);

	                        }
	                    }
	                }
	            }
	        }
	    }

	    /**
	     * Removes exactly the twelve keys that resolveJson can write, so each reply starts from an
	     * empty state.
	     */
	    private void clearSetting(){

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
}
