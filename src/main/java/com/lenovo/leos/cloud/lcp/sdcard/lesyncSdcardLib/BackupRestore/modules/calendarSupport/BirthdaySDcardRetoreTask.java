/*
 * Restores birthdays from a package file. After beforeTask and an existence check, it empties the
 * birthday table and loads sync metadata through the base class. It then reads each JSON entry of
 * the package, inserts its birthdays and links each one to its sync record. After each entry's
 * birthdays, the icon files in photoIcon beside the package are copied into the head-icon
 * directory. A failure on one item sets result and the loop continues, while cancellation sets
 * result and is rethrown, stopping the read.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.CalendarBackupComposer.CalendarSupportListenr;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport.protocal.BirthdayRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.CalendarSupportUriManager;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.BirthDay;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class BirthdaySDcardRetoreTask extends AbsCalendarSDCardTask {
	private int BirthdayCount = 0;            //已恢复的生日数目
    private int localTotalNumber = 0;       // 备份中的生日总数
    private long fileNameTime;
    private PackageFileReader reader;
    private int result;
    private Context mContext;
    private CalendarSupportListenr listenr;
    
    public BirthdaySDcardRetoreTask(String fileFullPath,CalendarSupportListenr listenr){
        this.fileFullPath = fileFullPath;
        // The reader is bound to the package path at construction.
        this.reader = new PackageFileReader(fileFullPath);
        this.mContext = ContextUtil.getContext();
        
        this.listenr = listenr;
    }
    
    /**
     * The birthday table is cleared and the sync metadata loaded before any insert, so
     * insertSyncMetadata can find each sid. A missing backup file ends the task with result 8
     * before the table is cleared.
     */
    public void startTask() throws IOException, UserCancelException{
        start = System.currentTimeMillis();
        try{
        	beforeTask();
        	File file = new File(fileFullPath);
        	if(!file.exists()) { result = 8; return; }
        	
        	birthdayDao.deleteAll();
        	//获取同步信息
        	initSyncMetadata();
        	
        	// Entries are handled one at a time through the reader's callback.
        	doRestoreBirthday();
        } finally {
            cost = System.currentTimeMillis() - start;
        }
    }
    
    private void doRestoreBirthday(String jsonText) throws FileNotFoundException,UserCancelException {
    	BirthdayRestoreResponse birthdayZipRespone = new BirthdayRestoreResponse(jsonText);
    	
    	// Overwritten for each entry, so progress totals refer to the current entry only.
    	localTotalNumber = birthdayZipRespone.getLocalNumber();
        if(localTotalNumber == 0){
            return;
        }
        save(birthdayZipRespone);
    }
    
    
    /**
     * The counter restarts for each entry. Example: an entry with 4 birthdays reports
     * progress(1,4) through (4,4).
     */
    private void save(BirthdayRestoreResponse birthdayZipRespone) throws UserCancelException {
        List<BirthDay> lstCallLogs = birthdayZipRespone.getAllBirthDay();
        int i=0;
        for(BirthDay item : lstCallLogs) {
            try {
            	if(isCancelled()){
            		throw new UserCancelException();
            	}
            	
            	long ret = birthdayDao.insertBirthDay(item);
            	// The id returned by the insert becomes the cid recorded against the birthday's
            	// sid.
            	insertSyncMetadata(ret,item.getSid());
            	i++;
            	
            	listenr.progress(i, localTotalNumber);
            } catch(UserCancelException e) {
                result = 1;
                throw e;
            } catch(Exception e){
            	e.printStackTrace();
            	result = 2;
            }
        }
        
        checkCopyPhotoIcon();
    }

	/**
	 * Creates the head-icon directory even when there is nothing to copy. Same-named files already
	 * there are overwritten. A failure on one file is printed, and the others are still copied.
	 */
	private void checkCopyPhotoIcon() {
		String toPath = CalendarSupportUriManager.BirthdayHeadIconDirPath;
		File dir = new File(toPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		File zipFile = new File(fileFullPath);
		File parentFile = zipFile.getParentFile();
		File photoDir = new File(parentFile+"/photoIcon");
		if (!(photoDir.exists()&&photoDir.isDirectory()) ) {
			return;
		}
		
		File[] files = photoDir.listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		
		for (File file : files) {
			File to = new File(dir,file.getName());
			try {
				InputStream from = new FileInputStream(file);
				OutputStream toOuts;
				try {
					toOuts = new FileOutputStream(to);
				} catch (IOException e) {
					// Closes the input before rethrowing so the outer catch only logs.
					from.close();
					throw e;
				}
				IOUtil.fromTo(from, toOuts, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void doRestoreBirthday() throws IOException, UserCancelException {
        reader.read(new PackageFileReader.ReaderCallback() {
            
            @Override
            public void onReadEntry(String jsonText) throws IOException, UserCancelException {
                doRestoreBirthday(jsonText);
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
	
    private boolean isCancelled() {
    	return false;
    }
}
