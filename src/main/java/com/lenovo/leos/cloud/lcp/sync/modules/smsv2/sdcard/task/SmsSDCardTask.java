/*
 * Base for SMS SD card tasks: it gives each task its own SmsDaoV2 and runs progress in numbered
 * steps. In each step, a subclass's notifyStepProgress maps a fraction from 0 to 1 onto the
 * overall progress. beforeTask does nothing here.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.task.SDCardLocalTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;

import java.io.IOException;

public abstract class SmsSDCardTask extends SDCardLocalTask{

	protected SmsDaoV2 smsDao = new SmsDaoV2Impl();
	public static final String PROBLEM_NAME_GET_PACKAGE_PATH = "GET_PACKAGE_PATH";
	public static final String SMS_READ_STATUS = "SMS_READ_STATUS";
	public static final String MODE_NAME = "SMS-";
	public static final String TEM_EXPORT_FORMAT = ".zip.tmp";
	
	protected long cost;
	
	@Override
	protected void setProgressStep(int progressStep) {
		LogUtil.d("SmsTaskAdapter.java", "change progress status : " +progressStep);
		if(progressStep < this.progressStep) {
			LogUtil.w("SmsTaskAdapter.java", "The current progressStep( "+progressStep +") should bigger than this.progerssStep( "+this.progressStep+")");
		}
		notifyStepProgress(1.0f);
		this.progressStep = progressStep;
		notifyStepProgress(0.0f);
	}
	
	@Override
	protected void beforeTask() throws IOException {
		
	}
	
	/**
	 * @param stepProgress: In alone progress, the max progress should be 1. 
	 */
	protected abstract void notifyStepProgress(float stepProgress);
	

	public SmsSDCardTask(TaskID moduleCounter) {
		super(moduleCounter);
		
	}

}
