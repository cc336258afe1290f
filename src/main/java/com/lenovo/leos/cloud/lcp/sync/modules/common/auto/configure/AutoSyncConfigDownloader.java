/*
 * Fetches a server auto-sync configuration at most once every 12 hours and hands it to
 * AutoSyncServerConfigService, which applies it and decides whether to start syncing. start()
 * compares now with the stored REQUEST_BEGIN_TIME. If that time is stale, startDowload takes a
 * non-blocking lock, checks reachability, posts a JSON description of the device, SIM, display and
 * package, and passes the parsed reply to the service. Otherwise the service re-runs its check on
 * its existing configuration. One shared instance is handed out by getInstance.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.auto.configure;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.auto.configure.service.AutoSyncServerConfigService;
import com.lenovo.leos.cloud.lcp.sync.modules.common.auto.configure.service.ConfigBaseService;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoSyncConfigDownloader{
    public static final String KEY_STORE_ID = "lenovo:channel";
    public static final String REQUEST_BEGIN_TIME = "request_begin_time";
    /**
     * 24 * 60 * 60 * 1000 / 2 = 43,200,000 ms, which is 12 hours; start() uses it as the minimum
     * gap between fetches.
     */
    public static final long mainPhotoIntervalTime = 24 * 60 * 60 * 1000 / 2;
    private static final String TAG = "CalendarAutoSyncTask";
    /**
     * Read once when the single instance is built, so every later request uses this same context.
     */
    private Context mContext = ContextUtil.getContext();
    private static AutoSyncConfigDownloader instance = null;
    private HttpRequestMachine httpMachine = new HttpRequestMachine();
    /**
     * Used only with tryLock, so a second concurrent fetch gives up at once instead of waiting.
     */
    private ReentrantLock lock = new ReentrantLock();
    
    /**
     * Synchronized so that concurrent first calls still create just one instance.
     */
    public static synchronized AutoSyncConfigDownloader getInstance(){
    	if(instance == null){
    		instance = new AutoSyncConfigDownloader();
    	}
    	
    	return instance;
    }

    private AutoSyncConfigDownloader() {  
    }
    
    /**
     * With nothing stored, readLong yields 0 and the difference exceeds the threshold, so a fetch
     * happens. If the last stored fetch was 3 hours ago, only the service check runs, with no new
     * JSON.
     */
    public boolean start(){
    	long now = System.currentTimeMillis();
    	long threshold = mainPhotoIntervalTime;
    	if((now - SettingTools.readLong(REQUEST_BEGIN_TIME, 0)
                ) >= threshold){
    		LogUtil.d(TAG, "第一次进入或超过12小时，重新获取服务器自动备份配置");
    		return startDowload();
    	}else{
    		return checkAndRestartTask();
    	}
    }
    
    /**
     * A non-null JSON is resolved into the service before its check runs. Either way, the return
     * value is whatever checkAndstart reports.
     */
    private boolean checkAndRestartTask(JSONObject jsonObject){
    	boolean run = false;    		
    	ConfigBaseService configService = AutoSyncServerConfigService.getInstance();
        if (jsonObject != null) {
        	configService.resolveJson(jsonObject);
        }
        run = configService.checkAndstart();
		return run;
    	
    }
    
    private boolean checkAndRestartTask(){
    	return checkAndRestartTask(null);
    }
    

    /**
     * Returns false when another thread holds the lock, when any exception is thrown (it is
     * logged), or when the fetch itself returns false. The finally block releases the lock even on
     * the early return inside the catch.
     */
    private boolean startDowload() {  
    	boolean result = false;
    	if (!lock.tryLock()) {
    		LogUtil.d(TAG, "获取锁失败，上次触发获取服务器配置线程在30s内都还没有结束");
    		return result;
    	}
        try {
        	result = fetchServerConfig();
        } catch (Exception e) {
            LogUtil.e(TAG, "获取服务器自动备份配置", e);
            return result;
        }
        finally{
        	lock.unlock();
        }
		return result;
    }
    
    /**
     * The request time is saved only after a reply is parsed. An unreachable server or a thrown
     * exception leaves the old timestamp in place, so the next start() tries again. Exceptions
     * propagate to the caller.
     */
    public boolean fetchServerConfig() throws Exception {
    	JSONObject json;
    	if(NetWorkUtil.isServerReachable()){
    		json = getConfigJson();
    		if(json != null){
    			SettingTools.saveLong(REQUEST_BEGIN_TIME, System.currentTimeMillis());
    			return checkAndRestartTask(json);
    		}
    	}
		return false;
    }
    
    /**
     * The body is the getSystemInfo JSON. The text reply is parsed directly, so a reply that is
     * not a JSON object throws JSONException up to the caller.
     */
    private JSONObject getConfigJson() throws Exception {  
        JSONObject json = getSystemInfo(mContext);  
        BizURIRoller bizURI = new BizURIRoller(LDSUtil.getActivitiesServer(),
                "v2" + "/terminalconfig", LcpConfigHub.init().getLenovoId(), "api.example");
        String response = httpMachine.postForText(bizURI, json.toString());
        JSONObject resultJson = new JSONObject(response);
        LogUtil.devDebug(TAG, "当前服务器自动备份配置为：" + resultJson.toString());
        return resultJson;
    }

    /**
     * Builds top-level device and app fields plus a nested "properties" object. SIM fields are
     * read only when the SIM is ready. Failures reading SIM fields or the user name are swallowed,
     * leaving those keys out, while NameNotFoundException from the package lookups propagates.
     */
    private JSONObject getSystemInfo(Context context) throws JSONException, PackageManager.NameNotFoundException {
        JSONObject info = new JSONObject();
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        String mac = getMacAddr(context);
        
        info.put("device_id", deviceId);
        info.put("device_model", Build.MODEL);
        info.put("brand", Build.BOARD);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("lang", getLanguage(context));
        info.put("android_version", Build.VERSION.SDK_INT);
        info.put("version_release", Build.VERSION.RELEASE);
        info.put("android_sdk", Build.VERSION.SDK);
        info.put("mac", mac);
        
        JSONObject properties = new JSONObject();
        int simState = tm.getSimState();
        if(simState == TelephonyManager.SIM_STATE_READY){
            try {
                properties.put("phone_line_1", tm.getLine1Number());
                properties.put("network", tm.getNetworkOperator());
                properties.put("network_name", tm.getNetworkOperatorName());
                properties.put("sim_operator", tm.getSimOperator());
                properties.put("sim_serial_number", tm.getSimSerialNumber());
                properties.put("sim_subscriber_id", tm.getSubscriberId());
            } catch (Exception e) {
            }
        }
        
        try {
            properties.put("lenovo_user_name", LsfWrapper.getUserName(context));
        } catch (Exception e) {
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if(dm != null){
            info.put("dpi", dm.densityDpi);
            // For example, width 1080 and height 1920 give "1080*1920". Locale.US keeps the digits
            // ASCII.
            info.put("screen", String.format(Locale.US, "%d*%d", dm.widthPixels,dm.heightPixels));
        }

        ApplicationInfo pi = context.getApplicationInfo();
        info.put("package_name", pi.packageName);
        packageInfo = pm.getPackageInfo(pi.packageName, 0);
        // True when the FLAG_SYSTEM bit is set in the application flags.
        info.put("in_system", (pi.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        info.put("version_code", packageInfo.versionCode);
        info.put("version_name", packageInfo.versionName);
        
        try {
            // firstInstallTime is read by reflection. If the lookup or the read throws, the
            // current time is sent in its place.
            Field field = packageInfo.getClass().getField("firstInstallTime");
            if (field != null) {
                Long installTime = (Long) field.getLong(packageInfo);
                info.put("install_time", installTime);
            }
        } catch (Exception e) {
            info.put("install_time", System.currentTimeMillis());
        }

        ApplicationInfo appInfo = pm.getApplicationInfo(pi.packageName,PackageManager.GET_META_DATA);
        Bundle data = appInfo.metaData;
        if (data != null) {
            String channel = data.getString(KEY_STORE_ID);
            // spread_channel_id is added only when non-empty, while "channel" is put
            // unconditionally. In org.json, putting a null value removes the key.
            if (!TextUtils.isEmpty(channel))
                info.put("spread_channel_id", channel);
            info.put("channel", data.getString("SUS_VERTYPE"));
        }
        info.put("properties", properties);
        
        return info;
    }

	/**
	 * Upper-cases the address, then strips runs of colons, dots and spaces, so "a1:b2:c3:d4:e5:f6"
	 * becomes "A1B2C3D4E5F6". Returns UNKOWN_MAC when there is no connection info or the address
	 * is empty.
	 */
	private String getMacAddr(Context context) {  
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);  
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
        if (wifiInfo == null)  
            return UNKOWN_MAC;  
        String macAddr = wifiInfo.getMacAddress();  
        if (TextUtils.isEmpty(macAddr))  
            return UNKOWN_MAC;  
        return macAddr.toUpperCase().replaceAll("[:\\. ]+", "");  
    } 

	private static final String UNKOWN_MAC = "unknown";
	
	/**
	 * Turns the locale's toString into hyphen form, so en_US becomes "en-US". On any exception it
	 * keeps the "zh-CN" default.
	 */
	private String getLanguage(Context context) {  
        Configuration config = null;  
        String language = "zh-CN";  
        try {  
            config = context.getResources().getConfiguration();  
            Locale locale = config.locale;  
            language = locale.toString().replace('_', '-');  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return language;  
    }  
}
