/*
 * Sends a one-time activation report for the app. checkAndRun starts a background run only while
 * the stored flag is false and no run is pending. The run sleeps first if started at boot, then
 * posts a JSON description of the device, SIM and package to the report server. It retries once on
 * a 502 and stores true in settings only on a 200 response. The volatile pending flag is shared
 * between the caller's lock and the worker thread.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

import java.lang.reflect.Field;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable that posts device and app details to the report server; the KEY_ACTIVATION flag in
 * settings records whether activation is done.
 */
public class Activation implements Runnable{
	public static final String ACTION_ACTIVATION = "com.lenovo.leos.cloud.sync.ACTION_ACTIVATION";
	public static final String KEY_ACTIVATION = "_activation_";
    public static final String KEY_STORE_ID = "lenovo:channel";
    /**
     * When true, run sleeps three minutes before it checks the network.
     */
    private boolean boot;
	private static final String REPORT_SID = "rrpt001";
	/**
	 * 15 * 60 * 1000 = 900,000 ms, the wait before the single retry after a 502 response.
	 */
	private static final long MIN_INTERVAL = 15 * 60 * 1000;
	private static final String DEFAULT_SERVER_URL = "https://pim.example/report";

	private static final String TAG = "Activation";
	
	private Context ctx;
	private static Thread thread;
	/**
	 * Set under the class lock in checkAndRun and cleared by the worker thread without the lock;
	 * volatile makes that clear visible to the next checkAndRun.
	 */
	private static volatile boolean pending;
	
	public Activation(Context ctx, boolean boot){
		this.ctx = ctx;
		this.boot = boot;
	}
	
	/**
	 * Makes at most two requests and ends by writing the stored flag and clearing pending in its
	 * finally block, so both happen even if a request throws.
	 */
	protected void doInBackground(Context... paramArrayOfContext) {
		Context ctx = paramArrayOfContext[0];
		
		Integer rs = 0;
		try {
			rs = runActivate(ctx);
			// Only a 502 gets a retry. For example, 502 and then 200 stores true, while 502 and
			// then 502 stores false; codes such as -1 or 500 are not retried.
			if(rs == 502){
				try{
					Thread.sleep(MIN_INTERVAL);	// 等待 15 分钟后重试
				}catch(InterruptedException e){
					// IGNORE
				}
				rs = runActivate(ctx);
			}
		
		} finally {
			// Any result other than 200 stores false, so a later checkAndRun starts the whole
			// report again.
			setActivate(ctx, rs == 200);
			pending = false;
		}
	}

	/**
	 * Runs on the worker thread started by checkAndRun. On both the online and offline paths it
	 * clears pending and decreases the background-task count that checkAndRun increased.
	 */
	@Override
	public void run() {
		LogUtil.d(TAG, "Do activate...");
		
		// 开机启动时先休眠 3 分钟
		if(boot){
			try{
				Thread.sleep(3 * 60 * 1000);
			}catch(InterruptedException e){
				// IGNORE
			}
		}
		
		if(isConnected(ctx)){
			doInBackground(ctx);
		}else{
			setActivate(ctx, false);//网络连接失败
		}
		pending = false;
		ApplicationUtil.decreaseBackgroundTask(ctx);
	}
	
	/**
	 * Marks a run as pending in memory before starting so repeated calls return false while it is
	 * pending; the run itself writes the final result.
	 */
	public static synchronized boolean checkAndRun(Context ctx, boolean boot){
		// The decision rests only on the persisted flag and the in-memory pending flag; a run that
		// ends with a non-200 code leaves both open for another attempt.
		boolean activated = isActivated(ctx);
		if(!activated && !pending){
			pending = true;
			
			// Returns true only when a new worker is actually started; every other path returns
			// false.
			if(thread == null || thread.getState() == Thread.State.TERMINATED){
				ApplicationUtil.increaseBackgroundTask();
				new LeRunnable(new Activation(ctx, boot), "ActivationThread").start(2);
				return true;
			}
		}
		return false;
	}
	
	private static boolean isActivated(Context ctx) {
		return SettingTools.readBoolean(KEY_ACTIVATION, false);
	}

	protected static void setActivate(Context ctx, boolean b) {
		SettingTools.saveBoolean(KEY_ACTIVATION, b);
	}

	/**
	 * The result is the HTTP status, -1 if the network is down just before sending, or 500 for any
	 * exception. That includes failures while building the request body, and a 500 is not retried
	 * by doInBackground.
	 */
	protected Integer runActivate(Context ctx) {
		Integer code = 0;
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost post = null;
		try{
			try {
				String serverUrl = getServerUrl(ctx);
				String url = serverUrl + "/activate.action";
				post = new HttpPost(url);

				JSONObject body = getSystemInfo(ctx);
				
				String requestData = body.toString();
				LogUtil.d(TAG, "Request host: " + post.getURI());
				LogUtil.d(TAG, "Request data: " + body);
				
				StringEntity entity = new StringEntity(requestData, "UTF-8");
				post.setEntity(entity);
				// Connectivity is checked again here because run may have slept three minutes, or
				// doInBackground fifteen, since the last check.
				if(isConnected(ctx)){
					LogUtil.d("HttpUtil", "request:" + post.getURI());
										
					HttpResponse execute = httpclient.execute(post);
					StatusLine sl = execute.getStatusLine();
					code = sl.getStatusCode();
				}else{
					code = -1;
				}
			} catch (Exception e) {
				LogUtil.w(TAG, e);				
				code = 500;
			}
		}finally{
			//注意：对于异常状态的连接，必须调用下面代码，以确保连接正常释放
			if (post != null){
				// The finally block aborts the request and shuts down the connection manager on
				// every path, so each call uses a fresh client that is fully released.
				post.abort();
			}
			httpclient.getConnectionManager().shutdown();
		}
		
		
		return code;
	}

	/**
	 * Builds a flat JSON object of device, display and package fields, plus a nested "properties"
	 * object holding SIM details and the account name. A missing package name or a JSON error
	 * propagates to runActivate, which turns it into code 500.
	 */
	private JSONObject getSystemInfo(Context ctx) throws JSONException, PackageManager.NameNotFoundException {
		JSONObject body = new JSONObject();
		{
			// TM
			TelephonyManager tm = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			body.put("device_id", tm.getDeviceId());
			
			// build info
			body.put("device_model", android.os.Build.MODEL);
			body.put("brand", android.os.Build.BOARD);
			body.put("manufacturer", android.os.Build.MANUFACTURER);
			body.put("lang", getLanguage(ctx));
			body.put("android_version", Build.VERSION.SDK_INT);
			body.put("version_release", Build.VERSION.RELEASE);
			body.put("android_sdk", Build.VERSION.SDK);
			body.put("mac", getMacAddr(ctx));

			
			JSONObject property = new JSONObject();

			// SIM 信息
			if (tm.getSimState() == 5) {
				try{
					property.put("phone_line_1", tm.getLine1Number());
					property.put("network", tm.getNetworkOperator());
					property.put("network_name", tm.getNetworkOperatorName());
					property.put("sim_operator", tm.getSimOperator());
					property.put("sim_serial_number", tm.getSimSerialNumber());
					property.put("sim_subscriber_id", tm.getSubscriberId());
				}catch(Exception e){
					//Do nothing.
				}
			}
			
			String username = null;
			try{
				username = LsfWrapper.getUserName(ctx);
			}catch(Exception e){}finally{
				// The value is added in finally, so it is attempted even when the lookup throws.
				// With org.json, putting null removes the key, so the name is absent in that case.
				property.put("lenovo_user_name", username);
			}
			
			// screen
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			if(dm != null){
				body.put("dpi", dm.densityDpi);
				body.put("screen", String.format(Locale.US, "%d*%d", dm.widthPixels, dm.heightPixels));
			}
			
			// app info
			{
				ApplicationInfo ai = ctx.getApplicationInfo();
				body.put("package_name", ai.packageName);
				
				PackageManager packageManager = ctx.getPackageManager();
				PackageInfo pi = packageManager.getPackageInfo(ai.packageName, 0);
				{
					boolean system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
					body.put("in_system", system);
				}
				body.put("version_code", pi.versionCode);
				body.put("version_name", pi.versionName);
				try{
					// Reads firstInstallTime through reflection; on any exception, install_time
					// falls back to the current time.
					Field field = pi.getClass().getField("firstInstallTime");
					if(field != null){
						long ts = field.getLong(pi);
						body.put("install_time", ts);
					}
				}catch(Exception e){
					body.put("install_time", System.currentTimeMillis());
				}
				
			 	Bundle metaData = packageManager.getApplicationInfo( 
		        		ai.packageName, PackageManager.GET_META_DATA).metaData;
		        if(metaData != null){
					// spread_channel_id is sent only when non-empty, whereas channel is added
					// whenever the manifest metadata bundle exists.
					String spreadChannelId = metaData.getString(KEY_STORE_ID);
					if(!TextUtils.isEmpty(spreadChannelId)){
						body.put("spread_channel_id", spreadChannelId);
					}
					
					String verType = metaData.getString("SUS_VERTYPE");
					body.put("channel", verType);
		        }
			}
			
			body.put("properties", property);
		}
		return body;
	}
	
	/**
	 * Turns the locale into a tag with hyphens; for example, en_US becomes "en-US". It returns
	 * "zh-CN" if reading the configuration throws.
	 */
	private String getLanguage(Context ctx){
		String lang = null;
		
		try {
			Configuration config = ctx.getResources().getConfiguration();		
			Locale sysLocale = config.locale; 
		    lang = sysLocale.toString();  
		    lang = lang.replace('_', '-');
		} catch (Exception e) {  
			e.printStackTrace();  
			lang = "zh-CN";
		}
		
		return lang;
	}

	/**
	 * Uppercases the address and strips colons, dots and spaces; for example, "aa:bb:cc:dd:ee:ff"
	 * becomes "AABBCCDDEEFF". An empty address gives "unknown".
	 */
	private String getMacAddr(Context ctx){
    	WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
    	String mac = wifiManager.getConnectionInfo().getMacAddress();        
        if (TextUtils.isEmpty(mac)) {        
            return "unknown";
        }else{
        	mac = mac.toUpperCase();
        	mac = mac.replaceAll("[:\\. ]+", "");
        }
    	        
        return mac;
	}


	/**
	 * Returns true as soon as any network reports CONNECTED, and false when there is no
	 * ConnectivityManager or network list.
	 */
	public static boolean isConnected(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null) {
			return false;
		} else {

			NetworkInfo[] infos = cm.getAllNetworkInfo();

			if (infos != null) {

				for (int i = 0; i < infos.length; i++) {
					if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}

			}

		}

		return false;

	}

	/**
	 * The context is ignored, so the constant URL is returned every time.
	 */
	private static String getServerUrl(Context ctx) {
		return DEFAULT_SERVER_URL;
	}
	
}
