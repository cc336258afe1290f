/*
 * Restores the user's chosen cloud photos into album folders under a Photo directory on the
 * largest external storage. startImageTask creates the pilot client and calls restoreChosenImages,
 * which pulls the chosen ImageInfo records from the choice provider in pages of at most 500 and
 * hands each record to a shared pool. In the pool, downloadOneImage either reuses a local file
 * that already matches or streams the image down with breakpoint resume, then updates counters,
 * chooser, album, progress and the private image table. Outcome codes go through setResult, and
 * once every page is queued the pool is drained and emptied choosers are pruned.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.cloud.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.FileBaseBreakpointSupport;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileOutputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.pilot.PilotAPIV5;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.NetworkTaskExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.BreakpointFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskThreadPoolExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.ImagePrivateDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChoiceImageProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.MediaScanner;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.sync.UIv5.util.BuildInfo;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ImageBatchDownloadTask extends ImageTask {
    private static final String TAG = "ImageBatchDownloadTask";
    
    /**
     * Static and filled lazily by getDirPrefix, so the first constructor call fixes the
     * folder-name prefix for every later task in the process.
     */
    private static String DIR_PREFIX = null;

    /**
     * Replaced by each fetched page, while already-queued pool jobs keep their own captured
     * ImageInfo references.
     */
    private List<ImageInfo> imageList = null;

    private ImagePrivateDBDao privateDBDao;
    
    public static final int STATUS_ONGOING_BACKUP_DOING = 6; 
    
    private String currentUserName;

    /**
     * Shared by all pages; restoreChosenImages waits on it only once, in its finally block, so
     * jobs from different pages may run concurrently.
     */
    private TaskThreadPoolExecutor imageSyncPool = new TaskThreadPoolExecutor(2);

    /**
     * Fixes rootPath, the resume directory and the current user name at construction, so later
     * storage or login changes do not affect a running task.
     */
    public ImageBatchDownloadTask() {
        super(TaskID.RestoreTaskID.PHOTO);
        getDirPrefix();
        rootPath = ExternalStorage.getBiggestStorageRootPath() + "/Photo/";
        imageList = new ArrayList<ImageInfo>();
        privateDBDao = new ImagePrivateDBDao();
        imageProvider = ChoiceImageProvider.getInstance(1);
        currentUserName = LSFUtil.getUserName();
        // Breakpoint files live in a restore subfolder that is created up front, because
        // download2Cloud builds break-file paths directly under it.
        breakFilePath = BreakpointFileUtil.getBreakFilePath("PhotoV5") + "restore" + File.separator;
        File dir = new File(breakFilePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Chooses one of two fixed prefixes from BuildInfo.isCloudService(), and falls back to the
     * second if that check throws; nothing runs once the prefix is non-empty.
     */
    private static void getDirPrefix() {
        if (TextUtils.isEmpty(DIR_PREFIX)) {
            try {
                if (BuildInfo.isCloudService()) {
                    DIR_PREFIX = "云服务-";
                } else {
                    DIR_PREFIX = "联想乐云-";
                }
            } catch (Exception e) {
                LogUtil.w(e);
                DIR_PREFIX = "联想乐云-";
            }
        }
    }

    @Override
    protected void startImageTask() throws JSONException, IOException, BusinessException {
        clearTempFile();
        pilot = PilotAPIV5.newInstance();
        restoreChosenImages();
    }

    private void clearTempFile() {
        File photoDir = new File(rootPath);
        photoDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !pathname.getName().toLowerCase().contains(".tmp");
            }
        });
        photoDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String sub) {
                return false;
            }
        });
    }

    @Override
    protected void onFinishImageTask() {
        sendBroadcast();
    }

    /**
     * 恢复完成后将图片路径发送给图片库系统.
     */
    private void sendBroadcast() {
        MediaScanner media = new MediaScanner(context);
        media.scan(new File(rootPath));
    }

    /**
     * 开始下载图片.
     */
    private void startDownload() throws BusinessException {
        if (imageList == null) {
            return;
        }

        for (final ImageInfo imageInfo : imageList) {
            checkCancelOperation();

            if (isInterruptTask()) {
                return;
            }

            // The chooser is looked up on the submitting thread and captured with the image, so
            // the job never reads imageList, which the next page overwrites.
            final ImageChooser chooser = ChooserUtils.getChooser(imageInfo);
            imageSyncPool.execute(new Runnable() {
                @Override
                public void run() {
                    if (isCancelled()) {
                        return;
                    }
                    downloadOneImage(chooser, imageInfo);
                }
            });

        }
    }

    /**
     * Runs on a pool thread, and each outcome ends in broadcastProgress: 1 on success, -1 on a
     * counted failure, and nothing extra when a cancelled download returned false.
     */
    private void downloadOneImage(ImageChooser chooser, ImageInfo imageInfo) {
        broadcastProgress(imageInfo, 0);
        try {
            // The album name is needed before startDownload because it picks the target folder; a
            // null chooser or album throws here and is caught below as a -2 failure.
            imageInfo.bucketDisplayName = chooser.getAlbum().albumName;

            boolean result = startDownload(imageInfo);
            if (result) {
                increaseFlow(imageInfo.size);
                increaseSuccessCount();

                broadcastProgress(imageInfo, 1);

                // update chooser
                if (chooser != null) {
                    chooser.updateSuccess(imageInfo, false);
                    updateDBTaskInfo(chooser.getAlbum(), imageInfo, false);
                    increaseDownloadCount(chooser.getAlbum());
                    deleteChoiceImage(imageInfo);
                }

                // Both backup-tag updates find rows through the private table, so savePrivateDB
                // runs first and the new row is included in the tag update.
                savePrivateDB(imageInfo);
                if (imageInfo.originalAdlerKey != null) {
                    updateAllBackupTag(imageInfo.originalAdlerKey);
                }
                if (null != imageInfo.realAdlerKey) {
                    updateAllBackupTag(imageInfo.realAdlerKey);
                }
            } else {
                // when cancelled, result is also false, so increase failed count
                // must excluding this.
                if (!isCancelled()) {
                    increaseFailedCount();
                    broadcastProgress(imageInfo, -1);
                }
            }
        } catch (IOException e) {
            // A space failure records code 7 but does not raise the failed count, unlike the
            // generic IOException branch below.
            if (notEnoughSpaceException(e)) {
                // 判断顺序很重要，因为空间不足会抛出FileNotFoundException异常
                setResult(7);
            } else if (e instanceof FileNotFoundException) {
                setResult(8);
                if (countOfTotal == 1) {
                    increaseFailedCount();
                }
            } else {
                setResult(-2);
                increaseFailedCount();
            }

            LogUtil.e(e);
            broadcastProgress(imageInfo, -1);
        } catch (BusinessException e) {
            setResult(-2);
            increaseFailedCount();
            LogUtil.e(e);
            broadcastProgress(imageInfo, -1);
        } catch (JSONException e) {
            setResult(-2);
            increaseFailedCount();
            LogUtil.e(e);
            broadcastProgress(imageInfo, -1);
        } catch (NullPointerException e) {
            setResult(-2);
            increaseFailedCount();
            LogUtil.e(e);
            broadcastProgress(imageInfo, -1);
        }
    }

    /**
     * Synchronized because two pool threads can finish images of the same album at once.
     */
    synchronized private void increaseDownloadCount(Album album) {
        if (album == null) {
            return;
        }
        album.increaseBackupImagesCount();
    }

    /**
     * Marks every private-table row sharing this checksum key with backup tag 1, so duplicates of
     * the restored image are tagged as well.
     */
    private void updateAllBackupTag(String adlerKey) {
        List<PrivateDBImageVO> imageList = privateDBDao.getByAdler(adlerKey);
        for (PrivateDBImageVO imageVo : imageList) {
            privateDBDao.updateBackupTag(imageVo.uid, 1);
        }
    }

    /**
     * tmpUploadFilePath is set only after a real download, which may have used a
     * timestamp-suffixed name, so the fast path falls back to the computed target name.
     */
    private void savePrivateDB(ImageInfo info) {
        PrivateDBImageVO imageVo = new PrivateDBImageVO();

        File file = info.tmpUploadFilePath != null ? new File(info.tmpUploadFilePath)
                : getTargetFile(info, PhotoUtils.filterFileName(info.title));
        // The uid is derived from the written file's absolute path and the image size.
        imageVo.uid =  PhotoUtils.getPhotoLocalUID(file.getAbsolutePath(), String.valueOf(info.size));
        imageVo.originalAdler = info.originalAdlerKey;
        imageVo.compressAdler = info.realAdlerKey;

        privateDBDao.insert(imageVo);
    }

    @Override
    protected boolean notEnoughSpaceException(IOException e) {
        return PhotoUtils.onNoneSpaceIOException(context, e) || e instanceof FileNotFoundException;
    }

    @SuppressWarnings("unchecked")
    private void restoreChosenImages() throws JSONException, IOException, BusinessException {
        notifyProgress(5);

        try {
            int total = ChooserUtils.getTotalChoiceCount();
            if (total > 500) {
                int pages = total / 500 + 1;
                for (int i = 0; i < pages; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    checkCancelOperation();
                    final int offset = i * 500;
                    int count = total - offset;
                    if (count > 500) {
                        count = 500;
                    }
                    final int limit = count;
                    // The page fetch runs through networkExecutor, and startDownload is called
                    // only after the whole page has arrived.
                    imageList = (List<ImageInfo>) networkExecutor.execute(new NetworkTaskExecutor.Executer() {
                        public Object execute() throws IOException, BusinessException,
                                JSONException {
                            return getImageList(offset, limit);
                        }
                    });

                    startDownload();
                }
            } else {
                final int offset = 0;
                final int limit = total;
                imageList = (List<ImageInfo>) networkExecutor.execute(new NetworkTaskExecutor.Executer() {
                    public Object execute() throws IOException, BusinessException, JSONException {
                        return getImageList(offset, limit);
                    }
                });

                startDownload();
            }

        } finally {
            // Runs on success, cancel or exception: it waits for all queued jobs, then removes
            // choosers whose choice count reached zero, then tells the provider to publish
            // removals.
            imageSyncPool.waitFinish();
            updateChooserInfo();
            imageProvider.notifyRemove();
        }
    }

    @SuppressWarnings("unchecked")
    protected List<ImageInfo> getImageList(int offset, int limit) throws IOException,
            BusinessException, JSONException {
        List<ImageInfo> list = null;
        for (int i = 0; i < 300; i++) {
            checkCancelOperation();
            try {
                list = imageProvider.getImageList(offset, limit);
                // Only an exact size match is accepted; a list longer than limit is retried like a
                // short one.
                if ((list == null || list.size() != limit)) {
                    Thread.sleep(1000);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (list == null || list.size() != limit) {
            throw new BusinessException("query imageList failed");
        }
        return list;
    }

    private void updateChooserInfo() {
        // Signs removal for albums whose chosen images were all consumed by deleteChoiceImage,
        // then issues a single notification for the batch.
        List<ImageChooser> choosers = ChooserUtils.getChoosers();
        for (ImageChooser chooser : choosers) {
            if (chooser.getChoiceCount() == 0) {
                ChooserUtils.signRemove(chooser.getAlbumKey());
            }
        }
        ChooserUtils.notifyRemove();
    }

    /**
     * Returns true without any network traffic when the local file check passes, and shows
     * simulated progress and counts a fast hit; otherwise it does the real download.
     */
    private boolean startDownload(ImageInfo imageInfo) throws IOException, BusinessException,
            JSONException {
        boolean isExist = checkLesyncDownloadFileExist(context, imageInfo, currentUserName);
        if (isExist) {
            mokeProgress(imageInfo);
            increaseFastCount();
            return true;
        }
        return doDownloadImage(imageInfo);
    }

    private boolean doDownloadImage(final ImageInfo imageInfo) throws IOException,
            BusinessException, JSONException {
        boolean result = false;
        long start = System.currentTimeMillis();
        final SingleTaskResult singleTaskResult = new SingleTaskResult();
        try {
        	//start rec
        	V5TraceEx.INSTANCE.performanceEventC("__PHOTOPRO__", resolveSource(), "Start_recover",imageInfo.storageType,
					imageInfo.bucketDisplayName,String.valueOf(!isAutoTask ? 1:0), null,String.valueOf(imageInfo._id),null, null, String.valueOf(imageInfo.size),resolveSessionId(),null);
        	// A network-error code is turned into an IOException so the executor sees a failure;
        	// every other code is stored with setResult, and only 0 means success.
        	result = (Boolean) networkExecutor.execute(new NetworkTaskExecutor.Executer() {
        		public Object execute() throws UserCancelException, AuthenticationException, IOException {
        			singleTaskResult.result = download2Cloud(imageInfo);
                    if (ResultCodeUtil.isResultNetErr(singleTaskResult.result)) {
                        throw new IOException("Network error,result=" + singleTaskResult.result);
                    } else {
                        setResult(singleTaskResult.result);
                    }
                    return singleTaskResult.result == 0 ? true : false;
        		}
        	}, true);
        } catch (Exception e) {
            // Any exception from the executor is mapped to a result code and reported as false, so
            // the caller treats it as an ordinary failed download.
            singleTaskResult.result = ResultCodeUtil.parseResultCode(e);
            setResult(singleTaskResult.result);
            LogUtil.w(e);
            return false;
        } finally {
            //end rec
            V5TraceEx.INSTANCE.performanceEventC("__PHOTOPRO__", resolveSource(), "End_recover",imageInfo.storageType,
					imageInfo.bucketDisplayName,String.valueOf(!isAutoTask ? 1:0), singleTaskResult.result== 0 ?"1":singleTaskResult.result==1?"2":"0",String.valueOf(imageInfo._id),ResultCodeUtil.isResultNetErr(singleTaskResult.result) ? "Network error,result=" + singleTaskResult.result:String.valueOf(singleTaskResult.result), String.valueOf(System.currentTimeMillis() - start), String.valueOf(imageInfo.size),resolveSessionId(),null);
        }
        return result;
    }

	/**
	 * Returns null when there is no problemResolver or it has no sessionId value.
	 */
	private String resolveSessionId() {
		String value=null;
		Object retObj = problemResolver != null ? problemResolver.resolve("sessionId", null) : null;
		value= retObj != null ? retObj.toString() : null;
		return value;
	}
	/**
	 * Same lookup as resolveSessionId, but for the source key that tags the trace events.
	 */
	private String resolveSource() {
		String value=null;
		Object retObj = problemResolver != null ? problemResolver.resolve("source", null) : null;
		value= retObj != null ? retObj.toString() : null;
		return value;
	}

    /**
     * Looks at two places: the album target named title-_id, and a flat file of the same name
     * directly under rootPath. It creates the album folder as a side effect and returns false if
     * that fails.
     */
    private boolean checkLesyncDownloadFileExist(final Context context, final ImageInfo imageInfo, final String currentUserName) {
        File targetFile = null;
        
        //+兼容可能存在的不合法命名的文件
        File compatibleFile = null;
        
        File dirs= new File(rootPath + DIR_PREFIX + PhotoUtils.filterFileName(imageInfo.bucketDisplayName) + File.separator);
        targetFile = getTargetFile(imageInfo, PhotoUtils.filterFileName(imageInfo.title));
        
        String device_filename = PhotoUtils.filterFileName(imageInfo.title);
        // For example, title "a.jpg" with _id 42 becomes "a-42.jpg".
        device_filename = appendSuffix(device_filename, String.valueOf(imageInfo._id));

        boolean isExist = false;
        if (!dirs.exists()) {
            if (!dirs.mkdirs()) {
                return isExist;
            }
        }

        // A file of the expected size already at the album target counts as present. Otherwise a
        // file named title-_id directly under rootPath is moved into the album folder, and it counts
        // only if the rename succeeds.
        if (targetFile.exists()) {
            isExist = targetFile.length() == imageInfo.size;
        } else {
            compatibleFile = new File(rootPath, device_filename);
            if(compatibleFile.exists()){
                isExist = compatibleFile.renameTo(targetFile);
            }
        }
        return isExist;
    }

    /**
     * Returns a result code instead of throwing: 7 when space is short, 1 when cancelled before
     * transfer, 0 on success, and otherwise the code of the failed pilot result or caught
     * exception.
     */
    private int download2Cloud(ImageInfo imageInfo) {
        int result = 0;
        File file = null;
        try {
            checkCancelOperation();// 下载前检查本次任务是否被取消
            file = new File(rootPath + DIR_PREFIX
                    + PhotoUtils.filterFileName(imageInfo.bucketDisplayName));

            long available = ExternalStorage.getSystemAvailableSize(file);
            // Checked before the album folder is created, so a full disk returns 7 without
            // touching the file system.
            if (!hasAvailableSpace(imageInfo, available)) {
                return 7;
            }

            if (!file.exists()) {
                if (!file.mkdirs()) {
                    throw new FileNotFoundException("创建图片下载文件失败");
                }
            }

            String filename = PhotoUtils.filterFileName(imageInfo.title);
            File targetFile = getTargetFile(imageInfo, filename);
            // A same-size file counts as done; a different-size file is kept, and the download
            // goes to a new name with a millisecond timestamp suffix.
            if (targetFile.exists()) {
                if (targetFile.length() == imageInfo.size) {
                    LogUtil.d(TAG, "target file exist:" + targetFile.getAbsolutePath());
                    // 成功需要统计
                    return 0;
                }
                String newTitle = appendSuffix(filename, String.valueOf(System.currentTimeMillis()));
                File dir = new File(rootPath + DIR_PREFIX
                        + PhotoUtils.filterFileName(imageInfo.bucketDisplayName));
                targetFile = new File(dir, newTitle);
            }

            // The break-file name is keyed on the destination path and the expected size, so a
            // retry to the same path and size resumes from the same breakpoint state.
            String breakFileName = PhotoUtils.buildUniqueCode(targetFile.getAbsolutePath()) + "." + imageInfo.size + ".break";
            FileBaseBreakpointSupport breakFile = new FileBaseBreakpointSupport(breakFilePath + breakFileName);

            FileOutputPipe op = new FileOutputPipe(imageInfo.downUrl, imageInfo.size,
                    targetFile.getAbsolutePath(), breakFile, new ProgressListener() {

                        private int lastProgress = 0;

                        @Override
                        public void onStart(Bundle bundle) {
                        }

                        // Broadcasts only when the whole percentage rises, and scales by 0.99 so a
                        // transfer never reports completion; for example, 50 of 200 bytes gives
                        // percent 25 and progress 0.2475. Full completion (1) is broadcast only by
                        // downloadOneImage after bookkeeping.
                        @Override
                        public void onProgress(long written, long totalLength, Bundle bundle) {
                            float f = (float) written / (float) totalLength;
                            int newProgress = (int) (f * 100);
                            if (lastProgress < newProgress) {
                                lastProgress = newProgress;
                                float realProgress = written * 0.99f / totalLength;
                                broadcastProgress(imageInfo, realProgress);
                            }
                        }

                        @Override
                        public void onSubProgress(long written, long totalLength, Bundle bundle) {

                        }

                        @Override
                        public void onFinish(Bundle bundle) {

                        }

                    });

            // check cancel
            if (isCancelled()) {
                return 1;
            }

            // supportRange is passed on, presumably to let the pilot choose between a ranged and a
            // whole-file transfer.
            PilotFuture future = pilot.download(op, imageInfo.supportRange);
            PilotFuture.PilotResult pilotResult = startFuture(future);
            boolean fileSizeEqual = false;
            if (pilotResult.isOK()) {
                // Recorded before the size check, so savePrivateDB can later derive the uid from
                // the exact file written, including a timestamp-suffixed name.
                imageInfo.tmpUploadFilePath = targetFile.getAbsolutePath();
                // 判断云端返回图片大小与本地图片大小是否一致
                fileSizeEqual = checkFileSize(targetFile.length(), imageInfo.size);
                if (fileSizeEqual) {
                    result = 0;
                } else {
                    targetFile.delete();
                    // The exception is caught below and turned into a code by parseResultCode,
                    // which replaces the 13 or 699 that checkFileSize set in this.result.
                    throw new FileNotFoundException("下载的图片文件大小不一致");
                }
            } else {
                result = resolveFailedResult(pilotResult);
            }
            
            // After a pilot failure, any partially written target file is removed.
            if (!fileSizeEqual && targetFile != null && targetFile.exists()) {
                targetFile.delete();
            }
        } catch (Exception e) {
            result = ResultCodeUtil.parseResultCode(e);
            LogUtil.w(e);
        }

        return result;
    }

    /**
     * On a mismatch it stores 13 if the server is reachable and 699 if not, so a truncated
     * transfer can be told apart from a lost connection.
     */
    private boolean checkFileSize(long readFileSize, long imgFileSize) {
        if (readFileSize != imgFileSize) {
            LogUtil.devDebug(TAG, "Real file size:" + readFileSize + " cloud image size:" + imgFileSize);
            //文件大小不一致，表示文件有问题，需要提示用户检查网络
            if (NetWorkUtil.isServerReachable()) {
                this.result = 13;
            } else {
                this.result = 699;
            }
            return false;
        }
        return true;
    }

    /**
     * Available space is multiplied by 1024 before the comparison; for example, 2 times 1024 is
     * 2048, which exceeds a size of 2000 and passes. The long literal keeps the product from
     * overflowing int.
     */
    private boolean hasAvailableSpace(ImageInfo imageInfo, long available) {
        return available * 1024l > imageInfo.size;
    }

    /**
     * Inserts "-suffix" before the last dot: "a.b.jpg" with 42 gives "a.b-42.jpg", "photo" gives
     * "photo-42", and ".nomedia" (dot at index 0) gives "-42.nomedia".
     */
    private String appendSuffix(String filename, String suffix) {
        StringBuilder sb = new StringBuilder();
        int lastIndex = filename.lastIndexOf('.');
        if (lastIndex >= 0) {
            sb.append(filename.substring(0, lastIndex));
            sb.append("-").append(suffix);
            sb.append(filename.substring(lastIndex));
        } else {
            sb.append(filename).append("-").append(suffix);
        }

        return sb.toString();
    }

    /**
     * Shows about half a second of stepped progress, 0.33 then 0.99, for files that were already
     * present; an interrupt ends the wait early.
     */
    private void mokeProgress(ImageInfo imageInfo) {
        broadcastProgress(imageInfo, 0.33f);
        try {
            Thread.sleep(250);
            broadcastProgress(imageInfo, 0.99f);
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the album folder path the same way as checkLesyncDownloadFileExist and
     * download2Cloud, so all three agree on the file's identity.
     */
    private File getTargetFile(ImageInfo imageInfo, String filename) {
        File dir = new File(rootPath + DIR_PREFIX
                + PhotoUtils.filterFileName(imageInfo.bucketDisplayName));
        String newTitle = appendSuffix(filename, String.valueOf(imageInfo._id));
        File targetFile = new File(dir, newTitle);
        return targetFile;
    }

    @Override
    protected String getDefaultTrackType() {
        return "V1_PHOTO_RESTORE_DEFAULT_FINISH";
    }
}
