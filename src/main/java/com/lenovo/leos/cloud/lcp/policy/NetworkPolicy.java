/*
 * Decides whether a BaseTask may execute on the current network, as judged by UploadRuleUtil, and
 * loops on the calling thread until the task runs, is refused or the policy is cancelled. execTask
 * stores the task as the monitor and registers this policy with it. cancel and forceContinue set
 * volatile flags that the loop reads at the top of each pass, and both signal TaskNetworkKeeper.
 * As an Observer, update reacts to network changes by calling the monitor's callbacks.
 */
package com.lenovo.leos.cloud.lcp.policy;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.ResultCode;
import com.lenovo.leos.cloud.lcp.common.Cancelable;
import com.lenovo.leos.cloud.lcp.common.TaskNetworkKeeper;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.NetworkStrategyEnum;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.task.BaseTask;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.Observable;
import java.util.Observer;

public class NetworkPolicy implements Observer, Cancelable{

    private final static String TAG = "NetworkPolicy";

    /**
     * Set from other threads and read by the execTask loop, so both are volatile; once set,
     * neither flag is cleared anywhere in this class.
     */
    private volatile boolean cancel = false;
    private volatile boolean forceContinue = false;
    private NetworkEnvMonitor monitor;

    public static interface NetworkEnvMonitor {
        public boolean checkNet();
        /*是否需要进行非WiFi检查 ，强制的无效*/
        public boolean execJustWifi();
        public boolean alwaysWaiting();
        public void onMobileConnected();
        public void onDisconnected();
        public void onWait();
        public void onNotify();
    }

    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        cancel();
    }

    @Override
    public void cancel() {
        this.cancel = true;
        // The flag alone is only seen at the loop's next pass; the signal also goes to
        // TaskNetworkKeeper, the same keeper that waitNetworkConnected waits on.
        TaskNetworkKeeper.getInstance().notifyTask();
    }

    @Override
    public void update(Observable observable, Object arg) {
        LogUtil.d(TAG, "update " + monitor + " on Thread " + Thread.currentThread());
        // Any non-null network strategy counts as connected; only then is the mobile-only case
        // reported, before the waiting task is notified.
        boolean isConnection = isNetConnected(ContextUtil.getContext());
        if (isConnection) {
            boolean justMobile = UploadRuleUtil.justMobileConnection();
            if (justMobile && monitor != null)
                monitor.onMobileConnected();
            TaskNetworkKeeper.getInstance().notifyTask();
            LogUtil.w(TAG, "notify Task isConnection:" + monitor);
            if (monitor != null)
                monitor.onNotify();
        } else {
            if (monitor != null) {
                monitor.onDisconnected();
            }
        }

    }

    private void waitNetworkConnected() {
        if (cancel)
            return;
        if (monitor != null)
            monitor.onWait();
        // Blocks only for monitors that ask to always wait; after cancel it returns before even
        // calling onWait.
        if (monitor != null && monitor.alwaysWaiting())
            TaskNetworkKeeper.getInstance().waitTask();
    }

    /*无条件执行， 无视网络环境*/
    public void forceContinue() {
        // The next pass skips checkNet and the Wi-Fi rule and executes at once, and a successful
        // execute is then not repeated.
        forceContinue = true;
        TaskNetworkKeeper.getInstance().notifyTask();
    }

    public boolean isNetConnected(Context context) {

        NetworkStrategyEnum strategyEnum = UploadRuleUtil.getNetworkStrategy(context);
        return strategyEnum != null;
    }

    public boolean isWifiConnected(Context context) {
    	NetworkStrategyEnum strategyEnum = UploadRuleUtil.getNetworkStrategy(context);
    	return strategyEnum == NetworkStrategyEnum.WIFI;
    }

    /**
     * Blocks the caller until the task runs or is refused; a pass may sleep 1 s before rechecking
     * the network, or 2 s before running execute again.
     */
    public void execTask(BaseTask task) {
        if (task == null) {
            throw new RuntimeException("task cannot be null");
        }
        monitor = task;
        task.assignPolicy(this);
        long start = System.currentTimeMillis();
        while (true && !cancel) {
            // With forceContinue set, connected is false and the network branch is bypassed
            // entirely.
            boolean connected = !forceContinue && task.checkNet();
            if (connected
                    && !UploadRuleUtil.isConnection(!forceContinue && task.execJustWifi())) {
                if (task.needWaiting()) {
                    LogUtil.d(TAG, task + " not in right net waiting");
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                else {
                    task.setResult(ResultCode.RESULT_NOT_SPECIFIED_NETWORK);
                    task.onInterceptExecTask();
                    LogUtil.d(TAG, "NetworkPolicy not in correct net " + task);
                    break;
                }
            } else {
                boolean exeStatus = task.execute();
                // A successful execute is repeated every 2 s only when the task both needs waiting
                // and always waits; a cancel ends this at the next pass.
                if (exeStatus && task.needWaiting() && !forceContinue) {
                    if (task.alwaysWaiting()) {
                        LogUtil.d(TAG, "NetworkPolicy real waiting " + task);
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                }

            }
            break;
        }
        LogUtil.d(TAG, "cost " + (System.currentTimeMillis() - start));
    }

    public static NetworkPolicy newInstance() {
        return new NetworkPolicy();
    }

}
