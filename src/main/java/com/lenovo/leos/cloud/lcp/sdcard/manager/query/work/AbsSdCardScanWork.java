/*
 * Runs a synchronous scan of backup locations and hands the found backups to a listener. start()
 * asks the subclass for candidate locations through getAllBackupDirs, passes each one to
 * doWork(list, file), and that method calls the abstract doWork(file) and keeps the non-null
 * results. The status moves from PENDING to RUNNING to FINISHED. When a listener is set, it is
 * called from a finally block, so it hears about success, an IOException and cancellation alike.
 * The `cancal` flag set by cancal() is checked between steps, and the folder helpers prune empty
 * or zero-size backup folders from storage as they go.
 */
package com.lenovo.leos.cloud.lcp.sdcard.manager.query.work;

import android.content.Context;
import android.os.AsyncTask;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.StringUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue.AppFeatrue;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfo;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AbsSdCardScanWork implements SdCardScanWork{

    protected static final String TAG = "AbsSdCardScanWork";
    private AsyncTask.Status status;
    /**
     * Set by cancal() and read through isCancel(); start() clears it first, so only a cancel made
     * during a running scan has an effect.
     */
    private boolean cancal;
    private SdCardScanWorkListener listener;
    private Context context;
    public AbsSdCardScanWork(){
        this.status = AsyncTask.Status.PENDING;
        this.cancal = false;
        // The context is taken once at construction; validateMetaInfo needs it for the calendar
        // feature check.
        this.context = ContextUtil.getContext();
    }

    @Override
    public void start() {
        status = AsyncTask.Status.RUNNING;
        cancal = false;
        List<BackupInfo> backupInfos = new ArrayList<BackupInfo>();
        // Only an IOException is kept and passed to the listener. Other exceptions still reach the
        // listener through finally and then propagate to the caller.
        IOException error = null;
        try {
            File[] backupDirs = getAllBackupDirs();
            // A null array from the subclass is treated as "nothing to scan", and the listener
            // gets an empty list.
            if(backupDirs != null){
                for(File backupDir : backupDirs){
                    doWork(backupInfos, backupDir);
                }
            }
        } catch (IOException e) {
        	error = e;
            LogUtil.d(TAG, "AbsSdCardScanWork scan exception", e);
        } finally{
            status = AsyncTask.Status.FINISHED;
            if(listener != null){
            	// On cancel, any partial results are discarded, so the listener receives an empty
            	// list together with the true cancel flag.
            	if(isCancel()){
            		backupInfos.clear();
            	}
                listener.finish(backupInfos, cancal , error );
            }
        }
    }

    /**
     * Cancellation is checked both before and after the per-file work, so a result produced after
     * a cancel is not added to the list.
     */
    protected void doWork(List<BackupInfo> backupInfos, File file) throws IOException{
    	if(isCancel()){
    		return;
    	}
        BackupInfo backupInfo = doWork(file);
        if(isCancel()){
    		return;
    	}
        if(backupInfo != null){
            backupInfos.add(backupInfo);
        }
    }

    /**
     * Subclasses return null to leave a location out of the results.
     */
    abstract protected BackupInfo doWork(File file) throws IOException;

    @Override
    public void cancal(){
        cancal = true;
    }

    @Override
    public AsyncTask.Status getStatus(){
        return status;
    }

	public void setListener(SdCardScanWorkListener listener) {
		this.listener = listener;
	}

	/**
	 * Parses the file name as yyyyMMddHHmmss in the default time zone and returns epoch
	 * milliseconds as text. For example, "20150301123000" gives the millis for 1 March 2015
	 * 12:30:00. Any parse failure falls back to the file's lastModified value.
	 */
	protected String getTitleName(File file) {
		try {
			Date date = new SimpleDateFormat("yyyyMMddHHmmss").parse(file
					.getName());
			return String.valueOf(date.getTime());
		} catch (Exception e) {
			return String.valueOf(file.lastModified());
		}
	}

	protected boolean isCancel(){
		return cancal;
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * Returns null for an empty path, for a missing or non-directory root, for an empty listing,
	 * or on cancel. Otherwise it returns the subdirectories that pass validateMetaInfo and still
	 * hold data. It deletes from storage as a side effect.
	 */
	protected List<File> filterPersonalFileWithPath(String path){
		if(StringUtil.isEmpty(path)){
			return null;
		}
		File rootFile = new File(path);
		if(!rootFile.exists() || rootFile.isFile()){
			return null;
		}
		
		File[] files = rootFile.listFiles();
		if(files == null || files.length == 0){
			return null;
		}
		
		List<File> folders = new ArrayList<File>();
		
		//Separate the path meets the requirements directly to the object list. Otherwise, it will be deleted from the SD card.
		for(File file : files){
			if(isCancel()){
				return null;
			}
			if (file.isDirectory()) {
			    if(validateMetaInfo(file)){
			    	// A recognised backup folder that is empty, or whose files total 0 bytes, is
			    	// deleted instead of listed.
			    	if(FileUtils.isEmptyFolder(file)){
			    		FileUtils.deleteFileOrFolder(file);
			    	}else{
			    		long filesize = FileUtils.computeAllFileSizeInFolder(file);
			    		if(0L == filesize){
			    			FileUtils.deleteFileOrFolder(file);
			    		}else{
			    			folders.add(file);
			    		}
			    	}
			    }
			}
		}
		return folders;
	}

	/**
	 * Returns true at the first non-empty child named App, Sms, Calllog, Contact or Mms, or
	 * Calendar when calendar is supported, and stops there. Empty children seen before that match
	 * are deleted. A folder with no listing returns false and is left alone by the caller.
	 */
	private boolean validateMetaInfo(File backup) {
        File[] files = backup.listFiles();
        if(files == null || files.length == 0){
            return false;
        }
        boolean result = false;
        for(File file: files){
            if(FileUtils.isEmptyFolder(file)){
                if(!file.delete()){
                    LogUtil.d(TAG,
                            "AbsSdcardScanWork.validateMetaInfo delete fail."
                                    + file.getAbsolutePath());
                }
            }else{
            	String name = file.getName();
            	if("App".equals(name)){
            		validateAppMetaInfo(file);
            		result = true;
            	}else if("Sms".equals(name)){
            		validateSmsMetaInfo(file);
            		result = true;
            	}else  if (AppFeatrue.initSupportCalendar(context) && "Calendar".equals(name)) {
    				validateCalendarMetaInfo(file);
                    result = true;
                }else if("Calllog".equals(name) 
						|| "Contact".equals(name)
						|| "Mms".equals(name)
						){
            		result = true;
            	}
            	if(result){
            		break;
            	}
            }
        }
        return result;
    }

	/**
	 * Removes zero-length entries first, then removes the Sms folder itself if nothing is left.
	 */
	private void validateSmsMetaInfo(File backupSms) {
		File[] files = backupSms.listFiles();
		if(files != null && files.length > 0){
			for(File sms : files){
				if(sms.length() == 0){
					FileUtils.deleteFileOrFolder(sms);
				}
			}
		}
		if(FileUtils.isEmptyFolder(backupSms)){
			FileUtils.deleteFileOrFolder(backupSms);
		}
	}
	
	private void validateCalendarMetaInfo(File backupCal) {
		File[] files = backupCal.listFiles();
		if(files != null && files.length > 0){
			for(File cal : files){
				if(cal.length() == 0){
					FileUtils.deleteFileOrFolder(cal);
				}
			}
		}
		if(FileUtils.isEmptyFolder(backupCal)){
			FileUtils.deleteFileOrFolder(backupCal);
		}
	}

	/**
	 * Keeps the folder only when it has at least two entries and one of them is app.xml. A folder
	 * holding only app.xml, or a folder without it, is deleted.
	 */
	private void validateAppMetaInfo(File backupApp) {
		 //validate app
        File[] files = backupApp.listFiles();
        if(files != null && files.length > 1){
        	for(File file: files){
        		String name = file.getName();
        		if("app.xml".equals(name)){
        			return;
        		}
        	}
        }
        FileUtils.deleteFileOrFolder(backupApp);
	}
	
	
}
