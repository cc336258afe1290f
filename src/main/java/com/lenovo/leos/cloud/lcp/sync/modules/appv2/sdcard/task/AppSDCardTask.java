/*
 * Shared base for the SD-card app backup and restore tasks. startLeSyncTask first pulls the app
 * list from the problem resolver into appInfos, stops if the task was cancelled, and then hands
 * off to the subclass's startSubTask. Subclasses stamp start when their work begins and raise
 * countOfAdd, countOfDataAdd and countOfDataFailed as apps and their data are handled. getParams
 * and getChangeNumber report those counters back.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.task.SDCardLocalTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AppSDCardTask extends SDCardLocalTask {
    protected static final String TAG = "AppSDCardTask";
    
    public static final String MODE_NAME = "APP-";
    public static final String DFT_EXPORT_FORMAT = ".zip";
    public static final String APP_DIR = "app";
    public static final String PROBLEM_GET_APP_DATA_LIST = "PROBLEM_GET_APP_DATA_LIST";
    
    protected long start;
    private long totalSize;
    protected List<AppInfo> appInfos;
    protected int countOfDataAdd = 0;
    protected int countOfDataFailed = 0;
    
    public static final int STATUS_PROGRESS = 2;
 
	public AppSDCardTask(TaskID taskID) {
		super(taskID);
	}
    
    /**
     * Subclasses call this between steps, so a cancel request surfaces as a UserCancelException
     * and unwinds the current task.
     */
    protected void checkThrowCancelException() throws UserCancelException{
        if(isCancelled()){
            throw new UserCancelException();
        }
    }
    
    protected void startLeSyncTask() throws BusinessException, IOException{
        // This has to run before startSubTask, because subclasses read appInfos, which stays null
        // when the resolver supplies nothing.
        getParamAppDataList();
        checkThrowCancelException();
        startSubTask();
    }
    
    protected abstract void startSubTask() throws IOException, BusinessException;
    
    @SuppressWarnings("unchecked")
    private void getParamAppDataList() {
        if(appInfos == null) {
        	Object infos = getParamList(PROBLEM_GET_APP_DATA_LIST);
        	if(infos == null) {
        		return;
        	}
            if(infos instanceof List) {
                List<AppInfo> infoList = (List<AppInfo>)infos;
                appInfos = new ArrayList<AppInfo>(infoList.size());
                for (int i = 0, size = infoList.size(); i < size; i++) {
                	// Each pass removes from the front, so the resolver's list is emptied while it
                	// is copied. The loop bound is fixed up front so the shrinking list doesn't
                	// end the loop early.
                	AppInfo info = infoList.remove(0);
                	totalSize += getAppDataSize(info);
                	appInfos.add(info);
                }
                
            }
        }
    }
    
    private long getAppDataSize(AppInfo app) {
        // Package size plus compressed data size; for example, 4000 + 1000 gives 5000 toward
        // totalSize.
        return app.getSize() + app.getZipedAppDataSize();
    }
    
    protected Object getParamList(String problemKey) {
        if(problemResolver != null) {
            return problemResolver.resolve(problemKey, null);
        }
        return null;
    }

    @Override
    public Bundle getParams() {
        Bundle bundle = super.getParams();
        // Counters are added only after startSubTask has set start; before that the base bundle is
        // returned unchanged.
        if(start == 0) {
            return bundle;
        }
        
        bundle.putInt("countOfAdd", countOfAdd);
        bundle.putInt("otherCountOfAdd", countOfDataAdd);
        return bundle;
    }
    
    protected int getChangeNumber() {
        LogUtil.e("Cai", "App SDC:getChangeNumber:" + countOfAdd + ","+countOfDataAdd +","+ countOfDataFailed);
        // Data counts win once any data was attempted. With countOfAdd 5, countOfDataAdd 2 and
        // countOfDataFailed 1, this returns 2; with both data counters at 0, it returns 5.
        return countOfDataAdd + countOfDataFailed > 0 ? countOfDataAdd : countOfAdd;
    }
    
}
