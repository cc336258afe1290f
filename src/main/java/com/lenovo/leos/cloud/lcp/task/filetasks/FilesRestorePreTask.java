/*
 * Prepares a restore from cloud storage into a local folder by turning the chosen cloud files into
 * download entries. onTaskExecute first checks the disk through LcgFS. It then posts all the file
 * ids to the download-URL query and parses the reply into LcgFileImpl items. For each item it
 * builds a SyncData with a destination under destFile, the RENAME strategy and an MD5 comparison
 * against any existing local file. The entries collect in unFoldPaths, which getSyncData returns
 * directly and whose element type matches what startSync hands to TaskCenterManager.
 */
package com.lenovo.leos.cloud.lcp.task.filetasks;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.ResultCode;
import com.lenovo.leos.cloud.lcp.TaskCenterManager;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.task.BaseTask;
import com.lenovo.leos.cloud.lcp.task.PreTask;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;
import com.syteza.filemanager.sync.LcgFS;
import com.syteza.filemanager.sync.LcgFile;
import com.syteza.filemanager.sync.impl.LcgFileImpl;
import com.syteza.filemanager.sync.utils.ConflictStrategy;
import com.syteza.filemanager.sync.utils.FileUtils;
import com.syteza.net.utils.IOUtils;
import com.syteza.net.OkHttpFacade;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;

/**
 * 从云端恢复手机存储
 */
public class FilesRestorePreTask extends BaseTask implements PreTask {

    private static final String TAG = "FilesRestorePreTask";
    private Context mContext;
    private Collection<LcgFile> lcgFiles;
    /**
     * Target folder; findDestAbsolutePath replaces a null value with an empty string the first
     * time it resolves a path.
     */
    private String destFile;
    /**
     * Insertion-ordered set of restore entries, cleared once the server reply has parsed so that a
     * rerun does not keep earlier entries.
     */
    private LinkedHashSet<SyncData<LcgFile, String>> unFoldPaths;


    public FilesRestorePreTask(Context context, Collection<LcgFile> lcgFiles, String destFile) {
        unFoldPaths = new LinkedHashSet<>();
        this.mContext = context;
        this.lcgFiles = lcgFiles;
        this.destFile = destFile;
        type(MessageCenter.HolderType.FILE);
        setTaskType(TaskHolder.TaskType.RESTORE);
    }

    public Collection<SyncData<LcgFile, String>> getSyncData() {
        return unFoldPaths;
    }

    @Override
    public String getUUID() {
        // A new timestamp on each call, so two calls can return different ids.
        return String.valueOf(System.currentTimeMillis());
    }

    @Override
    public void onWait() {
        LogUtil.d(TAG, "onWait");
        // It does not stay waiting; it logs and calls forceContinue straight away.
        forceContinue();
    }

    @Override
    public void onNotify() {
        LogUtil.d(TAG, "onNotify");
    }

    @Override
    public void onDisconnected() {
        LogUtil.d(TAG, "onDisconnected");
    }

    @Override
    public void onMobileConnected() {
        LogUtil.d(TAG, "onMobileConnected");
    }

    @Override
    public void trackEventEnd(TrackEvent event) {
        LogUtil.d(TAG, "trackEventStart $event");
    }

    @Override
    public void trackEventStart(TrackEvent event) {
        LogUtil.d(TAG, "trackEventStart $event");
    }

    @Override
    public void resolveTrackType(TrackEvent event) {
        LogUtil.d(TAG, "resolveTrackType $event");
    }

    @Override
    public void setNetworkEnv(int networkEnv) {
        // Only 0 and 1 are accepted and any other value throws; the accepted value is not stored
        // here.
        if (networkEnv != 0 && networkEnv != 1) {
            throw new RuntimeException();
        }
    }

    @Override
    protected boolean onPreExecute() {
        // True means there is nothing to restore (null or empty collection); false means there are
        // files to process.
        boolean ret = lcgFiles == null || lcgFiles.size() == 0;
        LogUtil.d(TAG, "onPreExecute $ret");
        return ret;
    }

    @Override
    public void onInterceptExecTask() {
        setResult(ResultCode.RESULT_ERROR_NO_PATH);
    }

    @Override
    public String codeParse(int i) {
        if (i == 12000) {
            return "没有下载文件";
        } else {
            return super.codeParse(i);
        }
    }

    @Override
    public int parseResultFromException(Exception e) {
        // A NullPointerException maps to 12000, which codeParse turns into its own message. An
        // exception whose message is exactly USERSPACE_NOT_ENOUGH maps to 12019, and anything else
        // goes to the base class.
        if (e instanceof NullPointerException) {
            return 12000;
        } else if ("USERSPACE_NOT_ENOUGH".equals(e.getMessage())) {
            return 12019;
        }

        return super.parseResultFromException(e);
    }

    /**
     * Joins destFile and the file's path, and accepts the result only if its canonical form equals
     * destFile or lies below it. For example, destFile "/sdcard/Dl" with "a/b.txt" gives
     * "/sdcard/Dl/a/b.txt", while "../../etc/x" resolves outside the folder and returns null. The
     * joined path is returned, not the canonical one.
     */
    private String findDestAbsolutePath(LcgFile lcgFile) {
        if (destFile == null) {
            destFile = "";
        }
        String relative = lcgFile.getAbsolutePath();
        String path = destFile + "/" + relative;
        try {
            String base = new File(destFile + "/").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator keeps "/sdcard/Dl2" from counting as a child of "/sdcard/Dl".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!target.equals(base) && !target.startsWith(prefix)) {
                return null;
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "findDestAbsolutePath " + e);
            // A path that cannot be resolved is handled like one outside the folder, so the file
            // is skipped.
            return null;
        }
        return path;
    }

    @Override
    public void onTaskExecute() throws Exception {
        //check space
        if (LcgFS.diskInstance != null) {
            // Refreshes the disk state; on overflow the task ends with RESULT_ERROR_NO_SPACE
            // before any network call, and when diskInstance is null the check is skipped.
            LcgFS.diskInstance.refresh();
            if (LcgFS.diskInstance.overflow()) {
                setResult(ResultCode.RESULT_ERROR_NO_SPACE);
                return;
            }
        }
        //check each file
        long start = System.currentTimeMillis();
        long totalSize = 0;
        String url = "https://api.example/clouddiskapi/v1/queryDownloadUrls";
        JSONArray array = new JSONArray();
        // Every requested id goes into one JSON array, so a single POST fetches all the download
        // URLs.
        Iterator<LcgFile> it = lcgFiles.iterator();
        while (it.hasNext()) {
            LcgFile file = it.next();
            array.put(file.getFileId());
        }
        try {
            String ret = OkHttpFacade.post(url).upJson(array).executeWithStrResponse();
            LogUtil.d(TAG, "/clouddiskapi/v1/queryDownloadUrls cost " + (System.currentTimeMillis() - start));
            // The entries come from the reply items, not from the input lcgFiles, so only files
            // the server returns are restored.
            List<LcgFileImpl> files = LcgFileImpl.Companion.parseHttpJson(ret);
            LogUtil.d(TAG, "files size " + files.size());
            unFoldPaths.clear();
            for (LcgFile lcgFile : files) {
                String absolutePath = findDestAbsolutePath(lcgFile);
                if (absolutePath == null) {
                    LogUtil.w(TAG, "skip file outside dest " + lcgFile.getName());
                    // A file that resolves outside destFile is left out of both the entry set and
                    // totalSize.
                    continue;
                }
                totalSize += lcgFile.getSize();
                SyncData<LcgFile, String> data = new SyncData<>();
                // RENAME replaces SyncData's default SKIP strategy for every restore entry.
                data.op = ConflictStrategy.RENAME;
                data.source = lcgFile;
                data.dest = absolutePath;
                data.parentDir = destFile;
                checkConflict(data);
                unFoldPaths.add(data);
            }
            LogUtil.d(TAG, "dest cost " + (System.currentTimeMillis() - start));
        } catch (IOException e) {
            // I/O failures become RESULT_ERROR_NETWORK and any other exception becomes
            // RESULT_ERROR_BIZ; neither is rethrown, so execution goes on to the space check
            // below.
            e.printStackTrace();
            LogUtil.e(TAG, "onTaskExecute " + e);
            setResult(ResultCode.RESULT_ERROR_NETWORK);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "onTaskExecute " + e);
            setResult(ResultCode.RESULT_ERROR_BIZ);
        }
        // This runs after success and failure alike, with totalSize holding whatever sizes were
        // added before an exception; FileUtils.checkSpace measures that total against the
        // destination folder.
        LogUtil.d(TAG, "needSpace " + totalSize);
        File file = new File(destFile);
        FileUtils.checkSpace(file, totalSize);
    }

    /**
     * 目标已存在时计算md5，记录是否与云端文件相同
     */
    private void checkConflict(SyncData<LcgFile, String> data) {
        File file = new File(data.dest);
        if (file.exists()) {
            String md5File = IOUtils.calcFileMD5(file, 0, file.length() - 1);
            LogUtil.d(TAG, file + " md5 " + md5File);
            // isConflict becomes true only when the local file's MD5 equals the cloud file's MD5,
            // ignoring case; a missing file or different content leaves it false.
            data.isConflict = md5File.equalsIgnoreCase(data.source.getMd5());
        }
    }

    @Override
    public boolean alwaysWaiting() {
        return false;
    }

    @Override
    public boolean checkNet() {
        return false;
    }

    @Override
    public String getExtra() {
        return null;
    }

    @Override
    public boolean needPersisted() {
        return false;
    }

    @Override
    public void setAutoTask(boolean isAuto) {

    }

    /**
     * Static entry point that rejects network environments other than 0 and 1, then wraps the
     * entries in RESTORE Files parameters for TaskCenterManager.
     */
    public static void startSync(Context context, Collection<SyncData<LcgFile, String>> data, int netEnv, TrackEvent trackEvent) {
        if (netEnv != 1 && netEnv != 0) {
            throw new RuntimeException("networkType error");
        }
        TaskParams params = new TaskParams.Files(context, trackEvent);
        params.setTaskType(TaskHolder.TaskType.RESTORE);
        params.setNetworkEnv(netEnv);
        TaskCenterManager.startSync(params, data);
    }
}
