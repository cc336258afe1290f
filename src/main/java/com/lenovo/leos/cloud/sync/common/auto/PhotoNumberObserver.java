/*
 * Debounces photo content changes: onChange stamps the time and raises a flag, and the polling
 * thread started by the constructor wakes every 300 ms and reloads the local photo count once more
 * than 1500 ms have passed without a change.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;

public class PhotoNumberObserver  extends ContentObserver implements Runnable{
    final Context mContext; 

	private static PhotoNumberObserver instance;
	private volatile boolean needLoadLocalNumber = false;
	private volatile long timeOnChange = System.currentTimeMillis();
	private PhotoNumberObserver (Handler handler,Context context){
		super(handler);
		mContext = context;

		Thread t = new Thread(this);
		t.start();
	}
    @Override
    public void run() {
    	while(true){
    		long curr = System.currentTimeMillis();
    		try {
    			if(needLoadLocalNumber&&(curr-timeOnChange)>1500){
    				// The reload does not wait for the UI; clearing the flag before loading means
    				// a change during the load triggers another reload.
    				needLoadLocalNumber = false;
    				StatisticsInfoDataSource.getInstance(mContext).loadLocalPhotoNumber();
    			}
	    		Thread.sleep(300);
	    	} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
	public static PhotoNumberObserver getInstance(Handler handler,Context context){
		if(instance==null){
			instance = new PhotoNumberObserver(handler,context);
			return instance;
		}else{
			return instance;
		}
	}
	@Override
	public void onChange(boolean selfChange) {
        timeOnChange = System.currentTimeMillis();
        needLoadLocalNumber = true;
		super.onChange(selfChange);
	}
}
