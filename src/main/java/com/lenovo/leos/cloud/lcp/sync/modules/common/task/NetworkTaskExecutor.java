/*
 * Runs network work with retry on network failure. execute calls an Executer in a loop. When the
 * call fails with an IOException whose result code ResultCodeUtil counts as a network error,
 * waitNetworkConnected fires onWait and calls TaskNetworkKeeper.waitTask before trying again. init
 * registers this object with TaskNetworkKeeper; its update callbacks decide whether to call
 * notifyTask and which ExecuteListener event to fire, and cancel and forceContinue also call
 * notifyTask. The justWifi and isCancel fields are shared by the calling thread and these
 * callbacks, and release undoes the registration made by init.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.task;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskNetworkKeeper;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class NetworkTaskExecutor implements Observer{
	
	public static final String TAG = "NetworkTaskExecutor";

	private ExecutorService notifyThreadPool = Executors.newCachedThreadPool();
	/**
	 * Once set, execute stops retrying and throws UserCancelException; quitCancel clears it so the
	 * same executor can run again.
	 */
	private boolean isCancel = false;
	private boolean justWifi = true;
	private boolean alwaysWait = false;
	
	private ExecuteListener mListener;
	
	public NetworkTaskExecutor(ExecuteListener listener){
		mListener = listener;
	}
	
	public void init(boolean justWifi){
		init(justWifi, false);
	}

	//alwaysWait = true, 始终等待，唤醒机制为TaskNetworkKeeper控制。
	public void init(boolean justWifi, boolean alwaysWait){
		// With alwaysWait true, update never fires onDisconnected when no network is present, so
		// the task keeps waiting without that prompt.
		this.justWifi = justWifi;
		this.alwaysWait = alwaysWait;
		TaskNetworkKeeper.getInstance().startListen(this);
	}

	public void release(){
		TaskNetworkKeeper.getInstance().stopListen(this);
	}

	public void forceContinue(){
		if(isCancel)
			return;
		// Later connection checks then accept mobile networks too, so a task held back for Wi-Fi
		// can go on.
		justWifi = false;
		TaskNetworkKeeper.getInstance().notifyTask();
		LogUtil.w(TAG, "notify Task forceContinue:"+this);
	}

	public Object execute(Executer executer) throws IOException, BusinessException, JSONException{
		return execute(executer, false);
	}

	/**
	 * If already cancelled, this throws UserCancelException without running the executer.
	 * IOExceptions that are not network errors, and any other exception from the executer,
	 * propagate at once.
	 */
	public Object execute(Executer executer, boolean checkConnection) throws IOException, BusinessException, JSONException{
		while(!isCancel){
			try {
				// 需要检查连接且当前网络不满足条件时，按网络错误处理并等待
				if(checkConnection && !UploadRuleUtil.isConnection(justWifi)){
					throw new IOException();
				}
				return executer.execute();
			} catch (IOException e) {
				// The bare IOException from the connection check goes through this same
				// classification as one thrown by the executer.
				int resultCode = ResultCodeUtil.parseResultCode(e);
				if(!ResultCodeUtil.isResultNetErr(resultCode)){
					throw e;
				}
				waitNetworkConnected();
			}
		}
		throw new UserCancelException();
	}
	
	protected void waitNetworkConnected(){
		if(isCancel)
			return;
		if(mListener != null){
			mListener.onWait();
		}
		
		try {
			// A fixed two-second pause comes before the wait; an interrupt here is only logged,
			// and the wait still follows.
			TimeUnit.SECONDS.sleep(2);
		} catch (InterruptedException e) {
			LogUtil.d(TAG, e.toString());
		}

		LogUtil.w(TAG, "start wait Task:"+this);
		TaskNetworkKeeper.getInstance().waitTask();
		LogUtil.w(TAG, "end wait Task:"+this);
	}
	
	public void cancel(){
		// notifyTask is called so that an execute loop parked in waitNetworkConnected can return
		// to the loop test and see the flag.
		isCancel = true;
		TaskNetworkKeeper.getInstance().notifyTask();
		LogUtil.w(TAG, "notify Task cancel:"+this);
	}
	
	public void quitCancel(){
		isCancel = false;
	}
	
	public boolean isCancel() {
		return isCancel;
	}
	
	@Override
	public void update(Observable observable, Object data) {
		//数据传输范围内网络连接，通知任务继续
		if (UploadRuleUtil.isConnection(justWifi)) {
			// Server reachability is checked on the cached pool rather than on the thread
			// delivering the update, and notifyTask runs only when the server answers.
			notifyThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					// 检查服务器是否连接可用
					if (NetWorkUtil.isServerReachable()) {
						TaskNetworkKeeper.getInstance().notifyTask();
						LogUtil.w(TAG, "notify Task isConnection:" + this);
						if (mListener != null) {
							mListener.onNotify();
						}
					}
				}
			});
		}
		//非数据传输范围网络连接，且仅仅通过非Wifi连接， 提示
		else if(UploadRuleUtil.justMobileConnection()){
			if(mListener != null){
				mListener.onMobileConnected();
			}
		}
		else {//无网络连接
			// alwaysWait suppresses this prompt, so a task with no network stays waiting silently.
			if(!alwaysWait && mListener!=null){
				mListener.onDisconnected();
			}
		}
	}

	public interface ExecuteListener {
		void onWait();

		void onNotify();

		void onMobileConnected();

		void onDisconnected();
	}
	
	public interface Executer {
		Object execute() throws IOException, UserCancelException, AuthenticationException, BusinessException, JSONException;
	}
}
