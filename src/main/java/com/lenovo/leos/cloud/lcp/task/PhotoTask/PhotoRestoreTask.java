/*
 * Restores one cloud photo or video to local storage as a resumable task that is saved between
 * runs. Execution first fills in a missing bucket name from the album name. It then checks whether
 * the file is already on the device; if not, it creates the folder, checks free space, picks a
 * target name and blocks on a download that can resume from a breakpoint file. After a download
 * whose size matches, it inserts a row in the private image database and marks every row sharing
 * the original or compressed adler key as backed up. Cancel, pause and intercept all cancel the
 * same in-flight future, while the progress listener updates downloadSize for getParams and
 * tracking.
 */
package com.lenovo.leos.cloud.lcp.task.PhotoTask;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.ResultCode;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.PersistentTask;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.FileBaseBreakpointSupport;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileOutputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.common.pilot.PilotAPIV5;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.BreakpointFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.PilotResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.ImagePrivateDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.MediaScanner;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.lcp.task.BaseTask;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.UIv5.util.BuildInfo;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class PhotoRestoreTask extends BaseTask {

    public static final String TAG = "PhotoRestoreTask";
    /**
     * Reset to the empty string by getDirPrefix on every construction, so album folders are named
     * from the filtered bucket name plus DIR_EXT.
     */
    private static String DIR_PREFIX;
    /**
     * Static and computed only while empty, so its value is fixed for the whole process once any
     * task has been built.
     */
    private static String DIR_EXT;
    private PhotoTaskInfo taskInfo;
    private PilotAPIV5 pilot;
    /**
     * Set only once the download has started; until then cancel, onPause and onInterceptExecTask
     * have nothing to cancel, which is why download2Cloud checks the cancel and pause state again
     * right after starting.
     */
    private PilotFuture pilotFuture = null;
    private ImagePrivateDBDao privateDBDao;
    private String rootPath;
    private Context context;
    private String breakFilePath = "";
    /**
     * Bytes received so far, written by the progress callback and read by getParams and
     * trackEventEnd.
     */
    private long downloadSize = 0;
    /**
     * Start time set by trackEventStart; trackEventEnd subtracts it to get the duration, then
     * resets it to zero.
     */
    private long mParamTime;

    /**
     * The context argument is not stored; the application context from ContextUtil is used
     * instead. The breakpoint directory is created here so later breakpoint files can be written
     * straight into it.
     */
    public PhotoRestoreTask(Context context, PhotoTaskInfo taskInfo) {
        super();
        setTaskType(TaskHolder.TaskType.RESTORE);
        this.context = ContextUtil.getContext();
        this.taskInfo = taskInfo;
        this.rootPath = taskInfo.getRootPath();
        this.breakFilePath = BreakpointFileUtil.getBreakFilePath("PhotoV5")
                + "restore" + File.separator;
        File breakFileDir = new File(breakFilePath);
        if(!breakFileDir.exists()){
            breakFileDir.mkdirs();
        }
        this.pilot = PilotAPIV5.newInstance();
        this.privateDBDao = new ImagePrivateDBDao();
        // Recomputes the static folder prefix and suffix that the path-building methods below
        // concatenate.
        getDirPrefix();
    }

    private boolean isFromSdk(){
        return (this.taskInfo != null && this.taskInfo.isSdk());
    }

    /**
     * Rebuilds a task from its persisted form: task info is parsed from the stored extra JSON, and
     * the status moves from the fresh task's status to the saved one before the ids, group and
     * track event are copied back.
     */
    public static PhotoRestoreTask create(Context context, PersistentTask task) {
        PhotoRestoreTask pinfo = new PhotoRestoreTask(context, PhotoTaskInfo.getPhotoTaskInfo(task.getExtra()));
        pinfo.changeStatus(pinfo.getCurrentStatus(), task.getCurrentStatus());
        pinfo.setPuuid(task.getParentUUID());
        pinfo.setEvent(new TrackEvent(task.getTrackEvent()));
        pinfo.setTaskId(task.getTaskId());
        pinfo.setGroup(task.getGroup());
        return pinfo;
    }

    @Override
    protected boolean onPreExecute() {
        return super.onPreExecute();
    }

    @Override
    public void onTaskExecute() throws Exception {
        startTask();
    }

    private void startTask() throws Exception {
        if (taskInfo != null) {
            // The bucket name becomes part of the album folder path, so an empty one is replaced
            // by the album name when one exists.
            if ((taskInfo.getImageInfo().bucketDisplayName == null || TextUtils.isEmpty(taskInfo.getImageInfo().bucketDisplayName)) &&
                    (taskInfo.getAlbumName() != null && !TextUtils.isEmpty(taskInfo.getAlbumName()))) {
                taskInfo.getImageInfo().bucketDisplayName = taskInfo.getAlbumName();
            }
            // startDownload returns true only after a real download, so when a matching local file
            // is found the database insert and backup tagging below are skipped.
            if (startDownload(taskInfo.getImageInfo())) {
                savePrivateDB(taskInfo.getImageInfo());
                if(taskInfo.getImageInfo().originalAdlerKey != null) {
                    updateAllBackupTag(taskInfo.getImageInfo().originalAdlerKey);
                }
                if(taskInfo.getImageInfo().realAdlerKey != null) {
                    updateAllBackupTag(taskInfo.getImageInfo().realAdlerKey);
                }
            }
        } else {
            setResult(ResultCode.RESULT_ERROR);
        }
    }

    /**
     * Runs on every construction, but DIR_EXT is only set while it is empty. If BuildInfo throws,
     * the same suffix as the non-cloud-service branch is used.
     */
    private static void getDirPrefix() {
        DIR_PREFIX = "";
        if (TextUtils.isEmpty(DIR_EXT)) {
            try {
                if (BuildInfo.isCloudService()) {
                    DIR_EXT = "（来自云服务）";
                } else {
                    DIR_EXT = "（来自乐云）";
                }
            } catch (Exception e) {
                LogUtil.w(e);
                DIR_EXT = "（来自乐云）";
            }
        }
    }

    @Override
    public void onInterceptExecTask() {
        if (pilotFuture != null) {
            pilotFuture.cancel(true);
        }
    }

    @Override
    public String getExtra() {
        if (taskInfo != null) {
            return taskInfo.getJsonInfo();
        }
        return null;
    }

    @Override
    public String getUUID() {
        if (taskInfo != null) {
            return taskInfo.toString();
        }
        return null;
    }

    @Override
    public void onNotify() {
        LogUtil.d("taskdebug", "onNotify");
    }

    @Override
    protected boolean isNeedRetry() {
        // Retry is requested for any result from 601 to 699, or exactly 6; alwaysWaiting uses the
        // same test.
        return (result > 600 && result < 700) || result == 6;
    }

    @Override
    public boolean alwaysWaiting() {
        return isNeedRetry();
    }

    @Override
    public boolean checkNet() {
        // Reports true only while the task is neither cancelled nor paused; isNeedPolicy applies
        // the same test.
        return !isCanceled() && !isPause();
    }

    @Override
    protected boolean isNeedPolicy() {
        return !isCanceled() && !isPause();
    }

    @Override
    public void cancel() {
        super.cancel();
        if (pilotFuture != null) {
            pilotFuture.cancel(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pilotFuture != null) {
            pilotFuture.cancel(true);
        }
    }

    @Override
    public void onWait() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onMobileConnected() {

    }

    @Override
    public void trackEventEnd(TrackEvent event) {
        LogUtil.d(TAG, "trackEventEnd" + " event : " + (event != null ? event.toString() : null));
        // The byte count is captured here but is not passed to the tracking call below.
        String downLoadSize = String.valueOf(this.downloadSize);
        boolean success = isSuccess();
        // The end event is sent only when the task succeeded and has image info; failed runs send
        // nothing and leave mParamTime set.
        if (success && taskInfo != null && taskInfo.getImageInfo() != null) {
            String size = String.valueOf(taskInfo.getImageInfo().size);
            // The product tag depends only on whether the item is a VideoImageInfo.
            String __PRO__ = (taskInfo.getImageInfo() instanceof VideoImageInfo) ? "__VIDEOPRO__" : "__PHOTOPRO__";
            V5TraceEx.INSTANCE.performanceEventC( __PRO__
                    , event == null ? null : event.getParamSourcePN()
                    , "End_recover"
                    , taskInfo == null || taskInfo.getImageInfo() == null ? null : taskInfo.getImageInfo().storageType
                    , taskInfo == null || taskInfo.getImageInfo() == null ? null : taskInfo.getImageInfo().bucketDisplayName
                    , String.valueOf(taskInfo.isAuto ? 0 : 1)
                    , buildFlagWithResult(getResult())
                    , taskInfo == null || taskInfo.getImageInfo() == null ? null : String.valueOf(taskInfo.getImageInfo()._id)
                    , String.valueOf(getResult())
                    , String.valueOf(System.currentTimeMillis() - mParamTime)
                    , size
                    , getParentUUID() + getTaskId()
                    , event == null ? null : event.getParamTab()
                    , null
                    , null
                    , event == null ? null : event.getParamStatus()
                    , event == null ? null : event.getParamForm());
            mParamTime = 0;
        }
    }

    @Override
    public void trackEventStart(TrackEvent event) {
        LogUtil.d(TAG, " trackEventStart" + " event : " + (event != null ? event.toString() : null));
        // Recorded before the start event so trackEventEnd can report elapsed milliseconds.
        mParamTime = System.currentTimeMillis();
        String __PRO__ = (taskInfo.getImageInfo() instanceof VideoImageInfo) ? "__VIDEOPRO__" : "__PHOTOPRO__";
        V5TraceEx.INSTANCE.performanceEventC(__PRO__
                , event == null ? null : event.getParamSourcePN()
                , "Start_recover"
                , taskInfo == null || taskInfo.getImageInfo() == null ? null : taskInfo.getImageInfo().storageType
                , taskInfo == null || taskInfo.getImageInfo() == null ? null : taskInfo.getImageInfo().bucketDisplayName
                , String.valueOf(taskInfo.isAuto ? 0 : 1)
                , null
                , taskInfo == null || taskInfo.getImageInfo() == null ? null : String.valueOf(taskInfo.getImageInfo()._id)
                , null
                , null
                , taskInfo == null || taskInfo.getImageInfo() == null ? null : String.valueOf(taskInfo.getImageInfo().size)
                , getParentUUID() + getTaskId()
                , event == null ? null : event.getParamTab()
                , null
                , null
                , event == null ? null : event.getParamStatus()
                , event == null ? null : event.getParamForm());
    }

    @Override
    public void resolveTrackType(TrackEvent event) {

    }

    /**
     * Maps a task result to a tracking flag. 0 gives "1", -3 gives "2", and -2 gives "4" when
     * status is 6 or "2" when status is 3. Anything else gives "0", including -2 with any other
     * status.
     */
    private String buildFlagWithResult(int result){
        if(result == 0){
            return "1";//成功
        } else if (result == -3){
            return "2";//已取消
        } else if (result == -2){
            if(getCurrentStatus() == 6){
                return "4";//已在传输列表删除
            } else if(getCurrentStatus() == 3){
                return "2";//已取消
            }
        }
        return "0"; //失败
    }

    private boolean startDownload(ImageInfo info) throws IOException, BusinessException, JSONException, FileNotFoundException, Exception {
        // A file already in place counts as success but returns false, so the caller makes no
        // database changes.
        if (checkLesyncDownloadFileExist(info)) {
            setResult(ResultCode.RESULT_OK);
            return false;
        } else {
            // download2Cloud returns 0 both after a verified download and when a same-size target
            // already exists; any other value, such as 7 for lack of space, makes this method
            // return false.
            int downRet = download2Cloud(info);
            if (downRet == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean checkLesyncDownloadFileExist(ImageInfo info) {
        //如果不是乐同步下载则不用判断是否存在乐同步文件
        if(isFromSdk()){
            return hasDownload(info);
        }

        // Unlike download2Cloud, this root path ends with a separator, but File resolves it to the
        // same album folder.
        File root = new File(rootPath + DIR_PREFIX + PhotoUtils.filterFileName(info.bucketDisplayName) + DIR_EXT + File.separator);
        File targetFile = getTargetFile(info, PhotoUtils.filterFileName(info.title));
        if (!root.exists() && !root.mkdirs()) {
            return false;
        } else {
            // A target named with the item's _id and of the cloud size is taken as already
            // restored, and its path is recorded for savePrivateDB.
            if(targetFile.exists() && targetFile.length() == info.size){
                info.tmpUploadFilePath =  targetFile.getAbsolutePath();
                return true;
            }
        }
        // Looks for a file in the root directory named like the target but without the album
        // folder, for example "IMG-42.jpg" for title "IMG.jpg" and _id 42. If found it is moved
        // into the album folder.
        File tmpFile = new File(rootPath, appendSuffix(PhotoUtils.filterFileName(info.title), String.valueOf(info._id)));
        boolean ret = tmpFile.exists() && tmpFile.renameTo(targetFile);
        if (ret) {
            info.tmpUploadFilePath = targetFile.getAbsolutePath();
        }
        return ret;
    }

    @Override
    public Bundle getParams() {
        Bundle params = super.getParams();
        if(params == null){
            params = new Bundle();
        }
        // Gives the total size and the bytes received so far; the second value changes as the
        // progress callback runs.
        params.putLong("totalSize", taskInfo.getImageInfo().size);
        params.putLong("downloadSize", downloadSize);
        return params;
    }

    /**
     * Returns the result code it also stores through setResult, except on the early-return paths,
     * which return without calling it: 0 when an existing file of the right size is found, and 7
     * after setting the disk-full result.
     */
    private int download2Cloud(ImageInfo info) throws Exception {
        File root;
        if(!isFromSdk()){
            root = new File(rootPath + DIR_PREFIX + PhotoUtils.filterFileName(info.bucketDisplayName) + DIR_EXT);
        }else{
            root = new File(rootPath);
        }

        if(!root.exists()){
            boolean ok = root.mkdirs();
            if(!ok){
                // Throwing here ends the task with an exception instead of a result code.
                throw new FileNotFoundException("创建图片下载文件失败");
            }
        }

        long availableSize = ExternalStorage.getSystemAvailableSize(root);

        // For example, availableSize 2048 becomes 2,097,152 and must be strictly greater than
        // info.size.
        if (!hasAvailableSpace(info, availableSize)) {
            setResult(ResultCode.RESULT_ERROR_DISK_FULL);
            return 7;
        }

        int rs;  //下载下来后验证文件结果
        File targetFile = null;
        String fileName = PhotoUtils.filterFileName(info.title);
        if(!isFromSdk()){
            targetFile = getTargetFile(info, fileName);
        }else{
            targetFile = new File(rootPath, fileName);
        }

        // An existing file of the exact cloud size is reused with no network access.
        if (targetFile.exists()) {
            if(targetFile.length() == info.size){
                LogUtil.d(TAG, "target file exist:" + targetFile.getAbsolutePath());
                return 0;
            }else{
                //有同名但大小不一致的文件，换一个文件名下载
                String newName = appendSuffix(fileName, String.valueOf(System.currentTimeMillis()));
                if(!isFromSdk()){
                    File newDir = new File(rootPath + DIR_PREFIX + PhotoUtils.filterFileName(info.bucketDisplayName) + DIR_EXT);
                    targetFile = new File(newDir, newName);
                }else{
                    targetFile = new File(rootPath, newName);
                }
            }
        }
        // The breakpoint file name is built from the unique code of the final target path plus the
        // size, so a resume only picks up state for the same path and size.
        FileBaseBreakpointSupport breakPointSupport = new FileBaseBreakpointSupport(breakFilePath +
                PhotoUtils.buildUniqueCode(targetFile.getAbsolutePath()) + "." + info.size + ".break");
        FileOutputPipe pipe = new FileOutputPipe(info.downUrl, info.size, targetFile.getAbsolutePath(), breakPointSupport, new ProgressListener() {

            private int lastProgress = 0;

            @Override
            public void onStart(Bundle bundle) {

            }

            @Override
            public void onProgress(long tmpSize, long totalSize, Bundle bundle) {
                // Whole percent of bytes received, for example 512 of 2048 gives 25.
                int progress = (int) ((tmpSize * 1.0f / totalSize) * 100);
                downloadSize = tmpSize;
                // Only a rising percentage is reported, so repeated callbacks at the same value do
                // not flood notifyProcess.
                if (lastProgress < progress) {
                    lastProgress = progress;
                    notifyProcess(progress);
                }
            }

            @Override
            public void onSubProgress(long subSize, long subTotalSize, Bundle bundle) {

            }

            @Override
            public void onFinish(Bundle bundle) {

            }
        });
        // Checks the running state once more before any network work starts.
        checkRunningState();

        LogUtil.e("taskdebug", getTaskId() + " startTime:" + System.currentTimeMillis());
        LogUtil.d("taskdebug", "download " + info.downUrl);

        pilotFuture = pilot.download(pipe, info.supportRange);
        // Covers a cancel or pause that arrived while pilotFuture was still null, when cancel and
        // onPause could not stop the transfer.
        if (isCanceled() || isPause()) {
            pilotFuture.cancel(true);
        }

        LogUtil.e("taskdebug", getTaskId() + " endTime:" + System.currentTimeMillis());

        boolean isEqual = false;
        // get() blocks this task's thread until the transfer finishes or is cancelled.
        PilotFuture.PilotResult pilotResult = pilotFuture.get();
        if (pilotResult.isOK()) {
            info.tmpUploadFilePath = targetFile.getAbsolutePath();
            // On a mismatch checkFileSize has already set result to 13 or the network error, and
            // the exception thrown below ends the task.
            isEqual = checkFileSize(targetFile.length(), info.size);
            if (!isEqual) {
                targetFile.delete();
                throw new FileNotFoundException("下载的图片文件大小不一致");
            }
            // The timestamp from the cloud is applied only when it is positive, and the media scan
            // makes the file visible to other apps.
            if (Build.VERSION.SDK_INT >= 16) {
                if (info.updateTime > 0) {
                    LogUtil.w(TAG, "setLastModified " + info.updateTime);
                    targetFile.setLastModified(info.updateTime);
                }
                new MediaScanner(context).scan(targetFile);
            }
            rs = 0;
        } else {
            // Turns the download failure into a task result: a cancelled request becomes -2 and a
            // connection timeout becomes -5.
            rs = resolveFailedResult(pilotResult);
        }
        // isEqual is true only on the verified success path, so every failed result deletes
        // whatever was written to the target.
        if (!isEqual && targetFile != null && targetFile.exists()) {
            targetFile.delete();
        }
        setResult(rs);

        return rs;
    }

    /**
     * 获取目标文件
     *
     * @param info
     * @param fileName
     * @return
     */
    private File getTargetFile(ImageInfo info, String fileName) {

        // The album folder is built from the prefix, the filtered bucket name and the suffix, and
        // the file name gets "-<_id>" before its extension, so two items with the same title in
        // one album do not collide.
        File newDir = new File(rootPath + DIR_PREFIX + PhotoUtils.filterFileName(info.bucketDisplayName) + DIR_EXT);
        return new File(newDir, appendSuffix(fileName, String.valueOf(info._id)));
    }

    /**
     * 是否有可用空间
     *
     * @param info
     * @param availableSize
     * @return
     */
    private boolean hasAvailableSpace(ImageInfo info, long availableSize) {
        // Free space must be strictly greater than the item size after the multiply by 1024; equal
        // counts as not enough.
        return availableSize * 1024 > info.size;
    }

    private boolean checkFileSize(long fileSize, long cloudSize) {
        if (fileSize != cloudSize) {
            LogUtil.devDebug(TAG, "Real file size:" + fileSize + " cloud image size:" + cloudSize);
            // The result code depends on whether the server can be reached: 13 if it can,
            // otherwise the network error code.
            if (NetWorkUtil.isServerReachable()) {
                result = 13;
            } else {
                //服务器不可达
                result = ResultCode.RESULT_ERROR_NETWORK;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 在文件后缀名之前给文件名追加后缀
     *
     * @param fileName
     * @param suffix
     * @return
     */
    private String appendSuffix(String fileName, String suffix) {
        // Splits at the last dot, so "a.b.png" with "7" gives "a.b-7.png". A name with no dot gets
        // the suffix at the end, and ".jpg" gives "-7.jpg".
        int index = fileName.lastIndexOf('.');
        if (index >= 0) {
            String pre = fileName.substring(0, index);
            String name = pre + "-" + suffix + fileName.substring(index);
            return name;
        } else {
            return fileName + "-" + suffix;
        }
    }

    private void updateAllBackupTag(String adlerKey){
        // startTask calls this for both the original and compressed keys, so each row matching
        // either key gets backup tag 1.
        List<PrivateDBImageVO> privateDBImageVOList = privateDBDao.getByAdler(adlerKey);
        for (PrivateDBImageVO vo : privateDBImageVOList) {
            privateDBDao.updateBackupTag(vo.uid, 1);
        }
    }

    private void savePrivateDB(ImageInfo info) {
        PrivateDBImageVO privateDBImageVO = new PrivateDBImageVO();
        String fileName = PhotoUtils.filterFileName(info.title);
        File targetFile = null;
        if(!isFromSdk()){
            targetFile = getTargetFile(info, fileName);
        }else{
            targetFile = new File(rootPath, fileName);
        }
        // The recorded path wins over the computed one because download2Cloud may have used a
        // timestamp suffix or reused a moved file.
        if (!TextUtils.isEmpty(info.tmpUploadFilePath)) {
            targetFile = new File(info.tmpUploadFilePath);
        }

        // The uid is derived from the path the file was downloaded to and the cloud size, the same
        // kind of inputs hasDownload uses to match rows.
        privateDBImageVO.uid = PhotoUtils.getPhotoLocalUID(targetFile.getAbsolutePath(), String.valueOf(info.size));
        privateDBImageVO.originalAdler = info.originalAdlerKey;
        privateDBImageVO.compressAdler = info.realAdlerKey;
        privateDBDao.insert(privateDBImageVO);
    }

    /**
     * Returns true only when the computed target is a regular file of the cloud size and some row
     * found by the original adler key has the same uid and isBackup equal to 1. A same-named file
     * without such a row returns false, so it is downloaded again under a new name.
     */
    private boolean hasDownload(ImageInfo info) {
        String fileName = PhotoUtils.filterFileName(info.title);
        File targetFile = null;
        if(!isFromSdk()){
            targetFile = getTargetFile(info, fileName);
        }else{
            targetFile = new File(rootPath, fileName);
        }

        if (targetFile.exists() && !targetFile.isDirectory() && targetFile.length() == info.size) {
            List<PrivateDBImageVO> privateDBImageVOList = privateDBDao.getByAdler(info.originalAdlerKey);
            String uid = PhotoUtils.getPhotoLocalUID(targetFile.getAbsolutePath(), String.valueOf(info.size));
            for (PrivateDBImageVO vo : privateDBImageVOList) {
                if (vo.uid != null && vo.uid.equals(uid) && vo.isBackup == 1) {
                    LogUtil.d(TAG, "hasDownload true " + targetFile.getAbsolutePath());
                    return true;
                }
            }
            LogUtil.d(TAG, "hasDownload false but with same name " + targetFile.getName());
            return false;
        }
        LogUtil.d(TAG, "hasDownload false");
        return false;
    }

    protected int resolveFailedResult(PilotFuture.PilotResult pilotResult) {
        return parseResultCode(PilotResultCodeUtil.parsePilotResult(pilotResult));
    }

    private int parseResultCode(int httpResultCode){//特殊处理
        // Request cancellation (1) becomes -2, which buildFlagWithResult then reports as deleted
        // or cancelled depending on the task status.
        if(httpResultCode == 1){ //取消请求
            return -2;
        }else if(httpResultCode == -2){ //连接超时 修改为挂起
            // A connection timeout (-2) becomes -5 and the task is suspended instead of failing.
            return -5;
        }
        return httpResultCode;
    }

    @Override
    public boolean needPersisted() {
        // Always true, so every restore task is saved and can be rebuilt through create.
        return true;
    }

}
