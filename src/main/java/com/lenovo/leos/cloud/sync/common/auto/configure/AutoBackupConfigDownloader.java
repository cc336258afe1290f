/*
 * Fetches the server's auto-backup configuration at most once per 12 hours, then applies it and
 * starts the matching sync tasks. A request sends device, SIM, account and app details as JSON.
 * The reply's account exclusions and contact merge time go into settings, and the reply is handed
 * to AutoSyncServerConfigService, whose checkAndstart result becomes the return value. Between
 * downloads, start() only reruns checkAndstart on the configuration already held. A single lock
 * keeps concurrent triggers from downloading at the same time.
 */
package com.lenovo.leos.cloud.sync.common.auto.configure;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.auto.configure.service.AutoSyncServerConfigService;
import com.lenovo.leos.cloud.sync.common.auto.configure.service.ConfigBaseService;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoBackupConfigDownloader {
	private static final String TAG = "AutoBackupConfigDownloader";
	/**
	 * Process-wide singleton; only the Context given on the first getInstance call is kept, and
	 * later arguments are ignored.
	 */
	private static AutoBackupConfigDownloader instance;
	private Context context;	
	/**
	 * Used with tryLock, so a second caller gets false immediately instead of waiting.
	 */
	private ReentrantLock lock;
	public static final String KEY_STORE_ID = "lenovo:channel";
	public static final String REQUEST_BEGIN_TIME = "request_begin_time"; // 上次请求开始的时间
	/**
	 * 12 * 60 * 60 * 1000 = 43,200,000 ms.
	 */
	public static final long mainPhotoIntervalTime = (long)12 * 60 * 60 * 1000; // 12 HOURS
	private static final String FORBID_BACKUP_ACCOUNT_TYPE = "forbid_backup_account_type";
	private static final String CONTACT_AUTO_MERGE_TIME = "contact_auto_merge_time";
	

	public static synchronized AutoBackupConfigDownloader getInstance(Context context){
		if(instance == null){
			instance = new AutoBackupConfigDownloader(context);
		}
		return instance;
	}

	private AutoBackupConfigDownloader(Context context){
		this.context = context;
		this.lock = new ReentrantLock();
	}

	/**
     * 距上次请求超过12小时则重新获取服务器自动备份配置，否则按已有配置重新检测并启动任务。
     */
	public boolean start(){
		// 上次重新请求的时间是否大于12小时
		if (System.currentTimeMillis() - SettingTools.readLong(REQUEST_BEGIN_TIME, 0L) >= mainPhotoIntervalTime) {
			LogUtil.d(TAG, "第一次进入或超过12小时，重新获取服务器自动备份配置");
	        return startDowload();
		}else {
			return checkAndRestartTask();
		}
	}
	
	public void forceStart() {
		LogUtil.d(TAG, "获取服务器自动备份配置");
		// Bypasses the 12-hour interval; the download result is discarded.
		startDowload();
	}
	
	private boolean checkAndRestartTask(JSONObject dataJson){
		if(dataJson != null){
		
			// 屏蔽账户获取
	        String forbidAccountType = dataJson.optString(FORBID_BACKUP_ACCOUNT_TYPE);
	        LogUtil.d(TAG, "forbidAccountType:" + forbidAccountType);
	        // An empty or missing server value stores the built-in exclusion list instead.
	        SettingTools.saveString("CONTACT_SYNC_EXCLUDABLE_ACCOUNTS2", 
	        		TextUtils.isEmpty(forbidAccountType) ? "sim,com.whatsapp,com.whatsapp.w4b,com.android.exchange,com.tencent.mm.account,com.tencent.mobileqq.account,com.lenovo" : forbidAccountType);

	        String mergeTime = dataJson.optString(CONTACT_AUTO_MERGE_TIME);
	        LogUtil.d(TAG, "contactAutoMergeTime:" + mergeTime);
	        // The merge time is saved only for a non-empty all-digit string. A digit string beyond
	        // the long range makes parseLong throw, which startDowload's catch turns into false.
	        if (!TextUtils.isEmpty(mergeTime) && TextUtils.isDigitsOnly(mergeTime)) {
	            SettingTools.saveLong("CONTACT_AUTO_MERGE_TIME_KEY", Long.parseLong(mergeTime));
			}
		}
		ConfigBaseService manager = AutoSyncServerConfigService.getInstance();
		// With null JSON the service keeps its current configuration and only rechecks and starts
		// tasks.
		if(dataJson != null)
		    manager.resolveJson(dataJson);
		return manager.checkAndstart();
	}

	private boolean checkAndRestartTask(){
		return checkAndRestartTask(null);
	}

	private boolean startDowload() {

		boolean result = false;
		// The lock is released in finally, so a thrown fetch cannot leave it held. Any exception
		// is printed and yields false.
		if (lock.tryLock()) {
			try {
				result = fetchServerConfig();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				lock.unlock();
			}
		}else {
			LogUtil.d(TAG, "获取锁失败，上次触发获取服务器配置线程在30s内都还没有结束");
		}

		return result;
	}


	public boolean fetchServerConfig() throws Exception{
		// Unreachable server returns false without touching the saved request time.
		if(!NetWorkUtil.isServerReachable()){
			return false;
		}
		
		JSONObject data = getConfigJson();
		//获取成功，记录本次请求时间
		if (data != null) {
			SettingTools.saveLong(REQUEST_BEGIN_TIME, System.currentTimeMillis());
			return checkAndRestartTask(data);
		}
		
		return false;
	}

    private JSONObject getConfigJson() throws 
    	STAuthorizationException, 
    	IOException, 
    	ServiceException, 
    	ResourceNotFoundException, 
    	BadHttpCodeException, 
    	UserCancelException, 
    	JSONException, 
    	PackageManager.NameNotFoundException {
        JSONObject postJson = getSystemInfo(context);
        HttpURIMaker maker = Utility.getActivityURIMaker(context, "v2/terminalconfig");
        // Posts the device-info JSON to the "v2/terminalconfig" endpoint. A reply that is not a
        // JSON object makes the constructor below throw JSONException.
        String newjson = BaseNetWorker.doPost(context, maker, postJson.toString());
        
        JSONObject data = new JSONObject(  newjson );
        
        LogUtil.devDebug(TAG, "当前服务器自动备份配置为：" + data.toString());

        return data;
    }

    private JSONObject getSystemInfo(Context context) throws JSONException, PackageManager.NameNotFoundException {
        JSONObject json = new JSONObject();
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        String deviceIdStr = PsDeviceInfo.getDeviceId(context);
        json.put("device_id", deviceIdStr);
        json.put("device_model", Build.MODEL);
        json.put("brand", Build.BOARD);
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("lang", getLanguage(context));
        json.put("android_version", Build.VERSION.SDK_INT);
        json.put("version_release", Build.VERSION.RELEASE);
        json.put("android_sdk", Build.VERSION.SDK);
        json.put("mac", getMacAddr(context));

        //sim状态信息
        JSONObject propertiesJson = new JSONObject();
        // SIM fields are added only for a ready SIM. An exception partway through keeps the fields
        // already put and drops the rest.
        if(tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
        	try {
                propertiesJson.put("phone_line_1", PsDeviceInfo.getLine1Number(context));
                propertiesJson.put("network", tm.getNetworkOperator());
                propertiesJson.put("network_name", tm.getNetworkOperatorName());
                propertiesJson.put("sim_operator", tm.getSimOperator());
                propertiesJson.put("sim_serial_number", PsDeviceInfo.getSimSerialNumber(context));
                propertiesJson.put("sim_subscriber_id", PsDeviceInfo.getSubscriberId(context));
			} catch (Exception e) {
			}
		}

        //lenovo user info
        try{
            String lenovoUserName = LsfWrapper.getUserName(context);
            propertiesJson.put("lenovo_user_name", lenovoUserName);
        }catch(Exception e){

        }
        
        //设备信息
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if(dm != null){
            json.put("dpi", dm.densityDpi);
            // Locale.US keeps the digits ASCII, e.g. a 1080 by 1920 display gives "1080*1920".
            json.put("screen", String.format(java.util.Locale.US, "%d*%d", dm.widthPixels,
                    dm.heightPixels));
        }
        
        //app info
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String packageName = applicationInfo.packageName;
        json.put("package_name", packageName);
        
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(packageName, 0);
        // Sent as a boolean: true when the app carries the system flag.
        json.put("in_system",        ( applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM ) !=0);
        json.put("version_code", pi.versionCode);
        json.put("version_name", pi.versionName);
        try{
            // Reflection reads firstInstallTime. If the lookup or read fails, the current time is
            // sent instead.
            Field field = pi.getClass().getField("firstInstallTime");
            if(field != null){
                long firstInstallTime = field.getLong(pi);
                json.put("install_time", firstInstallTime);
            }

        }catch (Exception e) {
            json.put("install_time", System.currentTimeMillis());
        }

        //spread channel id
        ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        Bundle metaData = appInfo.metaData;
        if(metaData != null){
            String channelId = metaData.getString(KEY_STORE_ID);
            if(!TextUtils.isEmpty(channelId)){
                json.put("spread_channel_id",channelId);
            }
            String vertype = metaData.getString("SUS_VERTYPE");
            json.put("channel", vertype);
        }

        // properties is always attached, even if no SIM or user fields were added.
        json.put("properties", propertiesJson);
        return json;
    }



    /**
     * 获取mac地址
     */
    private String getMacAddr(Context context){
        WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        String macString =  wifi.getConnectionInfo().getMacAddress();
        if(TextUtils.isEmpty(macString)){
            return "unknown";
        }else{
            // Uppercases the address and strips colons, dots and spaces, e.g. "0a:1b" becomes
            // "0A1B". A null or empty value is sent as "unknown".
            macString = macString.toUpperCase().replaceAll("[:\\. ]+", "");
            return macString;
        }
    }

    private String getLanguage(Context context){
        String lang = "zh-CN";
        try{
            // Underscores become hyphens, e.g. "en_US" becomes "en-US". Any failure keeps the
            // "zh-CN" default.
            lang = context.getResources().getConfiguration().locale.toString().replace('_', '-');
        }catch (Exception e) {
            e.printStackTrace();
        }

        return lang;
    }
}
