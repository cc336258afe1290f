/*
 * Turns a burst of content changes into one reload of the local SMS count. onChange stamps the
 * time, sets a pending flag and pokes a ListenerTask. The task's onListening callback reloads only
 * once changes have been quiet for more than 1.5 seconds. getInstance keeps a single instance.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;

public final class SmsObserver extends ContentObserver implements ListenerTask.ListenerTaskAction {
    static private SmsObserver instance;
    final Context mContext;
    private volatile boolean needLoadLocalNumber = false;
    private volatile long timeOnChange = System.currentTimeMillis();
    private ListenerTask contactChangeListener;
    private SmsObserver(Handler handler, Context context) {
        super(handler);
        mContext = context;
        contactChangeListener = new ListenerTask("SmsObserver",this);
    }
    
    @Override
    public void onListening() {
        long timeCurrent = System.currentTimeMillis();
        try {
            // reload only after changes have settled for 1.5s
            if (!needLoadLocalNumber || (timeCurrent - timeOnChange) <= 1500) {
                return;
            }
            // The flag is cleared before the UI check, so a change that comes while no UI is
            // running is dropped and not reloaded later.
            needLoadLocalNumber = false;
            if(LeSyncAppInitWork.getInstance(mContext).isUiRuning()){
                StatisticsInfoDataSource.getInstance(mContext).loadLocalSmsNumber();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    
    /**
     * Once the instance exists, the handler and context passed in later calls are ignored.
     */
    public static SmsObserver getInstance(Handler handler, Context context){
        if(instance == null){
            instance = new SmsObserver(handler, context); 
        }
        return instance;
    }
    
    
    @Override
    public void onChange(boolean selfChange) {
        timeOnChange = System.currentTimeMillis();
        needLoadLocalNumber = true;
        contactChangeListener.refresh();
        super.onChange(selfChange);
    }

}
