/*
 * Keeps shared, process-wide queues of upload (local to cloud) and download (cloud to local)
 * items, plus the finished outcome of each. Callers turn FileItem lists into SyncItem lists with
 * fileItem2SyncItem and enqueue them with addBackupFileList or addDownloadFileList, which number
 * each item. They then repeatedly take the first item whose state is -98. Once that item ends, a
 * move-to-finish method files it as success when its state is -100 and as failed otherwise. The
 * clear methods empty the running lists or all six lists, and the upload path is a separate static
 * string.
 */
package com.lenovo.leos.cloud.sync.disk.task;

import com.lenovo.leos.cloud.sync.disk.mode.FileItem;
import com.lenovo.leos.cloud.sync.disk.mode.SyncItem;
import com.lenovo.leos.cloud.sync.disk.util.DiskStorageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 备份任务的总管理类
 */
public final class DiskSyncDataChooser {
	/**
	 * All six lists are static and shared by every caller; the add, move and clear methods lock on
	 * the class, as do the next-item lookups and hasRunningTask, while the getters and
	 * fileItem2SyncItem read without that lock.
	 */
	private static List<SyncItem> mLocalFileList = new ArrayList<SyncItem>();// 备份文件列表（包含备份中、等待中及备份失败的）
    private static List<SyncItem> mLocalSuccessList = new ArrayList<SyncItem>();// 备份成功的文件列表
    private static List<SyncItem> mLocalFailedList = new ArrayList<SyncItem>();// 备份失败的文件列表
    private static List<SyncItem> mCloudFileList = new ArrayList<SyncItem>();// 下载文件列表（包含下载中、等待中及下载失败的）
    private static List<SyncItem> mCloudSuccessList = new ArrayList<SyncItem>();// 下载成功的文件列表
    private static List<SyncItem> mCloudFailedList = new ArrayList<SyncItem>();// 下载失败的文件列表
    /**
     * Upload path shared by every caller through setUploadPath and getUploadPath; it starts as an
     * empty string.
     */
    private static String mUploadloadPath = "";

    /**
     * Skips directories and any item already present in the matching running list, using
     * SyncItem.equals through contains. Duplicates inside fileList itself are not filtered,
     * because only the queued list is searched. With isFileList true the destination is the item's
     * upload dir and the upload list is checked; otherwise the download list is checked. A null
     * fileList yields an empty list.
     */
    public static List<SyncItem> fileItem2SyncItem(List<FileItem> fileList,
            boolean isFileList) {
        List<SyncItem> result = new ArrayList<SyncItem>();
        if (fileList != null) {
            for (FileItem item : fileList) {
                if (item.isDirectory()) {
                    continue;
                }
                SyncItem syncItem = new SyncItem();
                syncItem.name = item.getName();
                syncItem.path = item.getPath();
                syncItem.size = item.getSize();
                syncItem.state = item.getState();
                syncItem.type = item.getType();
                if (isFileList) { // 本地文件备份到云端
                    syncItem.desDir = item.getUploadDir();// 本地上传到云端的目标目录
                    if (mLocalFileList != null
                            && mLocalFileList.contains(syncItem)) {
                        continue;
                    }
                } else {// 云端文件下载到本地
                    // No separator is inserted: with a storage path "/sd/disk/" and revision 42,
                    // desDir becomes "/sd/disk/42_temp".
                    syncItem.desDir = DiskStorageUtil.getStoragePath()
                            + item.getRev() + "_temp";
                    if (mCloudFileList != null
                            && mCloudFileList.contains(syncItem)) {
                        continue;
                    }
                }
                result.add(syncItem);
            }
        }
        return result;
    }

    /**
     * Numbering continues from the last queued item, so if the last item has taskIndex 7, three
     * new tasks get 8, 9 and 10. On an empty list numbering starts at -1, so a fresh batch gets
     * -1, 0, 1 and so on. Indices are set on the caller's objects before they are appended.
     */
    public synchronized static void addBackupFileList(List<SyncItem> tasks) {
        if (mLocalFileList == null) {
            mLocalFileList = new ArrayList<SyncItem>();
        }
        int size = mLocalFileList.size() - 1;
        int taskIndex = -1;
        if (size >= 0) {
            taskIndex = mLocalFileList.get(size).taskIndex + 1;
        }
        for (SyncItem item : tasks) {
            item.taskIndex = taskIndex;
            taskIndex++;
        }

        mLocalFileList.addAll(tasks);
    }

    /**
     * Appends failed items; if the list has been set to null, it is rebuilt as a new ArrayList
     * holding dataList's elements.
     */
    public synchronized static void addBackupFailed(List<SyncItem> dataList) {
        if (mLocalFailedList == null) {
            mLocalFailedList = new ArrayList<SyncItem>(dataList);
        } else {
            mLocalFailedList.addAll(dataList);
        }
    }

    public synchronized static void addBackupSuccess(List<SyncItem> dataList) {
        if (mLocalSuccessList == null) {
            mLocalSuccessList = new ArrayList<SyncItem>(dataList);
        } else {
            mLocalSuccessList.addAll(dataList);
        }
    }
    
    
    /**
     * Scans in queue order and returns the first item whose state is -98, or null if there is
     * none. The item stays in the list until moveBackupToFinish removes it, so calling again
     * without changing its state returns the same item.
     */
    public synchronized static SyncItem getNextBackupItem() {
        if (mLocalFileList == null || mLocalFileList.size() == 0) {
            return null;
        }
        SyncItem item = null;
        for (SyncItem loopItem : mLocalFileList) {
            if (-98 == loopItem.state) {
                item = loopItem;
                break;
            }
        }

        return item;
    }

    /**
     * State -100 inserts the item at the head of the success list, so the newest success comes
     * first; any other state appends it to the failed list. This only happens when the running
     * list is non-empty.
     */
    public static synchronized void moveBackupToFinish(SyncItem item) {
        if (mLocalFileList == null || mLocalFileList.size() == 0) {
            return;
        }
        mLocalFileList.remove(item);
        if (item.state == -100) {
            mLocalSuccessList.add(0, item);
        } else {
            mLocalFailedList.add(item);
        }
    }

    /**
     * Returns the live list itself, so later adds, removals and clears are visible to the caller.
     */
    public static List<SyncItem> getRunningList(boolean isLocal) {
        return isLocal ? mLocalFileList : mCloudFileList;
    }

    /**
     * Yields 0 when the chosen list is null, so callers need no null check.
     */
    public static int getRunningCount(boolean isLocal) {
        return (isLocal ? mLocalFileList : mCloudFileList) != null
                ? (isLocal ? mLocalFileList : mCloudFileList).size()
                : 0;
    }

    /**
     * Returns true as soon as any queued item is in state -101, -98 or -104; other states, an
     * empty list or a null list give false.
     */
    public synchronized static boolean hasRunningTask(boolean isLocal) {
        List<SyncItem> list = getRunningList(isLocal);
        if (list != null) {
            for (SyncItem item : list) {
                if (-101 == item.state
                        || -98 == item.state
                        || -104 == item.state) {
                    return true;
                }
            }
        }

        return false;
    }

    public static List<SyncItem> getSuccessList(boolean isLocal) {
        return isLocal ? mLocalSuccessList : mCloudSuccessList;
    }

    public static int getSuccessCount(boolean isLocal) {
        return (isLocal ? mLocalSuccessList : mCloudSuccessList) != null
                ? (isLocal ? mLocalSuccessList : mCloudSuccessList).size()
                : 0;
    }

    public static List<SyncItem> getFailedList(boolean isLocal) {
        return isLocal ? mLocalFailedList : mCloudFailedList;
    }

    public static int getFailedCount(boolean isLocal) {
        return (isLocal ? mLocalFailedList : mCloudFailedList) != null
                ? (isLocal ? mLocalFailedList : mCloudFailedList).size()
                : 0;
    }

    public static void setUploadPath(String path) {
        mUploadloadPath = path;
    }

    public static String getUploadPath() {
        return mUploadloadPath;
    }

    /**
     * Same numbering as addBackupFileList, applied to the download queue.
     */
    public synchronized static void addDownloadFileList(List<SyncItem> tasks) {
        if (mCloudFileList == null) {
            mCloudFileList = new ArrayList<SyncItem>();
        }
        int size = mCloudFileList.size() - 1;
        int taskIndex = -1;
        if (size >= 0) {
            taskIndex = mCloudFileList.get(size).taskIndex + 1;
        }

        for (SyncItem item : tasks) {
            item.taskIndex = taskIndex;
            taskIndex++;
        }
        mCloudFileList.addAll(tasks);
    }

    public static synchronized void addDownloadFailed(List<SyncItem> tasks) {
        if (mCloudFailedList == null) {
            mCloudFailedList = new ArrayList<SyncItem>(tasks);
        } else {
            mCloudFailedList.addAll(tasks);
        }
    }

    public synchronized static void addDownloadSuccess(List<SyncItem> tasks) {
        if (mCloudSuccessList == null) {
            mCloudSuccessList = new ArrayList<SyncItem>(tasks);
        } else {
            mCloudSuccessList.addAll(tasks);
        }

    }

    /**
     * Mirrors getNextBackupItem on the download queue: the first item in state -98, or null.
     */
    public synchronized static SyncItem getNextDownloadItem() {
        if (mCloudFileList == null || mCloudFileList.size() == 0) {
            return null;
        }
        SyncItem item = null;
        for (SyncItem loopItem : mCloudFileList) {
            if (-98 == loopItem.state) {
                item = loopItem;
                break;
            }
        }
        return item;
    }

    /**
     * State -100 goes to the head of the download success list; anything else is appended to the
     * download failed list.
     */
    public synchronized static void moveDownloadToFinish(SyncItem item) {
        if (mCloudFileList == null || mCloudFileList.size() == 0) {
            return;
        }
        
        mCloudFileList.remove(item);
        if (item.state == -100) {
            mCloudSuccessList.add(0, item);
        } else {
            mCloudFailedList.add(item);
        }
    }

    /**
     * Empties only the running upload list; the upload success and failed lists keep their
     * entries.
     */
    public synchronized static void clearLocal() {
        if (mLocalFileList != null) {
            mLocalFileList.clear();
        }
    }

    public synchronized static void clearCloud() {
        if (mCloudFileList != null) {
            mCloudFileList.clear();
        }

    }

    /**
     * Clears each list in place instead of replacing it, so lists handed out earlier by the
     * getters become empty too.
     */
    public synchronized static void clearAllSyncData() {
        if (mLocalFileList != null) {
            mLocalFileList.clear();
        }
        if (mLocalSuccessList != null) {
            mLocalSuccessList.clear();
        }
        if (mLocalFailedList != null) {
            mLocalFailedList.clear();
        }
        if (mCloudFileList != null) {
            mCloudFileList.clear();
        }
        if (mCloudSuccessList != null) {
            mCloudSuccessList.clear();
        }
        if (mCloudFailedList != null) {
            mCloudFailedList.clear();
        }

    }


}
