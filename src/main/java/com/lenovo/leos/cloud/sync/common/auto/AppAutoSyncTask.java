/*
 * Runs the automatic app backup as a lazily created singleton. execute refuses to start while a
 * previous run is marked busy. Otherwise it checks the auto-sync switch, the 24-hour interval
 * (unless forced), local connectivity and then server reachability on a background thread. If all
 * pass, it hands a backup request to AmsAgent, whose callback clears the busy flag and records the
 * time of a successful backup.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsAgent;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsInteraction;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterBackUpData;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

public class AppAutoSyncTask {
	private static final String TAG = "AppAutoSyncTask";
	
	private Context context;
	/**
	 * Volatile so that the double-checked creation in getIntance publishes a fully built object.
	 */
	private static volatile AppAutoSyncTask instance;
	
	// 距离上次应用备份超过一天(24*60*60*1000ms)才进行自动备份
	private final static int BackupTime = 24*60*60*1000;
	
	/**
	 * The context from the first call is kept for the life of the singleton; contexts passed later
	 * are ignored.
	 */
	public static AppAutoSyncTask getIntance(Context context){
		if(instance == null){
			synchronized(AppAutoSyncTask.class){
				if(instance == null){
					instance = new AppAutoSyncTask(context);
				}
			}
		}
		return instance;
	}
	
	private AppAutoSyncTask(Context context){
		this.context = context;
	}
	
	/**
	 * Read under the execute lock but written from the worker thread and the backup callback,
	 * hence volatile.
	 */
	private volatile boolean bRunningTask;
	
	/**
	 * Returns right away; the checks and the backup request run on the LeRunnable thread.
	 */
	public synchronized void execute(boolean bForce) {
		LogUtil.d(TAG, "===>开始检查是否能自动备份应用");
		if(bRunningTask){
			LogUtil.d(TAG, "===>上次应用备份任务还没有结束，退出自动备份应用");
			return;
		}
		// Set under the lock here; the worker clears it when the checks fail or an exception
		// is thrown, and the backup callback clears it when the backup finishes.
		bRunningTask = true;
		Runnable work = new Runnable(){
			public void run(){
				try{
					if(checkSyncCondition(bForce)) {
						doSync();
						LogUtil.d(TAG, "===>开始自动备份应用");
					} else {
						bRunningTask = false;
					}
				}catch(Exception e){
					LogUtil.e(TAG, "自动备份应用出错", e);
					bRunningTask = false;
				}
			}
		};
		new LeRunnable(work,"AppAutoSyncTask").start(2);
	}
	
	/**
	 * Checks are made in order, and the first failure returns false: the switch (default on), the
	 * interval (skipped when bForce), any connected network, then a server reachability probe.
	 */
	public boolean checkSyncCondition(boolean bForce) {
		boolean isAutoSyncOpened = SyncSwitcherManager.readBoolean("APP_IS_AUTO_SYNC",
				true);
		if (!isAutoSyncOpened) {
			LogUtil.d(TAG, ":乐同步设置-自动同步开关-关闭， 检查失败退出");
			return false;
		}
		
		if(!bForce){
			//根据时间条件判断是否能备份应用
			if(!checkInternal())
				return false;
		}
		
		if (!isNetworkAvalible(context)) {
			LogUtil.d(TAG, "---网络连接不符合服务器配置，退出自动同步---");
			return false;
		}
		
		if (!checkNetwork()) {
			LogUtil.d(TAG, "---网络连接失败，退出自动同步---");
			return false;
		}
		
		return true;
	}
	
	/**
	 * The callback is the only place that ends a started backup. It clears bRunningTask whatever
	 * the outcome.
	 */
	private void doSync() {
		AmsAgent.dealWith(new InterBackUpData.Request(context), new AmsAgent.ResponseEvent(){

			@Override
			public void closeDeal(AmsInteraction.AmsResponse response) {
				bRunningTask = false;
				if(response != null){
					if(response.envelop.succ){
						LogUtil.d(TAG, "app auto back up success");
						
						// Saved only on success, so after a failed or null response the interval
						// check still passes on the next attempt.
						SettingTools.saveLong(
								"LAST_APP_AUTO_BACKUP_TIME",
								System.currentTimeMillis());
					}else{
						LogUtil.d(TAG, "app auto back up failed");
					}
				}else{
					LogUtil.d(TAG, "app auto back up failed with response is null");
				}
			}
		});
	}
	
	/**
	 * The check is strict: 23 hours gives 82,800,000 ms, which is not above 86,400,000, so it
	 * returns false. With no stored time the default 0 makes the difference the current epoch
	 * time, which passes.
	 */
	private boolean checkInternal(){
		long dvalue2lastBack = System.currentTimeMillis()
			- SettingTools.readLong("LAST_APP_AUTO_BACKUP_TIME",0L);
		LogUtil.d(TAG, "距离上次同步"+dvalue2lastBack);
		if(dvalue2lastBack>BackupTime){
			return true;
		}
		return false;
	}

	/**
	 * Same rule as Activation.isConnected: true if any network is in state CONNECTED.
	 */
	public static boolean isNetworkAvalible(Context context) {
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
	 * An exception from the reachability probe counts as unreachable.
	 */
	private boolean checkNetwork() {
		boolean isServerReachable = Boolean.FALSE;
		try {
			isServerReachable = NetWorkUtil.isServerReachable();
		} catch (Exception e) {
			LogUtil.e(TAG, "获取网络状态时出错，退出自动同步", e);
		}
		return isServerReachable;
	}
	
}
