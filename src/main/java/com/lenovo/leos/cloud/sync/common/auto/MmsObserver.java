/*
 * Debounces MMS content changes into one reload of the local MMS count. onChange only stamps the
 * time and raises a flag; a thread started by the constructor polls every 300 ms and, once more
 * than 1500 ms have passed since the last change and the UI is running, clears the flag and
 * reloads. A burst of changes thus causes one reload, and a change seen while the UI is down stays
 * pending.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;

public class MmsObserver  extends ContentObserver implements Runnable {
    private static MmsObserver instance;
    final Context context;
    /**
     * Volatile because onChange and the polling thread run on different threads.
     */
    private volatile boolean needLoadLocalNumber = false;
    private volatile long timeOnChange = System.currentTimeMillis();

    private MmsObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Later calls return the first instance and ignore their arguments.
     */
    public static MmsObserver getInstance(Handler handler, Context context) {
        if (instance == null) {
            instance = new MmsObserver(handler, context);
            return instance;
        } else {
            return instance;
        }
    }

    @Override
    public void run() {
        while (true) {
            long curr = System.currentTimeMillis();
            try {
                if (needLoadLocalNumber && (curr - timeOnChange > 1500)) {
                    if (AppInitWork.getInstance(context).isUiRuning()) {
                        needLoadLocalNumber = false;
                        StatisticsInfoDataSource.getInstance(context).loadLocalMmsNumber();
                    }
                }
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        timeOnChange = System.currentTimeMillis();
        needLoadLocalNumber = true;
        super.onChange(selfChange);
    }
}
