/*
 * Finds backup files and folders on internal and external storage on a background thread and
 * reports them to a Handler, grouped by kind. startScan launches a ScanThread that collects
 * personal-data entries, .bk files, older zip files and app backup folders. Each found file or
 * folder becomes a BackupFilePreview, and each group is sorted newest first. The groups go into
 * one map that is posted as message 1282. mObject guards the Handler and the current-thread
 * reference, so quitScan, setHandler and the thread's final send cannot interleave. Cancellation
 * is cooperative: the scanning loops poll a flag and give up partway.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class BackupFileScanner
{
    private static final String CLASS_TAG = "BackupRestore/BackupFileScanner";
    /**
     * Non-null while a scan is treated as in flight; quitScan clears it, and the thread also
     * clears it at the end of run if it is still the current one.
     */
    private ScanThread mScanThread;
    private Handler mHandler;
    /**
     * Lock shared by setHandler, quitScan and the end of ScanThread.run, so a result is never
     * posted to a Handler that has just been replaced or after quitScan has returned.
     */
    private Object mObject = new Object();
    private Context mContext = null;
    /**
     * A null handler is only logged here; the scan still runs, but its result is dropped unless
     * setHandler supplies a handler before the thread sends.
     */
    public BackupFileScanner(Context context ,Handler handler)
    {
        mHandler = handler;
        mContext = context;
        if(mHandler == null)
        {
            MyLogger.logE(CLASS_TAG, "constuctor maybe failed!cause mHandler is null");
        }
    }

    /**
     * Taken under mObject so the swap happens either wholly before or wholly after the send in
     * run, never in the middle of it.
     */
    public void setHandler(Handler handler)
    {
        synchronized(mObject)
        {
            mHandler = handler;
        }
    }
    
    /**
     * 判断是不是正在扫描文件
     */
    public boolean isScanning()
    {
        // True from startScan until quitScan runs or the thread finishes its cleanup at the end of
        // run.
        return mScanThread != null;
    }
    
    /**
     * Each call creates a fresh thread and makes it the current one without canceling an earlier
     * one; because run only clears the reference when it still points to itself, an older thread
     * finishing later leaves the newer scan marked as scanning.
     */
    public void startScan()
    {
        mScanThread = new ScanThread();
        mScanThread.start();
    }
    
    /**
     * Setting the flag under mObject means that once this returns, the send block in run will see
     * the cancel and post nothing. The thread itself may keep walking folders until its next flag
     * check.
     */
    public void quitScan()
    {
        synchronized(mObject)
        {
            if (mScanThread != null)
            {
                mScanThread.cancel();
                mScanThread = null;
                MyLogger.logV(CLASS_TAG,"quitScan");
            }
        }
    }
    
    /**
     * 扫描文件并生成展示结点
     */
    private class ScanThread extends Thread
    {
        /**
         * Polled by every filter loop and between the directory steps; once set, most helpers
         * return null instead of a partial result.
         */
        boolean mIsCanceled = false;
        public void cancel()
        {
            mIsCanceled = true;
        }

        /**
         * Drops empty folders. It returns null for null or empty input and on cancel; otherwise it
         * returns an array, which may be empty if every entry was an empty folder.
         */
        private File[] filterFile(File[] files)
        {
            if(files == null || files.length == 0)
            {
                return null;
            }
            List<File> fileArr = new ArrayList<File>();
            for(File item : files)
            {
                if(mIsCanceled)
                    break;
                if(FileUtils.isEmptyFolder(item))
                {
                    continue;
                }
                else
                {
                    // 添加到结果集
                    fileArr.add(item);
                }
            }
            if(mIsCanceled)
                return null;
            return fileArr.toArray(new File[0]);
        }
        /**
         * Returns null for a null path, a cancel, a missing directory or an empty listing, so
         * callers cannot tell these cases apart.
         */
        private File[] scanBackupFiles(String path)
        {
            if(path == null || mIsCanceled)
            {
                return null;
            }
            File root = new File(path);
            if(!root.exists())
            {
                return null;
            }
            File[] files = root.listFiles();
            if(files == null || files.length == 0)
            {
                return null;
            }
            return filterFile(files);
        }
        /**
         * There is no exists check here; a missing directory makes listFiles return null, which is
         * caught by the null test below.
         */
        private List<File> filterFileWithPath(String path)
        {
            if(StringUtil.isEmpty(path))
            {
                return null;
            }
            File root = new File(path);
            File[] files = root.listFiles();
            if(files == null)
            {
                return null;
            }
            List<File> fileArr = new ArrayList<File>();
            for(File item : files)
            {
                if(mIsCanceled)
                    break;
            	if(FileUtils.isEmptyFolder(item))
            	{
            		continue;
            	}
            	else
                {
                    fileArr.add(item);
                }
            }
            if(mIsCanceled)
                return null;
            return fileArr;
        }
        
        /**
         * Keeps only non-empty entries whose extension is "bk" in any case and whose length is at
         * least 16 bytes. For example, "a.BK" of 20 bytes is kept, while "b.bk" of 10 bytes and
         * "c.txt" are skipped.
         */
        private List<File> filterJsonFileWithPath(String path)
        {
            if(StringUtil.isEmpty(path))
            {
                return null;
            }
            File root = new File(path);
            if(!root.exists())
            {
                return null;
            }
            File[] files = root.listFiles();
            if(files == null || files.length == 0)
            {
                return null;
            }
            List<File> fileArr = new ArrayList<File>();
            for(File item : files)
            {
                if(mIsCanceled)
                    break;
                if(item == null)
                {
                    continue;
                }
            	if(FileUtils.isEmptyFolder(item))
            	{
            		continue;
            	}
            	else
                {
                    String name1 = FileUtils.getExt(item);
                    if(item.length() >= 16L &&
                    		name1 != null && name1.equalsIgnoreCase("bk"))
                    {
                        fileArr.add(item);
                    }
                }
            }
            if(mIsCanceled)
                return null;
            return fileArr;
        }
        //扫所有的json备份文件
        private File[] scanAllJsonBackupFiles()
        {
            // Lists four directories in a fixed order and concatenates their matches: internal
            // then external BackupAndRestore/backup, then internal then external backup. A missing
            // root skips its two steps. The result is an empty array rather than null, so run
            // always adds the "jsonData" key.
            List<File> fileArr = new ArrayList<File>();
            //置顶路径
            String intRoot = SDCardUtils.getInternelCardPath(mContext);
            String extRoot = SDCardUtils.getExternelCardPath(mContext);
            //sdcard的扫面路径
            String path= null;
            List<File> subfileArr =null;
            if(intRoot != null && !mIsCanceled)
            {
                path = intRoot + File.separator + "BackupAndRestore"
                        +File.separator+"backup";
                subfileArr = filterJsonFileWithPath(path);
                if(subfileArr != null)
                {
                    fileArr.addAll(subfileArr);
                }
            }
            if(extRoot != null && !mIsCanceled)
            {
                path = extRoot + File.separator + "BackupAndRestore"
                        +File.separator+"backup";
                subfileArr = filterJsonFileWithPath(path);
                if(subfileArr != null)
                {
                    fileArr.addAll(subfileArr);
                }
            }
            //置顶路径
            if(intRoot != null && !mIsCanceled)
            {
                path = intRoot + File.separator +"backup";
                subfileArr = filterJsonFileWithPath(path);
                if(subfileArr != null)
                {
                    fileArr.addAll(subfileArr);
                }
            }
            if(extRoot != null && !mIsCanceled)
            {
                path = extRoot + File.separator +"backup";
                subfileArr = filterJsonFileWithPath(path);
                if(subfileArr != null)
                {
                    fileArr.addAll(subfileArr);
                }
            }
            return fileArr.toArray(new File[0]);
            
        }
        /**
         * Thin delegate kept as the entry point that run calls for .bk files.
         */
        private File[] scanJsonBackupFiles()
        {
            return scanAllJsonBackupFiles();
        }
        /**
         * Keeps "zip" files, in any case, of at least 16 bytes. Short entries are rejected before
         * the empty-folder check, so that check runs only on larger entries.
         */
        private List<File> filterZipFileWithPath(String path)
        {
            if(StringUtil.isEmpty(path))
            {
                return null;
            }
            File root = new File(path);
            if(!root.exists())
            {
                return null;
            }
            File[] files = root.listFiles();
            if(files == null || files.length == 0)
            {
                return null;
            }
            List<File> fileArr = new ArrayList<File>();
            for(File item : files)
            {
                if(mIsCanceled)
                    break;
                if(item == null || item.length() < 16L)
                {
                    continue;
                }
            	if(FileUtils.isEmptyFolder(item))
            	{
            		continue;
            	}
            	else
                {
                    String name1 = FileUtils.getExt(item);
                    if(item.length() >= 16L &&
                    		name1 != null && name1.equalsIgnoreCase("zip"))
                    {
                        fileArr.add(item);
                    }
                }
            }
            if(mIsCanceled)
                return null;
            return fileArr;
        }
        /*
         * 扫老的zip备份文件
         */
        private File[] scanZipBackupFiles()
        {
            //sdcard根路径
            String sdcard =SDCardUtils.getExternelCardPath(mContext);
            // Only the external root is searched for zip files; when it is unavailable this
            // returns null and run leaves out the "zipData" key entirely.
            if(sdcard == null)
            {
                return null;
            }
            List<File> fileArr = new ArrayList<File>();
            //sdcard的扫面路径
            String path= null;
            List<File> subfileArr =null;
            //置顶路径
            path = sdcard + File.separator + ".backup";
            // The path is always non-null after the concatenation, so in effect this guard, like
            // the next three, only checks for a cancel.
            if(path != null && !mIsCanceled)
            {
                subfileArr = filterZipFileWithPath(path);
                if(subfileArr != null)
                {
                    fileArr.addAll(subfileArr);
                }
            }
            // path is reused below: its Data and App subfolders are searched first, and then the
            // backup folder itself, each contributing only its direct children.
            path = sdcard + File.separator +"backup";
            String path2 = path + File.separator +"Data";
            if(path2 != null && !mIsCanceled)
            {
                subfileArr = filterZipFileWithPath(path2);
                if(subfileArr != null)
                {
                    fileArr.addAll(subfileArr);
                }
            }
            String path7 = path + File.separator +"App";
            if(path7 != null && !mIsCanceled)
            {
                subfileArr = filterZipFileWithPath(path7);
                if(subfileArr != null)
                {
                    fileArr.addAll(subfileArr);
                }
            }
            if(path != null && !mIsCanceled)
            {
                subfileArr = filterZipFileWithPath(path);
                if(subfileArr != null)
                {
                    fileArr.addAll(subfileArr);
                }
            }
            return fileArr.toArray(new File[0]);
            
        }
        
        /**
         * 过滤个人数据备份文件，删除空目录和大小为0的目录
         */
        private List<File> filterPersonalFileWithPath(String path)
        {
            // Unlike the other filters, this one changes the disk: empty folders and entries whose
            // total size is 0 are deleted, and only the survivors are returned.
            if(StringUtil.isEmpty(path))
            {
                return null;
            }
            File root = new File(path);
            if(!root.exists())
            {
                return null;
            }
            File[] files = root.listFiles();
            if(files == null || files.length == 0)
            {
                return null;
            }
            List<File> fileArr = new ArrayList<File>();
            for(File item : files)
            {
                if(mIsCanceled)
                    break;
                if(item == null)
                    continue;
            	if(FileUtils.isEmptyFolder(item))
            	{
            		// The entry is deleted and not returned, so a later scan will not find it
            		// again.
            		FileUtils.deleteFileOrFolder(item);
            	}
                else if(0L == FileUtils.computeAllFileSizeInFolder(item))
            	{
            		FileUtils.deleteFileOrFolder(item);
            	}
                else
                {
                    fileArr.add(item);
                }
            }
            if(mIsCanceled)
                return null;
            return fileArr;
        }
        private File[] scanAllBackupFiles()
        {
            List<File> fileArr = new ArrayList<File>();
            //置顶路径
            String intRoot = SDCardUtils.getInternelCardPath(mContext);
            String extRoot = SDCardUtils.getExternelCardPath(mContext);
            //sdcard的扫面路径
            String path= null;
            List<File> subfileArr =null;
            if(intRoot != null && !mIsCanceled)
            {
                path = intRoot + File.separator + "backup"
                        +File.separator+"Data";
                subfileArr = filterPersonalFileWithPath(path);
                if(subfileArr != null)
                {
                    fileArr.addAll(subfileArr);
                }
            }
            if(extRoot != null && !mIsCanceled)
            {
                path = extRoot + File.separator + "backup"
                    +File.separator+"Data";
                subfileArr = filterPersonalFileWithPath(path);
                if(subfileArr != null)
                {
                    fileArr.addAll(subfileArr);
                }
            }
            return fileArr.toArray(new File[0]);
        }
        /**
         * Thin delegate kept as the entry point that run calls for personal data.
         */
        private File[] scanPersonalBackupFiles()
        {
            return scanAllBackupFiles();
        }

        @Override
        public void run()
        {
            
            //扫个人数据
            File[] personalFileArr = scanPersonalBackupFiles();
            // The map can hold up to four keys: "personalData", "jsonData", "zipData" and
            // "appData". A value may be null when the scan was canceled while that group was being
            // built.
            HashMap<String, List<BackupFilePreview>> resultMap = new HashMap<String, List<BackupFilePreview>>();
            // Personal data is scanned and converted first, but it is put into the map only after
            // the json and zip groups.
            List<BackupFilePreview> personalFilePreviews = generateBackupFileItems(personalFileArr);
           
            //获取json文件
            File[] jsonFiles = scanJsonBackupFiles();
            if(jsonFiles != null)
            {
            	resultMap.put("jsonData", generateBackupFileItems(jsonFiles));
            }
            
            //扫zip文件
            File[] ziFiles = scanZipBackupFiles();
            if(ziFiles != null)
            {
            	resultMap.put("zipData", generateBackupFileItems(ziFiles));
            }
            
            // This key is always present, even when its list is null after a cancel.
            resultMap.put("personalData", personalFilePreviews);
            
	           //sdcard根路径
	            String intRoot = SDCardUtils.getInternelCardPath(mContext);
	            String extRoot = SDCardUtils.getExternelCardPath(mContext);
	          //sdcard的扫面路径
	            String intpath = null;
	            if(intRoot != null)
	            {
	                // The whole backup/App folder becomes one preview entry rather than one entry
	                // per file inside it.
	                intpath = String.valueOf(intRoot+File.separator+"backup"+File.separator+"App");
	            }
	            List<BackupFilePreview> listintAppTemp = null;
	            if (null != intpath) {
	                File intAppPath = new File(intpath);
	                listintAppTemp = new ArrayList<BackupFilePreview>();
	                
	                if (intAppPath.exists() && !FileUtils.isEmptyFolder(intAppPath)) {
	                    BackupFilePreview bfp = new BackupFilePreview(mContext, intAppPath);
	                    // A folder whose preview reports a size of 0 has its contents deleted and
	                    // is not listed.
	                    if (0L == bfp.getFileSize()) {
	                        FileUtils.deleteFoldsAllFile(intpath);
	                    } else
	                    	listintAppTemp.add(bfp);
	                }
	            }
	            
	            String extpath = null;
	            if(extRoot != null)
	            {
	                extpath = new String(extRoot + File.separator +"backup"
	                        +File.separator+"App");
	            }
	            if(null != extpath){
	                File extAppPath = new File(extpath);
	                // The list is created here when the internal root was unavailable, so external
	                // app backups still have somewhere to go.
	                if(listintAppTemp == null)
	                	listintAppTemp = new ArrayList<BackupFilePreview>();
	                
	                if (extAppPath.exists() && !FileUtils.isEmptyFolder(extAppPath)) {
	                    BackupFilePreview bfp = new BackupFilePreview(mContext, extAppPath);
	                    if (0L == bfp.getFileSize()) {
	                    	FileUtils.deleteFoldsAllFile(extpath);
	                    } else
	                    	listintAppTemp.add(bfp);
	                }
	                
	           }
	            
	            // "appData" is put whenever at least one root resolved, even if the list stayed
	            // empty because neither App folder existed or had content.
	            if((intpath != null) ||(extpath != null))
	            {
	                resultMap.put("appData", listintAppTemp);
	            }
            synchronized(mObject)
            {
	            // The flag is checked under the same lock that quitScan holds while setting it, so
	            // a cancel either happens before this check or after the message has been sent.
	            if (!mIsCanceled) {
	                if(mHandler != null)
	                {
	                    // 1282: 扫描完成
	                    Message msg = mHandler.obtainMessage(1282, resultMap);
	                    mHandler.sendMessage(msg);
	                }
	            }
            }
            // Runs whether or not the scan was canceled. It clears the reference only if it still
            // points to this thread, so a newer scan stays visible to isScanning and quitScan.
            synchronized(mObject)
            {
                if (mScanThread == this)
                {
                    mScanThread = null;
                }
            }
        }
        /**
         * 转化文件数据为预览Item
         */
        private List<BackupFilePreview> generateBackupFileItems(File[] zipFileArr)
        {
            // Returns null on null input or a cancel, including a cancel partway through the loop,
            // so callers never get a partial list from here.
            if(zipFileArr == null || mIsCanceled)
                return null;
            List<BackupFilePreview> itemArr = new ArrayList<BackupFilePreview>();
            for(File item : zipFileArr)
            {
                if(mIsCanceled)
                    break;
                if(item != null)
                {
                    itemArr.add(new BackupFilePreview(mContext,item));
                }
            }
            if(mIsCanceled)
                return null;
            // 进行排序
            sort(itemArr);
            return itemArr;
        }
        /**
         * 通过备份时间的大小进行排序
         */
        private void sort(List<BackupFilePreview> itemArr)
        {
            // Sorts in descending order of getBackupTimeMS, newest first. With lhs at 1000 and rhs
            // at 2000, rhsTime < lhsTime is false, so compare returns 1 and the 2000 entry sorts
            // ahead. Equal times return 0 and keep their scan order, because Collections.sort is
            // stable.
            Collections.sort(itemArr, new Comparator<BackupFilePreview>()
            {
                public int compare(BackupFilePreview lhs, BackupFilePreview rhs)
                {
                    if(lhs == null || rhs == null)
                        return 0;
                    long lhsTime = lhs.getBackupTimeMS();
                    long rhsTime = rhs.getBackupTimeMS();
                    if(lhsTime == rhsTime)
                        return 0;
                    return rhsTime < lhsTime ? -1 : 1;
                }
            });
        }
        
    }
    
    
}
