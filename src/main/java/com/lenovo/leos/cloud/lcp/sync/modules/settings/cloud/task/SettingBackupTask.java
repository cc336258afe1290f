/*
 * Backs up the device settings to the cloud. SettingService writes a package file through
 * SettingPackageFileWriter and also returns a JSON object of setting keys; that JSON travels as
 * the "data" meta field, and the package file is the upload body. startTask steps through the
 * DIFF_DB, DIFF_NET, BACKUP_DB and BACKUP_NET phases, and notifySubProgress maps each phase onto
 * part of a 0 to 100 scale.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.entity.FileEntity;
import com.lenovo.leos.cloud.lcp.file.entity.MetaInfo;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesFileAPIImpl;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.pack.SettingPackageFileWriter;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.service.SettingService;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class SettingBackupTask extends SettingTaskAdapter{
	private static final String TAG = "SettingBackupTask";
    private SettingService service;
	private SettingPackageFileWriter writer;

    public SettingBackupTask() {
    	super(TaskID.BackupTaskID.SETTING);
	}

    @Override
	public void startTask() throws UserCancelException, IOException{
	    start = System.currentTimeMillis();
		writer = new SettingPackageFileWriter();
		service = new SettingService();
		setProgressStatus(1);
		try{
			this.setProgressStatus(STATUS_ONGOING_DIFF_DB);
	        FileEntity<MetaInfo> file = this.buildSettingUploadEntity();
	        this.setProgressStatus(STATUS_ONGOING_DIFF_NET);
	    	ProfilesFileAPIImpl<Entity<MetaInfo>> up = ProfilesFileAPIImpl.getInstance(mContext);
	    	this.setProgressStatus(STATUS_ONGOING_BACKUP_DB);
	    	// Upload progress comes in through uploadListener while the status is BACKUP_DB, so it
	    	// fills the 15 to 95 range.
	    	up.upload(uploadListener, file);
	    	
	    	LogUtil.d("####", "upload result:"+result);
	        this.setProgressStatus(STATUS_ONGOING_BACKUP_NET);
		}finally{
			// This runs even when building or uploading throws, so the package file is always
			// closed and deleted, and cost is recorded for failed runs too.
			writer.close();
			writer.removePackageFile();//don't leave junk file.
			cost = System.currentTimeMillis() - start;
		}
		if(result == 0 || result == 110){
			// Integer.MAX_VALUE matches no case, so the new phase's own notification reaches the
			// default branch. The notifySubProgress(1) before it still reports 100 for BACKUP_NET.
			setProgressStatus(Integer.MAX_VALUE);
		}
	}
    
	/**
	 * create and return need backup file.
	 */
	private FileEntity<MetaInfo> buildSettingUploadEntity() throws IOException {
		ProfilesMetaInfo metaInfo = new ProfilesMetaInfo("settingAppConfig");
		
		JSONObject content = service.buildAllSettingKey(writer);
		// The writer is closed before its path is wrapped, so everything buildAllSettingKey wrote
		// is in the file when it is uploaded.
		writer.close();
		// Under DIFF_DB this reports 5 * 0.5 = 2.5.
		this.notifySubProgress(0.5F);
		metaInfo.set("data", content);
		File file = new File(writer.getPackageFilePath());
        FileEntity<MetaInfo> entity = new FileEntity<MetaInfo>(file,metaInfo,"application/zip");
		return entity;
	}
	
	private ProgressListener uploadListener = new ProgressListener() {
		
		@Override
        public void onStart(Bundle results) {
            //ignore
        }
        
        @Override
        public void onProgress(long progress, long amount, Bundle results) {
            //ignore
        }
        
        @Override
        public void onSubProgress(long subProgress, long amount, Bundle results) {
            // Only sub-progress is passed on. For example, 300 of 1200 gives 0.25, which shows as
            // 15 + 0.25 * 80 = 35 during BACKUP_DB. An amount of 0 gives a float NaN or Infinity
            // rather than an exception.
            SettingBackupTask.this.notifySubProgress((float)subProgress/(float)amount);
        }
        
        
        @Override
        public void onFinish(Bundle results) {
        	//ignore
        }

    };
    
    
    @Override
	protected void notifySubProgress(float stepProgress) {
		// Each phase covers one part of the scale: DIFF_DB 0 to 5, DIFF_NET 5 to 15, BACKUP_DB 15
		// to 95, and BACKUP_NET a flat 100. Status 1 reports 0.
		switch (progressStatus) {
		case 1:
			this.notifyProgress(0 * 1);
			break;
			
		case STATUS_ONGOING_DIFF_DB:
			this.notifyProgress(5 * stepProgress);
			break;
			
		case STATUS_ONGOING_DIFF_NET:
			this.notifyProgress(5+(stepProgress*10));
			break;
			
		case STATUS_ONGOING_BACKUP_DB:
			this.notifyProgress(15+(stepProgress*80));
			break;
			
		case STATUS_ONGOING_BACKUP_NET:
			this.notifyProgress(100 * 1);
			break;
			
		default:
			LogUtil.w(TAG, "notifyStepProgress stepProgress paramter ERROR");
			break;
		}
	}
}
