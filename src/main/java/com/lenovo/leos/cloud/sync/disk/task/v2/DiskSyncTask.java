/*
 * Base for disk sync tasks: it holds the item, the listener and a NetworkTaskExecutor that reports
 * back through this class's listener callbacks. Progress and mobile-network notices go through
 * one-step UI jobs, while notifyFinish and notifyProgressInThisThread call the listener on the
 * current thread. Subclasses supply start and stop and share job and isCancel.
 */
package com.lenovo.leos.cloud.sync.disk.task.v2;

import com.lenovo.leos.cloud.lcp.sync.modules.common.task.NetworkTaskExecutor;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.pipeline.UiJobStep;
import com.lenovo.leos.cloud.sync.disk.mode.SyncItem;

public abstract class DiskSyncTask implements NetworkTaskExecutor.ExecuteListener {

	protected static final long NOTIFY_INTERVAL = 1000;
	
	protected SyncItem syncItem;
	private ProgressListener progressListener;
	protected  NetworkTaskExecutor networkExecutor;
	
	protected Job job;
	
	/**
	 * Volatile so that worker loops polling it see a stop from another thread.
	 */
	protected volatile Boolean isCancel = false;
	
	public interface ProgressListener {
		void onMobileConnected();
		void onProgress(DiskSyncTask task, SyncItem syncItem,boolean shouldNotify);
		void onFinish(DiskSyncTask task, SyncItem syncItem);
	}
	
	public DiskSyncTask(SyncItem syncItem, ProgressListener progressListener) {
		this.syncItem = syncItem;
		this.progressListener = progressListener;
		
		networkExecutor = new NetworkTaskExecutor(this);
	}
	
	protected void notifyProgress(final boolean needRefreshList) {
		if (null != this.progressListener) {
			Job uiJob = new Job().addFirstSetp(new UiJobStep<Object, Object>() {
				@Override
				public Object execute(Object x) {
					progressListener.onProgress(DiskSyncTask.this, syncItem,needRefreshList);
					return null;
				}
			}, null);
			uiJob.beginJob();
		}
	}
	
	protected void notifyFinish() {
		if (null != this.progressListener) {
			this.progressListener.onFinish(this, syncItem);
		}
	}
	
	protected void notifyProgressInThisThread(final boolean needRefreshList) {
		if (null != this.progressListener) {
			this.progressListener.onProgress(DiskSyncTask.this, syncItem,needRefreshList);
		}
	}
	
	public abstract void start();
	
	public abstract void stop();
	
	public void forceContinue() {
		this.networkExecutor.forceContinue();
	}
	
	public boolean isCancel() {
		return isCancel;
	}
	
	@Override
	public void onWait() {
		// State -104 marks the item as waiting; onMobileConnected sets it too.
		this.syncItem.state = -104;
		notifyProgress(true);
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onMobileConnected() {
		this.syncItem.state = -104;
		if (null != this.progressListener) {
			Job uiJob = new Job().addFirstSetp(new UiJobStep<Object, Object>() {
				@Override
				public Object execute(Object x) {
					progressListener.onMobileConnected();
					return null;
				}
			}, null);
			uiJob.beginJob();
		}
		// The progress refresh runs whether or not a listener exists; notifyProgress checks for
		// null itself.
		notifyProgress(true);
	}

	@Override
	public void onNotify() {
	}

}
