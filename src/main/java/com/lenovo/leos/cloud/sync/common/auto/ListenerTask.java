/*
 * Runs a callback over and over on one background thread for as long as `refresh()` keeps being
 * called. `refresh()` stamps the time and starts a thread if none is alive. The loop runs the
 * action, checks under the same lock whether the last refresh is older than the timeout, and if so
 * clears the thread field and stops. Otherwise it sleeps for the interval and repeats.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

public class ListenerTask {

    private static final String TAG = "ListenerThread";
    private static final int LISTENER_CHECK_INTERVAL = 1000;
    private static final int LISTENER_TIMEOUT = 60000;
    /**
     * Read and written only while holding this object's monitor.
     */
    private long refreshTime = 0l;
    private Thread thread;
    private String listenerName;
    private ListenerTaskAction action;
    private int listenInterval;
    private int listenTimeout;

    public interface ListenerTaskAction{
        void onListening();
    }

    public ListenerTask(String listenerName,ListenerTaskAction action,int listenInterval,int listenTimeout) {
        // An empty or null name falls back to TAG in log messages.
        this.listenerName = TextUtils.isEmpty(listenerName) ? TAG : listenerName;
        this.action = action;
        this.listenInterval = listenInterval;
        this.listenTimeout = listenTimeout;
    }



    public ListenerTask(String listenerName,ListenerTaskAction action) {
        this(listenerName,action,LISTENER_CHECK_INTERVAL,LISTENER_TIMEOUT);

    }

    /**
     * With the defaults, a last refresh at t=0 keeps the loop alive until the first check after
     * t=60000 ms; any refresh before then pushes that deadline out.
     */
    public synchronized void refresh() {
        refreshTime = System.currentTimeMillis();
        start();
    }

    private void start() {
        // A dead or missing thread is replaced. Because the loop clears `thread` under the same
        // lock before it exits, a refresh after that point always starts a new thread.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    startListen();
                }
            }, TAG);
            thread.start();
        }
    }

    public void startListen() {
        while(true){
            // The action runs outside the lock and before the timeout check, so each started
            // thread runs it at least once.
            action.onListening();
            long now = System.currentTimeMillis();
            // no refresh within the timeout, stop the listener thread
            synchronized (this) {
                if((now - refreshTime) > listenTimeout){
                    LogUtil.d(TAG, listenerName + " listener will die.........");
                    // The field is cleared only if it still points to this thread, so a newer
                    // thread's reference is never wiped.
                    if (thread == Thread.currentThread()) {
                        thread = null;
                    }
                    break;
                }
            }
            try {
                Thread.sleep(listenInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
