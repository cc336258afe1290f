/*
 * Abstract base for the SD card call log backup and restore tasks. The constructor creates the
 * call log DAO and an empty uid-to-id map. Subclasses fill in the start and cost timestamps, and
 * pass the progress step codes defined here to setProgressStep and match them in
 * notifyStepProgress.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.sdcard.task;

import com.lenovo.leos.cloud.lcp.sdcard.task.SDCardLocalTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.impl.CalllogDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CalllogSDCardTask extends SDCardLocalTask {
	
	protected Map<String,String> uid2id;
	protected List<String> blackList;
	
	public static final String TMP_EXPORT_FORMAT = ".zip.tmp";
	 public static final String REAL_EXPORT_FORMAT = ".zip";
     public CalllogSDCardTask(TaskID tasID) {
         super(tasID);
         uid2id = new HashMap<String, String>();
 		calllogDao = new CalllogDaoImpl();
     }
	
	protected CalllogDao calllogDao;
	
	public static final String MODE_NAME = "CALLLOG-";
	
	protected long start;
	protected long cost;
	public static final int PROGRESS_STATUS_TRAVEL = 50;
	public static final int PROGRESS_STATUS_DB = 51;

	/**
	 * Receives the fraction, from 0 to 1, of the current step done; each subclass maps it to an
	 * overall percentage according to progressStep.
	 */
	protected abstract void notifyStepProgress(float bili);
	
	@Override
	protected void beforeTask() throws IOException {
		
	}
}
