/*
 * Backs up every local call log to a package file on the SD card. startLeSyncTask first counts
 * rows through the call log content provider and sets result 110 when there are none. Otherwise it
 * resolves the target path and time, traverses the DAO into one CalllogBackupRequest and, if that
 * holds data, writes meta info and the request through PackageFileWriter to a ".zip.tmp" file. The
 * finally block closes the writer and then, under the writer lock it shares with cancel, deletes
 * the temporary file on any nonzero result or renames it to its real name.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.sdcard.task;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.ConcurrentExecutor;
import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol.CalllogBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

public class CalllogSDcardBackupTask extends CalllogSDCardTask {
	
	private PackageFileWriter writer;
	private static final String TAG = "CalllogSDcardBackupTask";
	public static final String CALLLOG_BACKUP_FILE_FULL_PATH = "CalllogBackupFileFullPath";
	private String fileFullPath;//备份文件全路径
	private long fileNameTime;
	/**
	 * Set once the temporary file has been renamed; cancel reads it under the writer lock so that
	 * it does not delete a finished backup.
	 */
	private boolean converted;

	 private int calllogCount;
	 /**
	  * Taken from the DAO's count on the first visit, then written both as local_number and as the
	  * meta data count.
	  */
	 private int localTotalNumber;//本地通话记录总数
	 
	 private static final String[] CALLLOG_FIELDS = new String[] {
	        Calls._ID, Calls.TYPE, Calls.DATE, Calls.DURATION, Calls.NUMBER,
	        Calls.CACHED_NAME, Calls.CACHED_NUMBER_LABEL, Calls.CACHED_NUMBER_TYPE,
	        Calls.NEW,
	    };
    public CalllogSDcardBackupTask() {
        super(TaskID.BackupTaskID.CALLLOG);
        calllogCount = 0;
        localTotalNumber = 0;
        writer = new PackageFileWriter(CalllogSDCardTask.MODE_NAME,
        		CalllogSDCardTask.TMP_EXPORT_FORMAT);
    }

    @Override
    protected void startLeSyncTask() throws UserCancelException, IOException {
        start = System.currentTimeMillis();
        converted = false;
        setProgressStep(1);
        try{
        	beforeTask();
        	int calllogNumber=doQuaryLocalCalllogNumber(mContext);
        	if(calllogNumber<=0){//如果本地没有通话记录
                result = 110;
        	}else{
        		resovleBackupFilePath();//判断文件备份路径
        		 //构造通话记录数据
                CalllogBackupRequest requestBody = buildSDCardBackupCalllog();
                if(requestBody.hasBackupData()){
                    writeToFile(requestBody);
                }
        	}
        }finally{
        	 // Switching to the final step before cleanup makes any later notifyStepProgress call
        	 // report 100.
        	 setProgressStep(Integer.MAX_VALUE);

	        try {
	              writer.close();
	        } catch (IOException e) {
	            LogUtil.e(TAG, "startTask IOException", e);
	            result = 2;
	        }

	        synchronized (writer) {
	            // A cancel that caused no error of its own still ends as result 1, which sends the
	            // file to deletion below.
	            if (result == 0 && isCancelled()) {
	                result = 1;
	            }
	            if (result != 0) {
	                deleteBackupFile();
	            } else {// 转为真正的文件名
	                writer.convert2RealFile();
	                converted = true;
	            }
	        }
	        // cost is only set here, so getParams adds its values only after this block has run.
	        cost = System.currentTimeMillis() - start;
        }
      
    }

	private void resovleBackupFilePath() {
		if(problemResolver!=null){
			// Both values come from the resolver; when the resolver is null they keep their
			// earlier values.
			fileFullPath = (String)problemResolver.resolve(CALLLOG_BACKUP_FILE_FULL_PATH, null);
			// An Integer or null returned for this key is not a Long, so the current time is used
			// instead.
			Object typeTime = problemResolver.resolve("CONTACT_BACKUP_FILE_TIME", null);
			if(typeTime instanceof Long){//时间参数非法时使用当前时间
				fileNameTime =(Long)typeTime;
			}else{
				fileNameTime = System.currentTimeMillis();
			}
		}
	}

	private void deleteBackupFile() {
		try {
        	// Without a resolved path, deletion is handed to the writer together with
        	// fileNameTime; with a path, the ".tmp" sibling of that path is removed directly.
        	if(TextUtils.isEmpty(fileFullPath)){
              writer.deleteFile(mContext, fileNameTime,fileFullPath+".tmp");
        	}else{
        		File file = new File(fileFullPath+".tmp");
        		if(file.exists()){
        			file.delete();
        		}
        	}
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "clearIncompleteFile FileNotFoundException", e);
        }
	}

	private void writeToFile(CalllogBackupRequest requestBody) {
		try {
			// Checked before writing so that a cancel during traversal stops here. The
			// UserCancelException becomes result 1, and an IOException becomes result 7.
			if (isCancelled()) {
	        	throw new UserCancelException();
	        }
			writeMetaInfo();
			writer.writeToFile(mContext, requestBody,1,fileNameTime,localTotalNumber,true,fileFullPath);
		} catch (IOException e) {
			result = 7; 
		}catch (UserCancelException e) {
			result = 1; 
        }
	}
	
	private void writeMetaInfo() throws IOException{
		SdcardBackupMetaInfo meta = new SdcardBackupMetaInfo();
		meta.backupTime = fileNameTime;
		meta.fileFullPath = fileFullPath;
		meta.dataNumber = localTotalNumber;
		meta.moduleName = "Calllog";
		writer.writeMetaData(mContext, meta);
	}

	private CalllogBackupRequest buildSDCardBackupCalllog()
            throws UserCancelException {
        // A JSON failure on the root values sets result 2, but the traversal still runs.
        final CalllogBackupRequest requestBody = new CalllogBackupRequest("-1");
        try {
        	requestBody.putTimeToJSONroot(fileNameTime);
        	requestBody.putCatogaryToJSONroot("Calllog");
        } catch (JSONException e1) {
            result = 2;
        }

        setProgressStep(PROGRESS_STATUS_DB);
        // 遍历通话记录
        calllogDao.traverseAllCalllog(new CalllogDao.Visitor() {
            @Override
            public boolean onVisit(Calllog calllog, int position, int count) {
                // Example: position 49 of count 100 gives 0.5, which the DB step maps to 60
                // percent.
                notifyStepProgress(1f * (position + 1) / count);
                requestBody.addCalllog(calllog);
                // After traversal this equals the number of rows visited, which getParams and
                // getChangeNumber add to countOfAdd.
                calllogCount = position + 1;
                // The count is recorded only on the first visit; it stays 0 if no row was visited.
                if (localTotalNumber == 0) {
                    localTotalNumber = count;
                    try {
                        requestBody.putLocalTotalNumber(localTotalNumber);
                    } catch (JSONException e) {
                        LogUtil.e(TAG, "buildSDCardBackupCalllog JSONException", e);
                        result = 2;
                    }
                }
                // Returns false once the task is cancelled.
                return !isCancelled();
            }
        }, Calls.DATE);
        return requestBody;
    }

    public int doQuaryLocalCalllogNumber(Context context) {
       int calllogNumber = 0;
       Cursor callLogCursor = null;
   	try {
   		// Only the row count is used. A null cursor or any exception leaves the result at 0, and
   		// the cursor is closed in every case.
   		callLogCursor = context.getContentResolver().query(Uri.parse("content://call_log/calls"), CALLLOG_FIELDS, null, null,Calls.DATE);
   		if (callLogCursor != null) {
   			calllogNumber = callLogCursor.getCount();
   		}
   	} catch (Exception e) {
   		e.printStackTrace();
   	} finally {
   		DBUtil.close(callLogCursor);
   	}
   	return calllogNumber;
    }

  @Override
	public Bundle getParams() {
		Bundle bundle = super.getParams();
		// Both timers are nonzero only after startLeSyncTask has reached its finally block, so a
		// task that has not run returns the parent's bundle unchanged.
		if (start != 0 && cost != 0) {
			int changed = bundle.getInt("countOfAdd");
			bundle.putInt("countOfAdd", changed + calllogCount);
			bundle.putString("key_backup_file_path", writer.getRealFileName());
		}
		return bundle;
	}

	@Override
	public void cancel() {
		super.cancel();//如果是取消，就要删除备份文件
		// Deletion runs on another thread and takes the writer lock, so it cannot interleave with
		// the rename in startLeSyncTask.
		ConcurrentExecutor.execute(new Runnable() {
			public void run() {
				synchronized (writer) {
					if (converted) {
						return;
					}
					try {
						writer.deleteFile(mContext, fileNameTime,fileFullPath+".tmp");
					} catch (FileNotFoundException e) {
						LogUtil.e(TAG, "cancel JSONException", e);
					}
				}
			}
		});
	}

	@Override
	protected void beforeTask() throws IOException {
		if(problemResolver!=null){
			Object calllogFullPath = problemResolver.resolve(CALLLOG_BACKUP_FILE_FULL_PATH, null);
			// detectTmpFile receives the resolved path only when it is a String, and null
			// otherwise.
			if(calllogFullPath instanceof String){
				SDCardBackupUtil.detectTmpFile((String) calllogFullPath);
			}else{
				SDCardBackupUtil.detectTmpFile(null);
			}
		}else{
			SDCardBackupUtil.detectTmpFile(null);
		}
	}
	@Override
	protected void notifyStepProgress(float bili) {
		// Backup sets steps 1, PROGRESS_STATUS_DB and Integer.MAX_VALUE; any other step, including
		// PROGRESS_STATUS_TRAVEL, falls to the logged default.
		switch (progressStep) {
		case 1: 
			notifyProgress(0);
			break;
		case PROGRESS_STATUS_DB: 
			// The DB step spans 20 to 100 percent.
			notifyProgress(20f + bili * 80f);
			break;
		case Integer.MAX_VALUE: { 
			notifyProgress(100f);
			break;
		}
		default: 
			LogUtil.e(TAG,"CalllogSDcardBackupTask notifyStepProgress, this log shoud not be printed, there must be some unexcepted ERROR.");
			break;
		}
	}

    @Override
    protected int getChangeNumber() {
         return countOfAdd + calllogCount;
    }
    
    @Override
    protected String getDefaultTrackType() {
        return "V1_CALLLOG_SDCARD_BACKUP_DEFAULT_FINISH";
    }
}
