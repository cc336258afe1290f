/*
 * Tracks network connectivity and lets worker threads block until they are woken. A broadcast
 * receiver, shared by a reference count over startMonitor and stopMonitor, sends connectivity
 * changes to the registered Observers. waitTask starts one background thread that polls server
 * reachability once a minute and notifies the Observers once the server answers. The caller then
 * blocks until notifyTask is called. The counters, the lock object and the Observable are static,
 * while the last state and the polling thread belong to the single instance.
 */
package com.lenovo.leos.cloud.lcp.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskNetworkKeeper {

    private static final String TAG = "TaskNetworkKeeper";

    private static final String NETWORK_STATE_NOTFOUND = "networknotfound";

    private static final Object waitObject = new Object();

    /**
     * Raised by each notifyTask; a waiter compares it with the value read on entry, so a notify
     * that lands before the wait begins is not lost and spurious wakeups loop back.
     */
    private static long notifyGeneration = 0;

    /**
     * Count of outstanding startMonitor calls: the receiver is registered only when it goes from 0
     * to 1, and unregistered only when stopMonitor brings it to 0 or below.
     */
    private static AtomicInteger registerCount = new AtomicInteger(0);

    private static final TaskNetworkKeeper instance = new TaskNetworkKeeper();

    /**
     * hasChanged always returns true, so every notifyObservers call reaches the observers without
     * a setChanged call first.
     */
    private static Observable observable = new Observable() {

        @Override
        public boolean hasChanged() {
            return true;
        }
    };

    /**
     * 60 * 1000 ms, one minute between reachability checks.
     */
    private int ACTIVE_LISTEN_TIME = 60 * 1000;

    /**
     * Starts empty, so the first broadcast always differs from it and notifies the observers.
     */
    private String lastConnectState = "";

    /**
     * Builds "connected_type_subtype", e.g. a connected network with type 1 and subtype 0 gives
     * "true_1_0"; with no manager or no active network it returns NETWORK_STATE_NOTFOUND.
     */
    private String checkConnectState(Context context) {
        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        String state = NETWORK_STATE_NOTFOUND;
        if (connectMgr != null) {
            NetworkInfo activeInfo = connectMgr.getActiveNetworkInfo();
            if (activeInfo != null) {
                state = (activeInfo.getState() == NetworkInfo.State.CONNECTED) + "_" + activeInfo.getType() + "_" + activeInfo.getSubtype();
            }
        }
        return state;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String preState = checkConnectState(context);
            LogUtil.d(TAG, "on net changed " + preState);

            // Repeated broadcasts with the same composed state are dropped; only a real change
            // reaches the observers.
            if (!lastConnectState.equals(preState)) {
                lastConnectState = preState;
                observable.notifyObservers();
            }
        }
    };

    /**
     * 启动网络变化监听 注意：手动退出要调用stopMonitor
     */
    public synchronized void startMonitor(Context context) {
        try {
            if (registerCount.get() == 0) {
                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                context.getApplicationContext().registerReceiver(receiver, intentFilter);
            }
            // If registerReceiver throws, the catch skips this increment, so the count stays in
            // step with the registrations that worked.
            registerCount.incrementAndGet();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.toString());
        }
    }

    public synchronized void stopMonitor(Context context) {
        // Unbalanced calls can push the count below zero; those calls still reach the unregister
        // path.
        if (registerCount.decrementAndGet() > 0) {
            return;
        }
        // All observers are dropped when the last monitor stops, so callers must add them again
        // after the next startMonitor.
        observable.deleteObservers();
        try {
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.toString());
        }
    }

    public static TaskNetworkKeeper getInstance() {
        return instance;
    }

    private Thread monitorThread;

    private synchronized void startActiveListen() {
        // Only one polling thread runs at a time; concurrent waitTask callers share it.
        if (monitorThread == null || !monitorThread.isAlive()) {
            monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!NetWorkUtil.isServerReachable()) {
                        try {
                            // An interrupt is only logged, and polling goes on until the server is
                            // reachable.
                            Thread.sleep(ACTIVE_LISTEN_TIME);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    observable.notifyObservers();
                }
            });
            monitorThread.start();
            LogUtil.d(TAG, monitorThread.getName() + " monitor network change " );
        } else {
            LogUtil.d(TAG, "start active listen failed,is listenning");
        }
    }

    public void addObserver(Observer observer) {
        observable.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        observable.deleteObserver(observer);
    }

    /**
     * The generation is read before the poller starts, so a notifyTask that comes in between ends
     * the wait at once.
     */
    public void waitTask() {
        long generation;
        synchronized (waitObject) {
            generation = notifyGeneration;
        }
        startActiveListen();

        synchronized (waitObject) {
            try {
                LogUtil.d(TAG, "thread name " + Thread.currentThread() + " wait");
                while (notifyGeneration == generation) {
                    waitObject.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag and returns without waiting any longer.
                Thread.currentThread().interrupt();
            }
        }
    }

    public void notifyTask() {
        synchronized (waitObject) {
            try {
                LogUtil.d(TAG, "thread name " + Thread.currentThread() + " notifyAll");
                // Raised before notifyAll, so woken waiters see a changed generation and leave
                // their loop.
                notifyGeneration++;
                waitObject.notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
