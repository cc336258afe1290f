/*
 * Shared base for contact photo tasks. It holds a subclass-supplied PhotoStreamExecutor, a
 * checksum flag, sid maps and operation counters, and forwards progress to an optional listener.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PhotoStreamExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

import java.util.HashMap;
import java.util.Map;

public abstract class PhotoTask extends CloudTask {
	private StepProgressListener stepProgressListener; 
	/**
	 * Cancelling the task also cancels this executor when it is non-null.
	 */
	protected PhotoStreamExecutor netTask;
	private boolean isChecksum;
	
	protected Map<String,Integer> sid2cidMap = new HashMap<String, Integer>();  
	protected Map<String,Integer> sid2fieldIdMap = new HashMap<String, Integer>();  
	protected int opAddCount = 0;
	protected int opUpdateCount = 0;
	protected int opDeleteCount = 0;
	protected RawContactDao contactDao;
	

	
	public PhotoTask() {
		super();
		// getNetTask is called inside this constructor, before subclass field initializers run, so
		// implementations must not rely on their own instance fields.
		netTask = getNetTask();
		contactDao = BizFactory.newRawContactDao();
	}
	protected abstract PhotoStreamExecutor getNetTask();
	@Override
	public void cancel() {
		super.cancel();
		if(netTask != null) {
			netTask.cancel();
		}
	}
	public void setIsChecksum(boolean isChecksum) {
		this.isChecksum = isChecksum;
	}
	public boolean isChecksum() {
		return isChecksum;
	}

	@Override
	protected void notifyProgress(float f){
		if(this.stepProgressListener != null ){
			this.stepProgressListener.onStepProgress((int)(f*100), 100, null);
		}
	}
	public StepProgressListener getStepProgressListener() {
		return stepProgressListener;
	}
	public void setStepProgressListener(StepProgressListener stepProgressListener) {
		this.stepProgressListener = stepProgressListener;
	}
}
