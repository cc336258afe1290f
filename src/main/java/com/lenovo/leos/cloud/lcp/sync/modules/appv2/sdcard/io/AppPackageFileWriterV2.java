/*
 * Copies each app's package file into a "software" folder under a per-backup export directory,
 * optionally backs up the app's data into a "data" folder, and writes the metadata and protocol
 * text files beside them. The export directory is resolved by prepareExportDir on the first call
 * to copyToFile, writeMetaData or writeToFile and kept in exportDir, so every later call writes
 * into that same directory. When a full path is given, the directory is that path plus "-tmp", and
 * convert2RealFile renames it to drop the suffix. Copy progress goes to a ProgressListener as a
 * 0–90 byte percentage, per-app counts and a signal for each failed app.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.io;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class AppPackageFileWriterV2 extends PackageFileWriter {
    
    private static final String TAG = "AppPackageFileWriterV2";

    private static final int BUFFER_CACHE_SIZE = 4096;
    
    public static final String APP_DIR="software";
    
    public static final String APP_DATA_DIR="data";
    
    /**
     * Callbacks driven by copyToFile; a BusinessException thrown from onUpdate propagates out of
     * the copy loop, is logged and rethrown, and ends the whole copy.
     */
    public interface ProgressListener {
    	
        void onUpdate(int nProgress) throws BusinessException;
        
        void onAppUpdate(int progress,int success);
        
        void onAppDataFailed();
    }
    
    /**
     * Null until prepareExportDir first runs and never reset afterwards, so later timestamps or
     * paths passed to any method are ignored for locating the directory.
     */
    private File exportDir;
    
    public AppPackageFileWriterV2(String modeName, String format) {
        super(modeName, format);
    }
    
    /**
     * Returns the apps that failed: a missing source file, a length mismatch after copying, or a
     * failed data backup; success is incremented only when an app's data backup succeeds.
     */
    public List<AppInfo> copyToFile(List<AppInfo> appInfos, long backupTime, ProgressListener listener, String fileFullPath) 
    		throws IOException, BusinessException {
    	
    	List<AppInfo> failedInfos = new ArrayList<AppInfo>();
    	prepareExportDir(backupTime, appInfos.size(), fileFullPath);
    	
        File appDir = initExportDir(APP_DIR);
        FileOutputStream os = null;
        FileInputStream is = null;
        // The sum of reported sizes is the progress denominator; for example, soFar 450 with total
        // 1000 gives (0.45 * 90) = 40.
        long total = 0;
        for(AppInfo appInfo : appInfos){
        	total += appInfo.getSize();
        }
        int i = 0;
        int success = 0;
        long soFar = 0;
        try {
            while (i < appInfos.size()) {
                LocalAppInfo appInfo = (LocalAppInfo) appInfos.get(i);
                File srcFile = appInfo.asFile();
                // A missing source is reported as failed and skipped before any stream is opened.
                if (srcFile == null || !srcFile.exists()) {
                	updateFailedApp(listener, failedInfos, success, i, appInfo);
                    i++;
                    continue;
                }
                long sourceLength = srcFile.length();
                is = new FileInputStream(srcFile);
                File destFile = new File(appDir, getAppFile(appInfo));
                os = new FileOutputStream(destFile);
                byte b[] = new byte[BUFFER_CACHE_SIZE];
                
                int size = is.read(b, 0, BUFFER_CACHE_SIZE);
                while (size != -1) {  
                    os.write(b, 0, size);
                    size = is.read(b, 0, BUFFER_CACHE_SIZE);
                    soFar += size;
                    listener.onUpdate((int) (((double) soFar / total) * 90));
                } 
                os.flush();
                
                // Comparing lengths after flush detects a short copy; the partial apk is deleted
                // so it does not remain in the backup.
                if(sourceLength != destFile.length()){
                	updateFailedApp(listener, failedInfos, success, i, appInfo);
                	destFile.delete();
                	// Closed here because continue skips the close at the end of the loop body.
                	IOUtil.close(is, os);
                	i++;
                	continue;
                }
                
                if(appInfo.getAppDataSize()>0){
                	File appDataDir = initExportDir(APP_DATA_DIR);
                	if (SDCardBackupUtil.backupDataToSD(appInfo, appDataDir.getPath())) {
                		success ++;
                		// The data archive is expected at packageName + ".tar.ungz"; if it is
                		// missing or empty, the exception ends the whole loop rather than marking
                		// just this app as failed.
                		File appDataFile=new File(appDataDir,appInfo.getPackageName()+".tar.ungz");
                		boolean state=appDataFile.exists() && appDataFile.length() !=0;
                    	if(!state){
                    		// the app data archive is missing or empty
                    		throw new FileNotFoundException("zip app data error! path:"+fileFullPath);
                    	}
                    }else{
                    	updateFailedApp(listener, failedInfos, success, i, appInfo);
                    }
                }
                // For an app whose data backup failed, updateFailedApp has already reported the
                // same index, so the listener sees it twice.
                listener.onAppUpdate(i+1, success);
                IOUtil.close(is, os);
                i++;
            }
        } catch (BusinessException e) {
            LogUtil.w(TAG, e);
            throw e;
        } catch (IOException e) {
            LogUtil.w(TAG, e);
            throw e;
        } finally {
            // Closes the streams still open when an exception leaves the loop.
            IOUtil.close(is, os);
        }
        return failedInfos;
    }

	/**
	 * The parameter named total holds the zero-based index; the listener receives index + 1 as the
	 * processed count.
	 */
	private void updateFailedApp(ProgressListener listener, List<AppInfo> failedInfos,
			int success, int total, LocalAppInfo appInfo) {
		listener.onAppUpdate(total+1, success);
		listener.onAppDataFailed();
		failedInfos.add(appInfo);
	}
    
    private FileOutputStream getFileOutStream(File dir, LocalAppInfo appInfo) throws FileNotFoundException {
        return new FileOutputStream(new File(dir, getAppFile(appInfo)));
    }

    @Override
    public void writeMetaData(final Context context, SdcardBackupMetaInfo metaData) throws IOException {
        OutputStreamWriter writer = null;
        try {
        	// Written with the platform default charset, like the protocol file below.
        	prepareExportDir(metaData.backupTime, metaData.dataNumber, metaData.fileFullPath);
            File file = initExportFile("info.mt");
            writer = new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset());
            writer.write(metaData.toString());
        } finally {
            IOUtil.close(writer);
        }
    }

    @Override
    public void writeToFile(final Context context, Protocol protocol, int current_index, long backupTime,
    		int dataNumber, boolean isLatestFile, String fileFullPath) throws IOException {
        OutputStreamWriter writer = null;
        try {
        	
            prepareExportDir(backupTime, dataNumber, fileFullPath);
            
            File file = initExportFile(SDCardBackupUtil.getExportZipInnerFileName(exportDir));
            writer = new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset());
            writer.write(protocol.toString());
        } finally {
            IOUtil.close(writer);
        }
    }
    
    /**
     * Recomputes the default export path from mode, timestamp, total and format instead of using
     * exportDir; returns false when that directory does not exist.
     */
    public boolean deleteFile(Context context, long timestamp,int backupTotal) throws FileNotFoundException {
        File dir = new File(SDCardBackupUtil.getExportFilePath(modeName, timestamp, backupTotal, format));
        
    	if(dir.exists()){
    		return SDCardBackupUtil.deleteFile(dir);
    	}
    	return false;
    }
    
    private void prepareExportDir(long timestamp,int backupTotal, String fileFullPath)
        throws FileNotFoundException {
        if (exportDir == null) {
        	// With no path given, exportDir is still null here, so new File(null, name) in
        	// initExportDir uses the computed path on its own.
        	if(TextUtils.isEmpty(fileFullPath)){
                String exportDirPath = SDCardBackupUtil.getExportFilePath(modeName, timestamp, backupTotal, format);
                exportDir = initExportDir(exportDirPath);
        	}else{
        		
        		exportDir = initExportDir(fileFullPath+"-tmp");
        	}
        }
    }
    
    @Override
	public boolean convert2RealFile() {
    	// Example: ".../apps-tmp" is renamed to ".../apps"; the last hyphen is the one in "-tmp"
    	// because the path ends with it. Returns false when there is no directory or it is not a
    	// temporary one.
    	if(exportDir!=null && exportDir.exists()){
    		if(exportDir.getAbsolutePath().endsWith("-tmp")){
	    		String end=exportDir.getAbsolutePath();
	    		String realpath=end.substring(0, end.lastIndexOf("-"));
	    		boolean status=exportDir.renameTo(new File(realpath));
	    		LogUtil.d("#####", "convert2RealFile----------"+status);
	    		return status;
    		}
    	}
    	return false;
	}
    
    private File initExportDir(String dirName) {
        File file = new File(exportDir, dirName);
        if (!file.exists()) {
            boolean ok = file.mkdirs();
            // A mkdirs failure is only logged, so the returned File may not exist and the later
            // stream open will fail.
            if (!ok) {
                LogUtil.d(TAG, "mkdirs fail:" + file);
            }
        }
        return file;
    }
    
    private File initExportFile(String name) throws IOException {
        File file = new File(exportDir, name);
        return file;
    }
    
    private String getAppFile(LocalAppInfo appInfo) {
        // Example: package "com.example.app" with version code 12 gives "com.example.app12.apk",
        // with no separator.
        return appInfo.getPackageName() + appInfo.getVersionCode() + ".apk";
    }
 
}
