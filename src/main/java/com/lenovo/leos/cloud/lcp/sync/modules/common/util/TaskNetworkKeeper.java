/*
 * Tracks network changes for waiting tasks through one shared instance. While at least one
 * Observer is attached, a connectivity broadcast receiver notifies every observer when a
 * fingerprint of the active network changes. startActiveListen runs a thread that checks server
 * reachability every minute and notifies observers once the check succeeds. waitTask blocks a
 * caller until notifyTask runs, and a counter keeps wake-ups from being missed.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.Observable;
import java.util.Observer;

public class TaskNetworkKeeper {
    public static final String TAG = "TaskNetworkKeeper";//tag
    public static final String NETWORK_STATE_NOTFOUND = "networknotfound";//网络没找到

    private static TaskNetworkKeeper networkManager;//网络管理器
    protected static final long ACTIVE_LISTEN_TIME = 60*1000;//等待时间,60秒
    /**
     * Because hasChanged always returns true, notifyObservers delivers on every call without
     * needing the protected setChanged.
     */
    private static Observable observable = new Observable(){
        @Override
        public boolean hasChanged() {
            return true;
        }
    };//观察者模式
    private Object waitObject = new Object();
    /**
     * Counts notifyTask calls; waitTask waits until this moves past the value it saw on entry.
     */
    private volatile long notifyCount;
    private Thread activeListenThread;//激活线程
    /**
     * Starts empty, which checkConnectState never returns, so the first broadcast received always
     * notifies observers.
     */
    private String lastConnectState = "";//最后连接状态

    private BroadcastReceiver receiver = new BroadcastReceiver() {//广播接收

        @Override
        public void onReceive(Context context, Intent intent) {//重写接收
            String currentConnectState = checkConnectState(context);
            LogUtil.devDebug("Cai", "net onReceive:"+lastConnectState+"/"+currentConnectState);
            if(!lastConnectState.equals(currentConnectState)){//如果最后状态和现在状态不一致
                lastConnectState = currentConnectState;//更新状态
                observable.notifyObservers();//通知观察者
            }
        }
    };
    
    private String checkConnectState(Context context){//检查连接状态
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null) {
                StringBuilder sb = new StringBuilder();
                // The fingerprint is the connected flag, the type and the subtype joined by
                // underscores. For example, a connected network of type 1 and subtype 0 gives
                // true_1_0, and a change in any part counts as a state change.
                sb.append(String.valueOf(info.getState() == NetworkInfo.State.CONNECTED)).append("_").append(info.getType()).append("_").append(info.getSubtype());
                return sb.toString();
            }
        }
        return NETWORK_STATE_NOTFOUND;
    }
    private TaskNetworkKeeper(){}
    
    public static synchronized TaskNetworkKeeper getInstance(){//获取唯一实例
        if (networkManager == null) {
            networkManager = new TaskNetworkKeeper();
        }
        return networkManager;
    }
    
    public synchronized void startListen(Observer outsideOb){//开始监听
        LogUtil.devDebug(TAG,"startListen");
        // The receiver is registered only when the first observer arrives and unregistered when
        // the last one leaves.
        if (observable.countObservers() == 0) {//如果没有观察者,注册广播
            ContextUtil.getContext().registerReceiver(this.receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            //当本地网络连接状态改变时，系统发送出的广播
        }
        observable.addObserver(outsideOb);//添加观察者
    }
    
    public synchronized void stopListen(Observer outsideOb){//停止监听
        LogUtil.devDebug(TAG,"stopListen");
        observable.deleteObserver(outsideOb);//删除对象
        if (observable.countObservers() == 0) {
            try{
                ContextUtil.getContext().unregisterReceiver(this.receiver);//取消注册
            }catch(IllegalArgumentException e){//取消注册出错
                LogUtil.w(e);
            }
        }
    }
    
    
    public synchronized void startActiveListen(){//处于激活监听状态
        LogUtil.devDebug(TAG,"try start active listen");
        // Only one polling thread runs at a time; a call made while it is alive returns without
        // starting another.
        if(activeListenThread!=null&&activeListenThread.isAlive()){//激活的线程已经存在
            LogUtil.devDebug(TAG,"start active listen failed,is listenning");
            return;
        }
        activeListenThread = new Thread(new Runnable(){
            @Override
            public void run() {
                // Polls until the server is reachable, sleeping 60 seconds between tries. An
                // interrupt during sleep is printed and polling goes on, so the thread ends only
                // on success.
                while(true){//一直循环
                    LogUtil.devDebug(TAG,"try to check isServerReachable");
                    if(NetWorkUtil.isServerReachable()){//有服务可用
                        observable.notifyObservers();
                        break;
                    }
                    try {
                        Thread.sleep(ACTIVE_LISTEN_TIME);//休眠
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }});
        activeListenThread.start();//激活线程开始循环
        LogUtil.devDebug(TAG,"start active listen success");
    }
    public void waitTask(){
        // The generation is read before the poller starts, so a notifyTask that arrives before
        // wait is still seen and the loop exits at once; the loop also absorbs spurious wake-ups.
        long generation = notifyCount;
        TaskNetworkKeeper.getInstance().startActiveListen();
        synchronized (waitObject) {
            try {
                while (notifyCount == generation) {
                    waitObject.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag and returns, so on return the caller cannot assume
                // notifyTask happened.
                Thread.currentThread().interrupt();
            }
        }
    }
    public void notifyTask(){
        synchronized (waitObject) {
            // Incrementing the counter releases every waiter that captured an older generation,
            // not just one.
            notifyCount++;
            waitObject.notifyAll();
        }
    }
}
