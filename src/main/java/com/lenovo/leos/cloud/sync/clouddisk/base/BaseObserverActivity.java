/*
 * Base activity that records its lifecycle state and, once resumed, registers itself as the
 * application's only observer. Each accepted update and each storage permission grant cancels any
 * pending refresh and reposts mUpdateViewRunnable after mDelayMillis, so a burst of changes
 * collapses into one run. Subclasses supply the runnable and the delay.
 */
package com.lenovo.leos.cloud.sync.clouddisk.base;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IObserver;
import com.lenovo.leos.cloud.sync.common.system.LeSyncApp;

public abstract class BaseObserverActivity extends BaseActivity implements IObserver {
    private static final String TAG = "BaseObserverActivity";

    protected ActivityStatus activityStatus;
    protected Handler mHandler;
    protected Runnable mUpdateViewRunnable;
    protected long mDelayMillis;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityStatus = ActivityStatus.ONCREATE;
        // Creates the Handler on the thread running onCreate; a subclass that overrides
        // initBaseParams must call super, or mHandler stays null.
        initBaseParams();
    }

    @Override
    protected void onRestart() {
        LogUtil.i(TAG, "onRestart :: ");
        super.onRestart();
        activityStatus = ActivityStatus.ONRESTART;
    }

    @Override
    protected void onResume() {
        LogUtil.i(TAG, "onResume :: ");
        super.onResume();
        activityStatus = ActivityStatus.ONRESUME;

        LeSyncApp leSyncApp = (LeSyncApp) getApplication();
        // Clearing every observer first leaves this activity as the only one registered with the
        // application.
        leSyncApp.removeAllObserver();
        leSyncApp.registerObserver(this);
    }

    @Override
    protected void onPause() {
        LogUtil.i(TAG, "onPause :: ");
        super.onPause();
        activityStatus = ActivityStatus.ONPAUSE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // request code 1: storage permission request
        if (requestCode == 1) {
            if (hasStoragePermissions()) {
                mHandler.removeCallbacks(mUpdateViewRunnable);
                mHandler.postDelayed(mUpdateViewRunnable, mDelayMillis);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean update(Uri uri) {
        // Changes reported in any other state, such as after onPause, are dropped and return
        // false, and resuming does not post a refresh by itself.
        if (activityStatus == ActivityStatus.ONRESUME || activityStatus == ActivityStatus.ONRESTART) {
            mHandler.removeCallbacks(mUpdateViewRunnable);
            mHandler.postDelayed(mUpdateViewRunnable, mDelayMillis);
            return true;
        }
        return false;
    }

    protected void initBaseParams() {
        mHandler = new Handler();
    }

    protected enum ActivityStatus {
        ONCREATE, ONSTART, ONRESUME, ONPAUSE, ONSTOP, ONDESTROY, ONRESTART
    }
}
