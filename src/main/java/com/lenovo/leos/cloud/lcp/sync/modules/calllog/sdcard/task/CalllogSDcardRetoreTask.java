/*
 * Restores call logs from an SD card package into the local call log database. startLeSyncTask
 * first walks all existing rows to map each uid to its id. It then reads the package with
 * PackageFileReader and parses every entry into a CalllogRestoreResponse. Only rows whose uid is
 * not yet mapped are created, and each one is counted in calllogRestoreCount. The package path
 * comes from the constructor or, failing that, from the problem resolver.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.sdcard.task;

import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol.CalllogRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class CalllogSDcardRetoreTask  extends CalllogSDCardTask {

	private int calllogRestoreCount;
    /**
     * local_number of the entry being restored; used as the divisor for DB step progress.
     */
    private int localNumberTotal;
    private PackageFileReader reader;
    
    public static final String PROBLEM_NAME_GET_PACKAGE_PATH = "GET_PACKAGE_PATH";
    
    private static final String TAG = "CalllogSDcardRetoreTask";
	 public CalllogSDcardRetoreTask() {
		super(TaskID.RestoreTaskID.CALLLOG);
		calllogRestoreCount = 0;
		localNumberTotal = 0;
	}
    
    public CalllogSDcardRetoreTask(String packagePath) {
    	this();
    	if(!TextUtils.isEmpty(packagePath)){
    		// An empty path leaves reader null, so getCalllogPackageFileReader asks the resolver
    		// later.
    		reader = new PackageFileReader(packagePath);
    	}
	}

    @Override
    protected void startLeSyncTask() throws IOException, UserCancelException {
        start = System.currentTimeMillis();
        setProgressStep(1);
        try{
        	setProgressStep(1);
    		beforeTask();
    		// Runs while the step is still 1, so its progress calls report 0.
    		traverseExistCalllog();
    		setProgressStep(PROGRESS_STATUS_DB);
    		doRestoreCalllog();
        }finally{
        	cost = System.currentTimeMillis() - start;
        	// Because this is in finally, cost is set and progress reaches 100 even when a step
        	// throws.
        	setProgressStep(Integer.MAX_VALUE);
        }
    }

	private void traverseExistCalllog() throws UserCancelException {
		calllogDao.traverseAllCalllog(new CalllogDao.Visitor() {
			@Override
			public boolean onVisit(Calllog calllog, int position, int count) {
				notifyStepProgress(1f * (position + 1) / count);
                // 以通话记录的uid作为key，id作为value
                uid2id.put(calllog.uid(), String.valueOf(calllog.id));
				return !isCancelled();
			}
		}, Calls.DATE);
	}
    
    private void doRestoreCalllog(String calllogString) throws FileNotFoundException, UserCancelException{
    	CalllogRestoreResponse response= new CalllogRestoreResponse(calllogString);
    	localNumberTotal = response.getLocalNumber(); 
    	// An entry whose local_number is missing or 0 aborts the restore with
    	// FileNotFoundException before any row from it is saved.
    	if(localNumberTotal==0){
    		throw new FileNotFoundException();
    	}
    	setProgressStep(PROGRESS_STATUS_DB);
    	save(response); // 保存通话记录到DB并对uid2id有修改
    }
    
    private void save(CalllogRestoreResponse response)
            throws UserCancelException {
        int position = 0;
        // getAllCalllog parses number, date, type, duration, new, is_read and presentation from
        // the entry's data array. Types outside incoming to missed (1 to 3) are stored as
        // incoming; for example, 5 becomes 1.
        for(Calllog calllog : response.getAllCalllog()){
			try {
				if (isCancelled()) {
					throw new UserCancelException();
				}
				// Check calllog type, unknown types become incoming
				if (calllog.type > Calls.MISSED_TYPE
						|| calllog.type < Calls.INCOMING_TYPE) 
					calllog.type = Calls.INCOMING_TYPE;
				// The map is updated after each create, so a uid repeated in the package is
				// inserted only once, and rows already on the device are skipped.
				if (uid2id.get(calllog.uid()) == null) {
					// 不存在则CREATE
					String id = calllogDao.createCalllog(calllog);
					uid2id.put(calllog.uid(), id);
					calllogRestoreCount++;
				}
				position++;
				// Example: the third row of an entry with local_number 10 gives 0.3, which is
				// shown as 44 percent.
				notifyStepProgress(1f * position / localNumberTotal);
			} catch (UserCancelException e) {
				 result = 1;
				 throw e;
			} catch (Exception e) {
				e.printStackTrace();
				result = 2;
			}
		}
    }
    
    private void doRestoreCalllog() throws IOException, UserCancelException{
        getCalllogPackageFileReader().read(new PackageFileReader.ReaderCallback() {
            @Override
            public void onReadEntry(String entryString)
                    throws IOException, UserCancelException {
                doRestoreCalllog(entryString);
            }
        });
    }
    
    private PackageFileReader getCalllogPackageFileReader() {
        // 如果reader未在构造函数中初始化，则在这里初始化
        if (reader == null && problemResolver != null) {
            // A null path leaves reader null, which triggers the exception below.
            String path = (String) problemResolver.resolve(
                    PROBLEM_NAME_GET_PACKAGE_PATH, null);
            if (path != null)
                reader = new PackageFileReader(path);
        }
        if (reader == null)
            throw new IllegalArgumentException(
                    "PackageFileReader is null, can't read restore files!");
        return reader;
    }

    
    
	@Override
	protected void beforeTask() throws IOException {
		if(problemResolver!=null){
			SDCardBackupUtil.detectTmpFile((String) problemResolver.resolve(PROBLEM_NAME_GET_PACKAGE_PATH, null));
		}else{
			SDCardBackupUtil.detectTmpFile(null);
		}
	}
	
	@Override
	public Bundle getParams() {
		Bundle bundle = super.getParams();
		if (start != 0 && cost != 0) {
			int changed = bundle.getInt("countOfAdd");
			// Adds the count of created rows once the task has run.
			bundle.putInt("countOfAdd", changed + calllogRestoreCount);
		}
		return bundle;
	}

	@Override
	protected void notifyStepProgress(float bili) {
		switch (progressStep) {
		case 1: // 准备
			notifyProgress(0);
			break;
		case PROGRESS_STATUS_TRAVEL: // 预处理
			notifyProgress(bili * 20f);
			break;
		case PROGRESS_STATUS_DB: // 数据库操作
			notifyProgress(20f + bili * 80f);
			break;
		case Integer.MAX_VALUE: { // 完成
			notifyProgress(100f);
			break;
		}
		default: // 其它状态下不应该有log
			LogUtil.e(TAG,"CalllogSDcardRetoreTask notifyStepProgress, this log shoud not be printed, there must be some unexcepted ERROR.");
			break;
		}
	}

    @Override
    protected int getChangeNumber() {
         return countOfAdd + calllogRestoreCount;
    }
    
    @Override
    protected String getDefaultTrackType() {
        return "V1_CALLLOG_SDCARD_RESTORE_DEFAULT_FINISH";
    }
	
	
}
