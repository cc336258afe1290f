/*
 * Decides whether the calendar should auto-sync and, if so, starts a calendar sync through the
 * cloud sync API on a background thread. execute uses a shared flag to keep runs from overlapping,
 * refreshes the server config, then runs checkSyncCondition, whose gates read values kept in
 * SettingTools. VirtualProgress wraps the caller's listener. Its onStart and onFinish write the
 * timestamps and checksums those gates compare against, and its onFinish clears the running flag.
 * The flag must be cleared on every path, or every later execute returns at once.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.auto;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.NetworkStrategyEnum;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.utils.CalendarUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.auto.configure.AutoSyncConfigDownloader;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskResultCodeUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

public class CalendarAutoSyncTask{
	private static final String TAG = "CalendarAutoSyncTask";
	
	/**
	 * Time of the last finished sync attempt, written in onFinish whatever the result and read by
	 * checkServerConfigInternal.
	 */
	private static final String SDK_CALENDAR_LAST_AUTO_SYNC_TIME_KEY = "SDK_CALENDAR_LAST_SYNC_TIME";
	
	private static final String SDK_CALENDAR_LAST_LOCAL_CHECKSUM_KEY = "SDK_CALENDAR_LAST_LOCAL_CHECKSUM";
	/**
	 * Time the last sync started, written in onStart and read by checkInternal against
	 * SYNC_INTERNAL.
	 */
	private static final String SDK_CALENDAR_LAST_CHECK_TIEM_KEY = "SDK_CALENDAR_LAST_CHECK_TIEM_KEY";
	
	private static final String SDK_LEREMINDER_LAST_LOCAL_CHECKSUM_KEY = "SDK_LEREMINDER_LAST_LOCAL_CHECKSUM";
	private static final String SDK_BIRTHDAY_LAST_LOCAL_CHECKSUM_KEY = "SDK_BIRTHDAY_LAST_LOCAL_CHECKSUM";
	
	/**
	 * Passed to CalendarUtil.getLocalEventCrc when building the local event checksum.
	 */
	private static final int PART_EVENT_NUMBER = 50;;
	
	private static final int SYNC_INTERNAL = 60; //分钟
	
	private static CalendarAutoSyncTask instance = new CalendarAutoSyncTask();
	/**
	 * Set only inside synchronized execute, but cleared from the worker thread or from
	 * VirtualProgress.onFinish, hence volatile.
	 */
	private volatile boolean bRunningTask;
	
	public static CalendarAutoSyncTask getIntance(){
		return instance;
	}
	
	/**
	 * Returns at once, because the condition checks and the sync start run on a new thread. A
	 * second call while a run is in flight is dropped.
	 */
	public synchronized void execute(){
		LogUtil.d(TAG, "===>开始检查是否能自动同步日历");
		if(bRunningTask){
			LogUtil.d(TAG, "===>上次同步任务还没有结束，退出自动同步");
			return;
		}
		bRunningTask = true;
		new Thread(){
			@Override
			public void run() {
				try{
					AutoSyncConfigDownloader.getInstance().start();
					if(checkSyncCondition()){
						// The flag stays set here, and VirtualProgress.onFinish clears it when the
						// sync finishes. If doSync throws, the catch below clears it instead.
						doSync(null,null);
						LogUtil.d(TAG, "===>开始自动同步");
					}else{
						bRunningTask = false;
					}
				}catch(Exception e){
					LogUtil.w(TAG, "自动同步日历出错", e);
					bRunningTask = false;
				}
			}
		}.start();
	}
	
	public void doSync(ProgressListener listener,ProblemResolver resolver) throws UnSupportedTaskTypeException, DuplicateTaskException{
		LCPSyncAPI api  = LCPSyncAPICloudImpl.getInstance();
		TaskID.SyncTaskID taskId = TaskID.SyncTaskID.CALENDAR;
		api.setProgressListenter(taskId, new VirtualProgress(listener));
		api.setProblemResolver(taskId, resolver);
		api.sync(taskId);
	}
	
	/**
	 * Gates run in order and stop at the first failure: server switch (default on), server
	 * interval, local change, network strategy, then reachability. Network probing therefore
	 * happens only when a sync is otherwise due.
	 */
	public boolean checkSyncCondition(){
		//先去获取开关状态
		boolean autoSyncSwitch = 
				SettingTools.readBoolean("CALENDAR_IS_AUTO_SYNC_SERVER_CONFIG", true);
		if(!autoSyncSwitch){
			LogUtil.d(TAG, "服务器配置-自动同步日历开关-关闭， 退出自动同步");
			return false;
		}
		
		if(!checkServerConfigInternal()){
			LogUtil.d(TAG, "---上次成功同步后没有超过服务端配置的时间间隔, 退出自动同步");
			return false;
		}
		
		// A sync proceeds if any of these holds: more than 60 minutes since the last start, a
		// changed event checksum, or changed reminder or birthday checksums. Short-circuiting
		// skips computing checksums once an earlier check is true.
		if(!checkInternal() && !checkCalendarLocalChanged() && !checkCalendarSupportLocalChanged()){
			LogUtil.d(TAG, "---上次成功同步后本地没有修改，退出自动同步---");
			return false;
		}
		
		if(!checkNetworkStrategy()){
			LogUtil.d(TAG, "---网络连接不符合服务器配置，退出自动同步---");
			return false;
		}
		
		if(!checkNetwork()){
			LogUtil.d(TAG, "---网络连接失败，退出自动同步---");
			return false;
		}
		
		return true;
	}

	/**
	 * Any exception from the reachability check counts as not connected.
	 */
	private boolean checkNetwork() {
		boolean connected = false;
		try{
			connected = NetWorkUtil.isServerReachable();
		}catch(Exception e){
			LogUtil.e(TAG, "获取网络状态时出错，退出自动同步", e);
		}
		return connected;
	}
	
	/**
	 * 判断当前同步时间是否大于配置时间间隔
	 * @return true 需要同步, false不需要同步
	 */
	private boolean checkServerConfigInternal(){
		int serverIntervalInMinute = SettingTools.readInt("CALENDAR_AUTO_SYNC_INTERNAL_SERVER_CONFIG", 0);//返回的单位是分钟
		LogUtil.d(TAG, "当前服务器配置的时间间隔是:" + serverIntervalInMinute + "分钟");
		long lastAutoSyncTime = SettingTools.readLong(SDK_CALENDAR_LAST_AUTO_SYNC_TIME_KEY, 0);
		long currentTime = System.currentTimeMillis();
		// With no saved time, the default 0 makes the gap huge, so the first run passes. Example:
		// with a server interval of 120 and the last finish 90 minutes ago, 90 > 120 is false, so
		// there is no sync.
		int intervalInMinute = (int)( (currentTime - lastAutoSyncTime)/1000/60 );
		LogUtil.d(TAG, "距离上次成功同步" + intervalInMinute + "分钟");
		return intervalInMinute > serverIntervalInMinute;
	}
	
	
	/**
	 * 判断本地同步时间是否超过60分钟
	 * @return true 需要同步, false不需要同步
	 */
	private boolean checkInternal(){
		long lastCheckTime = SettingTools.readLong(SDK_CALENDAR_LAST_CHECK_TIEM_KEY, 0);
		long currentTime = System.currentTimeMillis();
		int intervalInMinute = (int)( (currentTime - lastCheckTime)/1000/60 );
		LogUtil.d(TAG, "距离上次同步" + intervalInMinute + "分钟");
		// The comparison is strictly greater, so exactly 60 minutes still returns false.
		return intervalInMinute > SYNC_INTERNAL;
	}
	
	/**
	 * 检测本地日历是否修改过
	 * @return true 修改过，false 没有修改过
	 */
	private boolean checkCalendarLocalChanged(){
		String strChecksum = getEventLocalChecksum();
		String strLastChecksum = SettingTools.readString(SDK_CALENDAR_LAST_LOCAL_CHECKSUM_KEY, "");
		LogUtil.d(TAG, "本地日程checksum="+strChecksum +", 上次同步成功后本地日程checksum=" 
				+ strLastChecksum );
		// A checksum that was never saved reads as "", so any non-empty current checksum counts as
		// a change. If computing fails, "" is compared, which matches only a stored "".
		return !strChecksum.equals(strLastChecksum);
	}
	
	/**
	 * 获取本地日程的checksum值
	 */
	private String getEventLocalChecksum(){
		// Falls back to "" on any failure, so callers can compare without a null check.
		String strChecksum = "";
		try{
			strChecksum = CalendarUtil.getLocalEventCrc(PART_EVENT_NUMBER);
		}catch(Exception e){
			LogUtil.e(TAG, "计算本地日程checksum出错", e);
		}
		return strChecksum;
	}
	
	/**
	 * 获取本地提醒的checksum值
	 */
	private String getReminderLocalChecksum(){
		String strChecksum = "";
		try{
			strChecksum = CalendarSupportUtils.getLocalReminderCrc();
		}catch(Exception e){
			LogUtil.e(TAG, "计算本地提醒checksum出错", e);
		}
		return strChecksum;
	}
	
	/**
	 * 获取本地生日的checksum值
	 */
	private String getBirthdayLocalChecksum(){
		String strChecksum = "";
		try{
			strChecksum = CalendarSupportUtils.getLocalBirthDayCrc();
		}catch(Exception e){
			LogUtil.e(TAG, "计算本地生日checksum出错", e);
		}
		return strChecksum;
	}
	
	/**
	 * 检测本地提醒、生日是否修改过
	 * @return true 修改过，false 没有修改过
	 */
	private boolean checkCalendarSupportLocalChanged(){
		String strReminderChecksum = getReminderLocalChecksum();
		String strLastReminderChecksum = SettingTools.readString(SDK_LEREMINDER_LAST_LOCAL_CHECKSUM_KEY, "");
		LogUtil.d(TAG, "本地提醒checksum="+strReminderChecksum +", 上次同步成功后本地提醒checksum=" 
				+ strLastReminderChecksum );
		// The birthday checksum is computed only when the reminder checksum matches.
		if(!strReminderChecksum.equals(strLastReminderChecksum)) return true;
		
		String strBirthdayChecksum = getBirthdayLocalChecksum();
		String strLastBirthdayChecksum = SettingTools.readString(SDK_BIRTHDAY_LAST_LOCAL_CHECKSUM_KEY, "");
		LogUtil.d(TAG, "本地生日checksum="+strBirthdayChecksum +", 上次同步成功后本地生日checksum=" 
				+ strLastBirthdayChecksum );
		if(!strBirthdayChecksum.equals(strLastBirthdayChecksum)) return true;
		return false;
	}
	
	/**
	 * 检测当前网络连接是否符合服务器配置的网络策略
	 * @return true 符合条件，false不符合
	 */
	private boolean checkNetworkStrategy(){
		// An unset config passes code 0 to NetworkStrategyEnum.getEnum. The result may be null and
		// is passed on as is.
		NetworkStrategyEnum nse = NetworkStrategyEnum.getEnum(SettingTools.readInt("CALENDAR_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", 0));
		LogUtil.d(TAG, "当前服务器配置的网络策略是:" + (nse!=null?nse.toString():""));
		if(!Networks.isConnectionByNetworkStrategy(ContextUtil.getContext(), nse)) return false;
		return true;
	}
	
	/**
	 * Adapter handed to the sync API. Progress callbacks are not forwarded; only onFinish reaches
	 * the caller's listener.
	 */
	class VirtualProgress implements ProgressListener{
		private ProgressListener bizListener;
		private long startTime;
		
		public VirtualProgress(ProgressListener bizListener){
			this.bizListener = bizListener;
		}

		@Override
		public void onStart(Bundle extras) {
			// startTime also feeds the duration log in doFinishTask.
			startTime = System.currentTimeMillis();
			SettingTools.saveLong(SDK_CALENDAR_LAST_CHECK_TIEM_KEY, startTime); //保存检测时间
		}

		@Override
		public void onProgress(long progress, long max, Bundle extras) {
		}

		@Override
		public void onSubProgress(long progress, long max, Bundle extras) {
		}

		@Override
		public void onFinish(Bundle extras) {
			try{
				SettingTools.saveLong(SDK_CALENDAR_LAST_AUTO_SYNC_TIME_KEY, System.currentTimeMillis()); //保存上次同步时间
				doFinishTask(extras);
			}catch(Exception e){
				LogUtil.e(TAG, "未知错误", e);
			}finally{
				// The finally block makes sure the caller is told and the running flag is cleared
				// even when saving state throws, for example on null extras.
				if(bizListener != null) bizListener.onFinish(extras);
				bRunningTask = false;
			}
		}
		
		private void doFinishTask(Bundle extras){
			// Stored checksums are updated only on success, so a failed sync keeps the old
			// checksums and the change check fires again next time.
			int resultCode = extras.getInt("result");
			if(TaskResultCodeUtil.isResultOk(resultCode)){
				LogUtil.d(TAG, "===>自动同步日历成功，保存状态");
				saveCalendarState(extras);
			}else{
				LogUtil.d(TAG, "===>自动同步日历失败，原因:"+resultCode);
			}
			
			LogUtil.d(TAG, "同步日历任务共耗时" + (System.currentTimeMillis()-startTime) + "毫秒");
		}
		
		private void saveCalendarState(Bundle extras){
			//保存本地日历checksum
			String strChecksum = getEventLocalChecksum();
			// The checksum is recomputed at finish time rather than reused from the check, so
			// edits made between check and finish are part of the saved value.
			SettingTools.saveString(SDK_CALENDAR_LAST_LOCAL_CHECKSUM_KEY, strChecksum);
			LogUtil.d(TAG, "当前日程checksum=" + strChecksum +"， 已保存成功");
			
			//提醒与生日
			Object objRemindResult = extras.get("calendarSupportTaskResult");
			// If the bundle carries no reminder result, the stored reminder and birthday checksums
			// are left as they were.
			if(objRemindResult != null){
				try{
					// A non-Integer value makes this cast throw. The catch below logs it and
					// leaves the stored checksums untouched.
					boolean bSuccess = TaskResultCodeUtil.isResultOk((Integer)objRemindResult);
					if(bSuccess){
						strChecksum = getReminderLocalChecksum();
						SettingTools.saveString(SDK_LEREMINDER_LAST_LOCAL_CHECKSUM_KEY, strChecksum);
						LogUtil.d(TAG, "当前提醒checksum=" + strChecksum +"， 已保存成功");
						
						strChecksum = getBirthdayLocalChecksum();
						SettingTools.saveString(SDK_BIRTHDAY_LAST_LOCAL_CHECKSUM_KEY, strChecksum);
						LogUtil.d(TAG, "当前生日checksum=" + strChecksum +"， 已保存成功");
					}else{
						//本次提醒没有成功同步
						SettingTools.saveString(SDK_LEREMINDER_LAST_LOCAL_CHECKSUM_KEY, "");
						// Clearing both stored checksums to "" makes
						// checkCalendarSupportLocalChanged report a change next time, unless the
						// fresh checksum is also "", which forces a retry.
						SettingTools.saveString(SDK_BIRTHDAY_LAST_LOCAL_CHECKSUM_KEY, "");
					}
				}catch(Exception e){
					LogUtil.e(TAG, "服务端返回错误的resultCode", e);
				}
			}
		}
	}
}
