/*
 * Debounces contact change notifications into two kinds of recount. onChange stamps the time, sets
 * both flags, resets the cached latest local change and refreshes the ListenerTask. onListening
 * recounts local contacts after a 1500 ms quiet period, or at once while contact task 11 runs, and
 * recomputes bubble numbers after 5000 ms. Each flag is cleared only when its work has fully run,
 * so later callbacks repeat it.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactRuntimeCacheHolder;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;

public final class ContactObserver extends ContentObserver implements ListenerTask.ListenerTaskAction{
	
	private static ContactObserver instance = null;
	final Context mContext;

	private volatile boolean needLoadLocalNumber = false;
	
	private volatile boolean needLoadPrepareAndCombine = false;
	
	private volatile long timeOnChange = System.currentTimeMillis();
	
	private ListenerTask contactChangeListener;
	
	private ContactObserver(Handler handler, Context context) {
		super(handler);
		this.mContext = context;
		
		// Resets both persisted flags each time the singleton is built, so a stale
		// CONTACT_MODIFY_TASK_RUNNING value left from an earlier run does not block the recount.
		SettingTools.saveBoolean("CONTACT_MODIFY_TASK_RUNNING", false);
		SettingTools.saveBoolean("CONTACT_PROMPT_BUBBLE_ENABLE", true);
		
		this.contactChangeListener = new ListenerTask("ContactObserver", this);
	}

	@Override
	public void onListening() {
		long nt = System.currentTimeMillis();
		try {
			StatisticsInfoDataSource dataSource = StatisticsInfoDataSource.getInstance(mContext);
			
			// While task 11 runs, the quiet period is bypassed. The count is refreshed on every
			// callback, but the flag stays set.
			boolean contactTaskRunning = TaskHoldersManager.isTaskRunning(11);
			
			if(this.needLoadLocalNumber){
				// 距离上次修改通讯录时间大于 1500 毫秒，执行重新统计
				if(contactTaskRunning || (nt - this.timeOnChange > 1500L)){
					// The flag is cleared and the version-based change query runs only when
					// neither task 11 nor the stored modify flag is running; until then each
					// callback repeats the count.
					boolean done = !contactTaskRunning && !SettingTools.readBoolean("CONTACT_MODIFY_TASK_RUNNING", false);
					if(done){
						this.needLoadLocalNumber = false;
					}
					if(LeSyncAppInitWork.getInstance(mContext).isUiRuning()){
						dataSource.loadLocalContactNumber();
		            }
					
					if(done){
						dataSource.queryLocalChangeByVersion();//2次版本号数据统计变更
					}
					
					// The runtime cache is cleared only when task 11 is not running, even if the
					// stored modify flag is still set.
					if(!contactTaskRunning){
						ContactRuntimeCacheHolder.getInstance().clearCache();
					}
				}
			}
	
			// Unlike the count above, this flag is cleared only when the bubble load actually
			// runs. If the UI is not running or a task is busy, the load is retried on later
			// callbacks once 5000 ms have passed.
			if(this.needLoadPrepareAndCombine){
				// 距离上次修改通讯录时间大于 5000 毫秒，执行重新统计
				if((nt - this.timeOnChange > 5000L)){
					if(LeSyncAppInitWork.getInstance(mContext).isUiRuning() && !contactTaskRunning && !SettingTools.readBoolean("CONTACT_MODIFY_TASK_RUNNING", false)){
		            	this.needLoadPrepareAndCombine = false;
						dataSource.doLoadContactBubbleNumber();
		            }
					
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	/**
	 * The first handler and context are kept; arguments passed later are ignored.
	 */
	public static ContactObserver getInstance(Handler handler, Context context) {
		if (instance == null) {
			instance = new ContactObserver(handler, context);
		}
		return instance;
	}
	
	/**
	 * Sets both flags and restarts both quiet periods. It also drops the cached latest local
	 * change before the listener refresh, so the next query reads fresh data.
	 */
	@Override
	public void onChange(boolean selfChange) {
		this.timeOnChange = System.currentTimeMillis();
		this.needLoadLocalNumber = true;
		this.needLoadPrepareAndCombine = true;
		
		// 重置最近变更缓存
		ContactMetadataManagerImpl.getInstance().resetLastestLocalChange();
		
		this.contactChangeListener.refresh();
		super.onChange(selfChange);
	}

}
