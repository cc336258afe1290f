/*
 * Keeps one process-wide registry of fragments to reload after messages are deleted.
 * notifyObservable marks four preload caches dirty, then posts initData to the UI thread for each
 * registered fragment except the one passed in. getInstance must be called before the other
 * methods, because they lock on selfInstance and synchronizing on null throws
 * NullPointerException.
 */
package com.lenovo.leos.cloud.sync.smsv2.helper;

import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DelSmsObserver {

    private static DelSmsObserver selfInstance;
    /**
     * Because contains-then-add runs under the selfInstance lock, a fragment is never listed
     * twice.
     */
    private List<BaseFragment> observables = Collections.synchronizedList(new ArrayList<BaseFragment>());

    private DelSmsObserver() {

    }

    public static synchronized DelSmsObserver getInstance() {
        if (selfInstance == null) {
            selfInstance = new DelSmsObserver();
        }
        return selfInstance;
    }

    public void addObservable(BaseFragment observable) {
        synchronized (selfInstance) {
            if (!observables.contains(observable)) {
                observables.add(observable);
            }
        }
    }

    public void removeObservable(BaseFragment observable) {
        synchronized (selfInstance) {
            observables.remove(observable);
        }
    }

    public void notifyObservable(BaseFragment id) {
        synchronized (selfInstance) {
            PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_SMS");
            PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_SMS");
            PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_SMS_CONTENT");
            PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_SMS_CONTENT");
            for (final BaseFragment observable : observables) {
                // Compares by identity, so passing null notifies every fragment.
                if (id != observable) {
                    // initData is posted, so it runs after notifyObservable returns and outside
                    // the lock.
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            observable.initData();
                        }
                    });
                }
            }
        }
    }
}
