/*
 * Backs up every birthday into a package file. It queries them all and builds one
 * BirthdayBackupRequest holding the time, the category, the total count and each birthday. It
 * writes the meta info and that request through PackageFileWriter into a temporary file, and
 * renames it to the real file on success. Files in the birthday head-icon directory are copied
 * into a photoIcon folder beside the package. The result field collects status codes, and any
 * nonzero value or an escaping exception makes startTask delete the temporary file instead.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.ConcurrentExecutor;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.CalendarBackupComposer.CalendarSupportListenr;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport.protocal.BirthdayBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.CalendarSupportUriManager;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.BirthDay;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONException;

/**
 * 本地备份控制器
 */
public class BirthdaySDcardBackupTask extends AbsCalendarSDCardTask{
    private static final String TAG = "BirthdaySDcardBackupTask";
    private Context mContext;
    private int birthdayCount = 0;            //已备份的生日数目
    private int localTotalNumber = 0;       // 本地生日总数
    /**
     * Backup time, written into the meta info and the request and passed to the writer for the
     * file.
     */
    private long fileNameTime;
    private PackageFileWriter writer;
    private List<BirthDay> allLeBirthdays = null;    //缓存待备份的生日
    /**
     * Zero is the only value that lets startTask keep the written package.
     */
    private int result;
    private CalendarSupportListenr listenr;
    
    public BirthdaySDcardBackupTask(String fileFullPath,CalendarSupportListenr listenr){
        // Uses the current time as the backup time.
        this(fileFullPath,System.currentTimeMillis(),listenr);
    }
    
    public BirthdaySDcardBackupTask(String fileFullPath){
    	this(fileFullPath,null);
    }
    
    public BirthdaySDcardBackupTask(String fileFullPath, long fileNameTime,CalendarSupportListenr listenr){
        this.fileNameTime = fileNameTime;
        this.fileFullPath = fileFullPath;
        // One writer per task instance; startTask always closes it in its finally block.
        writer = new PackageFileWriter(MODE_NAME, TMP_EXPORT_FORMAT);
        mContext = ContextUtil.getContext();
        this.listenr = listenr;
    }
    
    /**
     * Overall order: check for a temp file, query, build the request, write the file, then close
     * the writer. After closing, the file is either kept or deleted.
     */
    public void startTask() throws IOException, UserCancelException{
        start = System.currentTimeMillis();
        boolean finished = false;
        try{
            beforeTask();
            allLeBirthdays = birthdayDao.queryAllBirthDays();
            // A null or empty list sets result to 110 and returns. The finally block then closes
            // the writer and deletes the temporary file, so no package is produced.
            if(allLeBirthdays == null || allLeBirthdays.size()<=0){
                result = 110;
                return;
            }
            BirthdayBackupRequest backupRequest = buildSDCardBackup();
            // When the request has no data nothing is written, yet finished becomes true and, with
            // result still 0, the file is still converted.
            if(backupRequest.hasBackupData()){
                writeToFile(backupRequest);
            }
            finished = true;
        } finally {
            try {
                // The writer is closed before the keep-or-delete decision; a failed close sets
                // result to 2, which discards the file.
                writer.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "startTask IOException", e);
                result = 2;
            }
            // finished stays false when any exception, including UserCancelException, left the try
            // block.
            if (result != 0 || !finished) {
                deleteBackupFile();
            } else {
               writer.convert2RealFile();
            }
            cost = System.currentTimeMillis() - start;
        }
    }
    
    /**
     * With an empty path the writer locates the temporary file from fileNameTime; otherwise the
     * path plus ".tmp" is deleted directly.
     */
    private void deleteBackupFile(){
        try {
        	if (TextUtils.isEmpty(fileFullPath)) {
        		writer.deleteFile(mContext, fileNameTime, fileFullPath + ".tmp"); // 发生异常的时候删除已经生成的文件
        	} else {
        		File file = new File(fileFullPath + ".tmp");
        		if (file.exists()) {
        			file.delete();
        		}
        	}
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "clearIncompleteFile FileNotFoundException", e);
        }
    }
    
    /**
     * Meta info is written before the data. An IOException from either write sets result to 7, and
     * startTask then deletes the file.
     */
    private void writeToFile(BirthdayBackupRequest backupRequest){
        try {
            writeMetaInfo();
            writer.writeToFile(mContext, backupRequest, 1, fileNameTime, localTotalNumber, true, this.fileFullPath);
        } catch (IOException e) {
            result = 7;
        }
    }
    
    private void writeMetaInfo() throws IOException{
        SdcardBackupMetaInfo metaInfo = new SdcardBackupMetaInfo();
        metaInfo.backupTime = fileNameTime;
        metaInfo.fileFullPath = this.fileFullPath;
        metaInfo.dataNumber = localTotalNumber;
        metaInfo.moduleName = "CalendarSupportBirthday";
        writer.writeMetaData(mContext,metaInfo);
    }
    
    /**
     * Birthdays are added in query order, and progress is reported after each count step. Example:
     * 3 birthdays give progress(1,3), (2,3), (3,3).
     */
    private BirthdayBackupRequest buildSDCardBackup() throws UserCancelException{
        BirthdayBackupRequest backupRequest = new BirthdayBackupRequest();
        try {
            backupRequest.putTimeToJSONroot(fileNameTime);
            backupRequest.putCatogaryToJSONroot("CalendarSupportBirthday");
        } catch (JSONException e) {
            result = 2;
        }
        
        int totalCount = allLeBirthdays.size();
        for (BirthDay birthday:allLeBirthdays) {
            birthdayCount++;
            if (listenr != null) {
				listenr.progress(birthdayCount, totalCount);
			}
            
            backupRequest.add(birthday);
            
            // 保存localTotalNumber
            if (localTotalNumber == 0) {
                localTotalNumber = totalCount;
                try {
                    backupRequest.putLocalTotalNumber(localTotalNumber);
                } catch (JSONException e) {
                    LogUtil.e(TAG,"buildSDCardBackup JSONException",e);
                    result = 2;
                }
            }
        }
        
        // Icons are copied only after every birthday has been added.
        checkCopyPhotoIcon();
        
        
        return backupRequest;
    }
    
    /**
     * Copies every file in the head-icon directory into photoIcon beside the package, creating
     * that folder first. If the source directory is absent or empty, nothing is copied. A failure
     * on one file is printed, and the remaining files are still copied.
     */
    private void checkCopyPhotoIcon() {
		String path = CalendarSupportUriManager.BirthdayHeadIconDirPath;
		File dir = new File(path);
		if (!(dir.exists()&&dir.isDirectory())) {
			return;
		}
		
		File zipFile = new File(fileFullPath);
		File parentFile = zipFile.getParentFile();
		File photoDir = new File(parentFile+"/photoIcon");
		if (!photoDir.exists()){
			photoDir.mkdirs();
		}
		
		File[] files = dir.listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		
		for (File file : files) {
			File to = new File(photoDir,file.getName());
			try {
				InputStream from = new FileInputStream(file);
				OutputStream toOuts;
				try {
					toOuts = new FileOutputStream(to);
				} catch (IOException e) {
					// Closes the opened input before rethrowing, so the outer catch only has to
					// log the failure.
					from.close();
					throw e;
				}
				IOUtil.fromTo(from, toOuts, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies one birthday's icon into photoIcon under its photo-uri name. The source is normally
	 * inside the head-icon directory. When the uri contains the calendar cache path, the uri
	 * itself is the source. A missing or zero-length source file is skipped.
	 */
	private void writerPhotoIcon(BirthDay birthday) {
        String photoUri = birthday.getPhotoUri();
        if (TextUtils.isEmpty(photoUri)) {
			return;
		}
        
        String path = CalendarSupportUriManager.BirthdayHeadIconDirPath + File.separator + photoUri;
        //有些生日的头像在cache目录下，path为完整路径，icon为文件名
        if (photoUri.indexOf("/Android/data/com.lenovo.calendar/cache/tmp") >=0) {
			path = photoUri;
		}
        
        File file = new File(path);
        if (!file.exists()) {
        	return;
        }
        if (file.length() <= 0){
        	return;
        }
        
        File zipFile = new File(fileFullPath);
		File parentFile = zipFile.getParentFile();
		File photoDir = new File(parentFile+"/photoIcon");
		photoDir.mkdirs();
		
		File to = new File(photoDir,photoUri);
		try {
			InputStream from = new FileInputStream(file);
			OutputStream toOuts = new FileOutputStream(to);
			IOUtil.fromTo(from, toOuts, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Deletes the temporary file on a background executor and returns at once. It sets no state
	 * that startTask reads.
	 */
	public void cancel(){
        ConcurrentExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writer.deleteFile(mContext, fileNameTime, fileFullPath + ".tmp");
                } catch (FileNotFoundException e) {
                    LogUtil.e(TAG, "cancel JSONException", e);
                }
            }
        });
    }
	
	protected void beforeTask() throws IOException {
		// An empty path is passed on as null.
		if (!TextUtils.isEmpty(fileFullPath)) {
			SDCardBackupUtil.detectTmpFile(fileFullPath);
		} else {
			SDCardBackupUtil.detectTmpFile(null);
		}
	}

}
