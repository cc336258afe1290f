/*
 * Debounces call-log change notifications. onChange records the time, raises a flag and refreshes
 * the ListenerTask. That task's callback, onListening, recounts local call-log entries once more
 * than 1500 ms have passed since the latest change, and only while the UI is running.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;

public final class CalllogObserver extends ContentObserver implements ListenerTask.ListenerTaskAction {

	private static CalllogObserver instance = null;
	final Context mContext;

	/**
	 * Set by onChange and cleared by onListening; both are volatile because they are written by
	 * the observer's handler and read by the listener.
	 */
	private volatile boolean needLoadLocalNumber = false;
	
	private volatile long timeOnChange = System.currentTimeMillis();
	
	private ListenerTask contactChangeListener;
	
	private CalllogObserver(Handler handler, Context context) {
		super(handler);
		this.mContext = context;
		this.contactChangeListener = new ListenerTask("CalllogObserver", this);
	}
	
	/**
	 * Example: with changes at t and t+1000, a callback at t+2000 does nothing, since only 1000 ms
	 * have passed, and one at t+2600 recounts.
	 */
	public void onListening(){
		long nt = System.currentTimeMillis();
		try{
			if(this.needLoadLocalNumber){
				// 距离上次修改通话记录时间大于 1500 毫秒，执行重新统计
				if(nt - this.timeOnChange > 1500L){
					// Cleared even when the UI is not running, so the recount waits for the next
					// change; cleared before the recount, so a change during it is kept.
					this.needLoadLocalNumber = false;
					if(LeSyncAppInitWork.getInstance(mContext).isUiRuning()){
						StatisticsInfoDataSource.getInstance(mContext).loadLocalCalllogNumber();
		            }
				}
			}
		}catch(Exception e){
			LogUtil.e(e);
		}
	}
	
	/**
	 * The first handler and context are kept; arguments passed later are ignored.
	 */
	public static CalllogObserver getInstance(Handler handler, Context context) {
		if (instance == null) {
			instance = new CalllogObserver(handler, context);
		}
		return instance;
	}
	
	/**
	 * Each change restarts the 1500 ms quiet period by overwriting timeOnChange.
	 */
	public void onChange(boolean selfChange) {
		this.timeOnChange = System.currentTimeMillis();
		this.needLoadLocalNumber = true;
		this.contactChangeListener.refresh();
		super.onChange(selfChange);
	}
}
