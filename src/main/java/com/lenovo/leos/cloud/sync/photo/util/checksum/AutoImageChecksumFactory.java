/*
 * Runs checksum work for local images in the background through one shared instance.
 * startChecksumCompute first computes any missing image checksums on ConcurrentExecutor, stores
 * whether there were any, then posts to the main handler to call startChecksumCompare.
 * startChecksumCompare starts a compare task only if none is active or the held one was cancelled.
 * The task clears the compareTask field itself when it finishes. refreshChecksum runs both steps
 * synchronously on the caller's thread.
 */
package com.lenovo.leos.cloud.sync.photo.util.checksum;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.ConcurrentExecutor;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

public final class AutoImageChecksumFactory {

	private static AutoImageChecksumFactory instance;

	private static final int COMPARE_PERIOD = 300000;
	private long lastTime;
	private boolean hasNewImage;
	private AutoImageChecksumTask compareTask;
	private AutoImageComputeChecksumTask computeTask;
	
	private AutoImageChecksumFactory(){
	}
	
	/**
	 * The second null check inside the lock stops two threads that both passed the first check
	 * from each creating an instance.
	 */
	public static AutoImageChecksumFactory getInstance(){
		if (instance == null) {
			synchronized (AutoImageChecksumFactory.class) {
				if (instance == null) {
					instance = new AutoImageChecksumFactory();
				}
			}
		}
		return instance;
	}
	
	public void startChecksumCompare(Context context, boolean isForce){
		if(!needStartCompare()){
			return;
		}
		
		// The task is held in a final local so the runnable can later check whether the field
		// still points to this same task.
		final AutoImageChecksumTask task = new AutoImageChecksumTask(context);
		compareTask = task;
		hasNewImage = false;
		
		if(isForce){
			lastTime = System.currentTimeMillis();
		}
		
		ConcurrentExecutor.execute(new Runnable(){
			@Override
			public void run() {
				task.start();
				// The field is cleared only if no newer task replaced it and this one was not
				// cancelled. A cancelled task stays in the field, and needStartCompare still
				// allows a restart because isCancelled is true.
				if(compareTask == task && !task.isCancelled()){
					compareTask = null;
				}
			}});
	}
	
	public void resetTime(){
		lastTime = 0;
	}
	
	private boolean needStartCompare(){
		return compareTask == null || compareTask.isCancelled();
	}

	public void startChecksumCompute(){
		computeTask = new AutoImageComputeChecksumTask();
		ConcurrentExecutor.execute(new Runnable(){
			@Override
			public void run() {
				try{
					hasNewImage = computeTask.start();
				}catch(Exception ex){
					LogUtil.e(ex);
				}
				
				// Posting to the main handler makes the compare start on the main thread, even
				// when computing threw.
				HandlerHelper.getMainHandler().post(new Runnable(){
					@Override
					public void run() {
						startChecksumCompare(ApplicationUtil.getAppContext(), false);
					}});
			}});
	}
	
	public void stopCompare(){
		if(compareTask != null){
			compareTask.cancel();
		}
	}
	
	/**
	 * Returns true only when the compare pass stored backup tags from a checksumList. Any
	 * exception is logged and gives false.
	 */
	public static boolean refreshChecksum(Context context){
		try{
			new AutoImageComputeChecksumTask().start();
			AutoImageChecksumTask task = new AutoImageChecksumTask(context);
			task.start();
			return task.getSuccess();
		}catch(Exception ex){
			LogUtil.w(ex);
		}
		return false;
	}
}
