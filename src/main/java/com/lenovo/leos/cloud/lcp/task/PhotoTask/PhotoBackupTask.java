/*
 * Runs one persisted photo or video backup job, choosing its work by operate type: 1 moves a cloud
 * item into another album, 2 restores an item from the recycle bin into an album, and 3 uploads
 * the local file with breakpoint resume. On the upload path, availableSpace is read first, then
 * validateImageInfo checks the file and sets tmpUploadFilePath, then getPhotoMetaInfo builds the
 * entity that upload streams through the pilot API. After a successful restore or upload, the
 * private DB records the item's Adler keys and marks matching rows as backed up.
 * PhotoProgressListener writes downloadSize, which getParams and trackEventEnd read.
 * trackEventStart sets mParamTime, which trackEventEnd uses to report the duration.
 */
package com.lenovo.leos.cloud.lcp.task.PhotoTask;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.ResultCode;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.interceptor.DefaultInterceptor;
import com.lenovo.leos.cloud.lcp.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.common.util.DeviceUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.dao.PersistentTask;
import com.lenovo.leos.cloud.lcp.file.entity.EntityInputPipe;
import com.lenovo.leos.cloud.lcp.file.entity.FileEntity;
import com.lenovo.leos.cloud.lcp.file.impl.simple.SimpleMetaInfo;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.FileBaseBreakpointSupport;
import com.lenovo.leos.cloud.lcp.sync.modules.common.pilot.PilotAPIV5;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.BreakpointFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.PilotResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.ImagePrivateDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.MediaContentTypeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.lcp.task.BaseTask;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoBackupTask extends BaseTask {
    private static final String TAG = "PhotoBackupTask";
    private PhotoTaskInfo taskInfo;
    private ImagePrivateDBDao privateDBDao;
    private PilotAPIV5 pilot;
    private HttpRequestMachine httpMachine;
    private Context context;
    private static final int UPLOAD_PROGRESS_TIMEOUT = 60000;

    /**
     * Holds the in-flight upload so cancel and onPause can abort it. It stays null until upload
     * runs, and the move and restore paths never set it.
     */
    private PilotFuture pilotFuture = null;
    /**
     * Each breakpoint file in this directory is named from the file's unique code, its size and
     * ".break". A retried upload of the same path with an unchanged size therefore reuses the same
     * breakpoint file.
     */
    private String breakFilePath = "";
    /**
     * Bytes sent so far by the current upload, written by PhotoProgressListener on every progress
     * callback.
     */
    private long downloadSize = 0;
    /**
     * Free cloud space, taken from index 1 of UserSpaceUtil.getCloudSize(). It is read at the
     * start of each upload, before validateImageInfo compares the file length against it.
     */
    private long availableSpace;
    /**
     * Start time of the tracked run, in milliseconds. trackEventStart sets it and trackEventEnd
     * subtracts it to get the duration, then resets it to 0.
     */
    private long mParamTime;

    /**
     * Rebuilds a task from its stored record by parsing the JSON extra into PhotoTaskInfo. It then
     * moves the task from its fresh status to the stored one, so the task resumes in its saved
     * state with the same ids, group and track event.
     */
    public static PhotoBackupTask create(Context context, PersistentTask t) {
        PhotoBackupTask task = new PhotoBackupTask(context, PhotoTaskInfo
                .getPhotoTaskInfo(t.getExtra()));
        task.changeStatus(task.getCurrentStatus(), t.getCurrentStatus());
        task.setPuuid(t.getParentUUID());
        task.setEvent(new TrackEvent(t.getTrackEvent()));
        task.setTaskId(t.getTaskId());
        task.setGroup(t.getGroup());
        return task;
    }

    /**
     * Creates the breakpoint directory up front so upload can write its breakpoint file. The HTTP
     * machine built here, with its interceptor, serves only the move and restore requests.
     */
    public PhotoBackupTask(Context context, PhotoTaskInfo taskInfo) {
        setTaskType(TaskHolder.TaskType.BACK);
        this.taskInfo = taskInfo;
        this.privateDBDao = new ImagePrivateDBDao();
        pilot = PilotAPIV5.newInstance();
        breakFilePath = BreakpointFileUtil.getBreakFilePath("PhotoV5") + "backup" + File.separator;
        File breakDirFile = new File(breakFilePath);
        if (!breakDirFile.exists()) {
            breakDirFile.mkdirs();
        }
        httpMachine = new HttpRequestMachine();
        httpMachine.setRequestIntercepter(new DefaultInterceptor());
        this.context = context;
    }

    @Override
    protected boolean onPreExecute() {
        return super.onPreExecute();
    }

    @Override
    public void onTaskExecute() throws Exception {
        // Operate types other than 1, 2 and 3 do nothing, so result keeps whatever value it had
        // before.
        if (taskInfo.getOperateType() == 1) {
            LogUtil.d(TAG, "PhotoTaskInfo.BACKUP_OPERATE_MOVE");
            if (taskInfo != null && taskInfo.getImageInfo() != null) {
                LogUtil.d(TAG, "taskInfo.getImageInfo()" + taskInfo.getImageInfo().toString());
            }
            // The move path sets its result from the server response and writes nothing to the
            // private DB.
            startMove(taskInfo.getTargetAlbumId(), taskInfo.getImageInfo());
        } else if (taskInfo.getOperateType() == 2) {
            LogUtil.d(TAG, "PhotoTaskInfo.BACKUP_OPERATE_RECOVER");
            if (taskInfo != null && taskInfo.getImageInfo() != null) {
                LogUtil.d(TAG, "taskInfo.getImageInfo()" + taskInfo.getImageInfo().toString());
            }
            // startRecoverImage returns 0 only when the server echoes back the same cloud id. Only
            // then are the item's keys saved locally.
            if (startRecoverImage(taskInfo.getTargetAlbumId(), taskInfo.getImageInfo(), taskInfo.getCloudId()) == 0) {
                LogUtil.d(TAG, "startRecoverImage success");
                saveUploadSuccessPrivateDB(taskInfo.getImageInfo());
            } else {
                LogUtil.d(TAG, "startRecoverImage failed");
            }
        } else if (taskInfo.getOperateType() == 3) {
            LogUtil.d(TAG, "PhotoTaskInfo.BACKUP_OPERATE_UPLOAD");
            // This must be read before validateImageInfo, because the space check compares against
            // it.
            availableSpace = UserSpaceUtil.getCloudSize()[1];

            // On failure, validateImageInfo has already set a specific result code. Cancelling
            // then stops the task, and isNeedRetry / alwaysWaiting see the canceled state.
            if (!validateImageInfo(taskInfo.getImageInfo())) {
                this.cancel();
                return;
            }
            if (taskInfo != null && taskInfo.getImageInfo() != null) {
                LogUtil.d(TAG, "taskInfo.getImageInfo()" + taskInfo.getImageInfo().toString());
            }
            // Any non-zero return is a mapped failure code that upload has already stored with
            // setResult.
            if (upload(taskInfo.getImageInfo()) == 0) {
                LogUtil.d(TAG, "BACKUP_OPERATE_UPLOAD success");
                saveUploadSuccessPrivateDB(taskInfo.getImageInfo());
            } else {
                LogUtil.d(TAG, "BACKUP_OPERATE_UPLOAD failed");
            }
        }
    }

    @Override
    public boolean checkNet() {
        return !isCanceled() && !isPause();
    }

    @Override
    public String getExtra() {
        return taskInfo != null ? taskInfo.getJsonInfo() : null;
    }

    @Override
    public String getUUID() {
        return taskInfo.toString();
    }

    @Override
    protected boolean isNeedPolicy() {
        return !isCanceled() && !isPause();
    }

    @Override
    protected boolean isNeedRetry() {
        // Retries for codes 601 to 699, for codes ResultCodeUtil classes as photo business errors,
        // and for code 6. A pilot timeout mapped to 699 by resolveFailedResult falls inside this
        // range, so it is retried.
        return result > 600 && result < 700 || ResultCodeUtil.isPhotoBusinessError(result) ||
                result == 6;
    }

    @Override
    public boolean alwaysWaiting() {
        // Keeps the task queued only while it is neither canceled nor paused and its last result
        // is retryable.
        return isCanceled() || isPause() ? false : isNeedRetry();
    }

    @Override
    public void cancel() {
        // Besides the base cancel, this interrupts a blocking pilotFuture.get() in upload so the
        // worker thread returns.
        super.cancel();
        if (null != pilotFuture) {
            pilotFuture.cancel(true);
        }
    }

    @Override
    protected void onPause() {
        LogUtil.d(TAG, "onPause on Thread " + Thread.currentThread());
        super.onPause();
        // Pausing aborts the running upload too. The breakpoint file lets a later run continue
        // from the saved offset.
        if (null != pilotFuture) {
            pilotFuture.cancel(true);
        }
    }


    @Override
    public void resolveTrackType(TrackEvent event) {
    }

    @Override
    public void onInterceptExecTask() {
    }

    @Override
    public void onNotify() {
    }

    @Override
    public void onMobileConnected() {
        LogUtil.d(TAG, "onMobileConnected " + this);
    }

    @Override
    public void onWait() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void trackEventEnd(TrackEvent event) {
        LogUtil.d(TAG, " trackEventEnd event : " + (event != null ? event.toString() : null));
        // By default the size reported is the bytes transferred so far. On success it becomes the
        // whole item size, which getPhotoMetaInfo has overwritten with the upload file's length.
        String dataSize = String.valueOf(downloadSize);
        if (isSuccess()) {
            if (taskInfo != null && taskInfo.getImageInfo() != null) {
                dataSize = String.valueOf(taskInfo.getImageInfo().size);
            }
        }
        String mediaType = "__PHOTOPRO__";
        if (taskInfo.getImageInfo() instanceof VideoImageInfo) {
            mediaType = "__VIDEOPRO__";
        }
        // Sends the end event with the media type, the manual flag ("1" when not auto), the result
        // flag, the raw result code, and the elapsed milliseconds since mParamTime.
        V5TraceEx.INSTANCE.performanceEventC(mediaType, event == null ? null : event.getParamSourcePN(), "End_Back", taskInfo != null && taskInfo.getImageInfo() != null ?
                taskInfo.getImageInfo().storageType :
                null, taskInfo != null && taskInfo.getImageInfo() != null ? taskInfo.getImageInfo().bucketDisplayName :
                null, !taskInfo.isAuto ? "1" : "0", buildFlagWithResult(getResult()), taskInfo != null && taskInfo.getImageInfo() != null ?
                String.valueOf(taskInfo.getImageInfo()._id) : null, String.valueOf(getResult()), String.valueOf(System
                .currentTimeMillis() - mParamTime), dataSize, getParentUUID() + getTaskId(), event == null ? null : event.getParamTab(),
                null, null, event == null ? null : event.getParamStatus(), event == null ? null : event.getParamForm());
        // The reset keeps a later end report without a new start from reusing this run's start
        // time.
        mParamTime = 0;
    }

    @Override
    public boolean needPersisted() {
        return true;
    }

    @Override
    public void trackEventStart(TrackEvent event) {
        LogUtil.d(TAG, " trackEventStart event : " + (event != null ? event.toString() : null));
        // Records the start time; trackEventEnd measures the reported duration from this value.
        this.mParamTime = System.currentTimeMillis();

        String mediaType = "__PHOTOPRO__";
        if (taskInfo.getImageInfo() instanceof VideoImageInfo) {
            mediaType = "__VIDEOPRO__";
        }
        V5TraceEx.INSTANCE.performanceEventC(mediaType, event == null ? null : event.getParamSourcePN(), "Start_Back", taskInfo != null && taskInfo.getImageInfo() != null ?
                taskInfo.getImageInfo().storageType :
                null, taskInfo != null && taskInfo.getImageInfo() != null ? taskInfo.getImageInfo().bucketDisplayName :
                null, !taskInfo.isAuto ? "1" : "0", null, taskInfo != null && taskInfo.getImageInfo() != null ?
                String.valueOf(taskInfo.getImageInfo()._id) : null, null, null, taskInfo != null && taskInfo.getImageInfo() != null ? String.valueOf(taskInfo.getImageInfo().size) :
                null, getParentUUID() + getTaskId(), event == null ? null : event.getParamTab(), null, null, event == null ? null : event.getParamStatus(), event == null ? null : event.getParamForm());
    }

    /**
     * Maps a result code to a tracking flag. 0 gives "1", -3 gives "2", and -2 gives "4" when
     * status is 6 or "2" when status is 3. Every other case gives "0", including -2 with any other
     * status.
     */
    private String buildFlagWithResult(int result) {
        if (result == 0) {
            return "1";
        } else if (result == -3) {
            return "2";
        } else if (result == -2) {
            if (getCurrentStatus() == 6) {
                return "4";
            }
            if (getCurrentStatus() == 3) {
                return "2";
            }
        }
        return "0";
    }

    /**
     * Inserts a row keyed by the local UID that holds both Adler keys. It then tags every row with
     * the same original key as backed up, so a second local copy of the same content is marked
     * too.
     */
    private void savePrivateDB(ImageInfo imageInfo) {
        LogUtil.d(TAG, "savePrivateDB" + imageInfo.toString());
        PrivateDBImageVO privateDBImageVO = new PrivateDBImageVO();
        privateDBImageVO.uid = PhotoUtils.getPhotoLocalUID(imageInfo);
        privateDBImageVO.originalAdler = imageInfo.originalAdlerKey;
        privateDBImageVO.compressAdler = imageInfo.realAdlerKey;
        privateDBDao.insert(privateDBImageVO);
        if (imageInfo.originalAdlerKey != null) {
            updateAllBackupTag(imageInfo.originalAdlerKey);
        } else {
            LogUtil.d(TAG, "savePrivateDB imageInfo.originalAdlerKey is null");
        }
    }

    @Override
    public Bundle getParams() {
        // totalSize is the item size. After getPhotoMetaInfo this is the length of the file
        // actually uploaded, not the value first loaded from the task info.
        Bundle bundle = super.getParams();
        if (null == bundle) {
            bundle = new Bundle();
        }
        bundle.putLong("totalSize", taskInfo.getImageInfo().size);
        bundle.putLong("downloadSize", downloadSize);
        return bundle;
    }

    private void updateAllBackupTag(String originalAdlerKey) {
        LogUtil.d(TAG, "updateAllBackupTag alder:" + originalAdlerKey);
        // Rows from other UIDs that share this content checksum are flagged as well.
        for (PrivateDBImageVO vo : privateDBDao.getByAdler(originalAdlerKey)) {
            LogUtil.d(TAG, "vo compressAdler" + vo.compressAdler + "vo originalAdler:" + vo.originalAdler);
            privateDBDao.updateBackupTag(vo.uid, 1);
        }
    }

    /**
     * Builds the entity and metadata, attaches a breakpoint file and progress listener, then
     * blocks on the pilot future. For a 2048-byte file the breakpoint path ends in
     * "<code>.2048.break". The result is mapped through resolveFailedResult before it is checked.
     */
    private int upload(ImageInfo info) throws Exception {
        PhotoProgressListener progressListener = new PhotoProgressListener(info);
        FileEntity<SimpleMetaInfo> entity = getPhotoMetaInfo(info);
        SimpleMetaInfo simpleMetaInfo = entity.getMetaInfo();
        Map map = simpleMetaInfo == null ? null : simpleMetaInfo.getData();
        EntityInputPipe pipe = new EntityInputPipe(entity, new FileBaseBreakpointSupport
                (breakFilePath + PhotoUtils.buildUniqueCode(info.dataPath) + "." + info.size + ".break"));
        pipe.setProgressListener(progressListener);
        // Throws before the upload starts if the task has already been canceled or paused, so no
        // transfer begins for a stopped task.
        checkRunningState();
        pilotFuture = pilot.upload(pipe, map);
        PilotFuture.PilotResult result = pilotFuture.get();
        this.result = resolveFailedResult(result);
        if (result.isOK()) {
            return 0;
        }
        // On code 405, AlbumUtils.clearNormalAlbum() runs before the failure is returned.
        if (this.result == 405) {
            AlbumUtils.clearNormalAlbum();
        }
        setResult(this.result);
        return this.result;
    }

    /**
     * Computes both Adler keys and stores them on imageInfo for the later private DB write. It
     * reads only the upload file's header to get its width and height, then fills the callback
     * metadata map sent with the upload. tmpUploadFilePath must already be set, which
     * validateImageInfo does.
     */
    public FileEntity<SimpleMetaInfo> getPhotoMetaInfo(ImageInfo imageInfo) throws BusinessException {
        File dataFile = new File(imageInfo.dataPath);
        String originalAdlerKey = getOriginalAdlerKey(imageInfo);
        File tmpUploadFile = new File(imageInfo.tmpUploadFilePath);
        String realAdlerKey = getRealAdlerKey(imageInfo, originalAdlerKey);
        imageInfo.originalAdlerKey = originalAdlerKey;
        imageInfo.realAdlerKey = realAdlerKey;
        LogUtil.d(TAG, "Upload image:" + imageInfo.dataPath);
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are loaded. For a file BitmapFactory can't
        // decode, such as a video, the width and height stay at -1.
        BitmapFactory.decodeFile(imageInfo.tmpUploadFilePath, option);
        int width = option.outWidth;
        int height = option.outHeight;

        FileEntity<SimpleMetaInfo> entity = new FileEntity<SimpleMetaInfo>(tmpUploadFile, MediaContentTypeUtil.getContentType(imageInfo));
        SimpleMetaInfo simpleMetaInfo = new SimpleMetaInfo();
        simpleMetaInfo.set("callbackAlbumId", taskInfo.getTargetAlbumId());
        simpleMetaInfo.set("callbackDeviceId", DeviceUtil.getDeviceId());
        simpleMetaInfo.set("callbackFromApp", "LeSync");
        simpleMetaInfo.set("callbackEncodePhoto", getUTFString(dataFile.getAbsolutePath()));
        simpleMetaInfo.set("callbackWidth", String.valueOf(width));
        simpleMetaInfo.set("callbackHeight", String.valueOf(height));
        simpleMetaInfo.set("callbackCacheKey", imageInfo.cacheKey);
        simpleMetaInfo.set("callbackRealAdlerKey", realAdlerKey);
        simpleMetaInfo.set("callbackOriginAdlerKey", originalAdlerKey);
        simpleMetaInfo.set("callbackMediaType", imageInfo.getMediaType());
        entity.setMetaInfo(simpleMetaInfo);
        // A missing or empty upload file has length 0. That case throws BusinessException with
        // code 25, and the task does not upload it.
        long size = tmpUploadFile.length();
        if (size <= 0) {
            String log = "imageSize_zero getPhotoMetaInfo|" + imageInfo.tmpUploadFilePath + "," + tmpUploadFile.exists() + "," + tmpUploadFile.length();
            V5TraceEx.INSTANCE.traceDebugPhotoUpload(log);
            throw new BusinessException("imageSize <= 0", 25);
        } else {
            imageInfo.size = size;
        }
        return entity;
    }

    /**
     * URL-encodes only the base name, keeps the extension and returns just the file name. For
     * "/sdcard/DCIM/a b.jpg": the extension is ".jpg", the encoded base is "a+b", and the result
     * is "a+b.jpg". The path must contain a '.', otherwise lastIndexOf returns -1 and substring
     * throws.
     */
    private String getUTFString(String absolutePath) {
        String extension = absolutePath.substring(absolutePath.lastIndexOf("."), absolutePath.length());
        String replaceStr = absolutePath.substring(absolutePath.lastIndexOf("/") + 1);
        String replaceStrAfter = "";
        try {
            replaceStrAfter = URLEncoder.encode(absolutePath.substring(absolutePath.lastIndexOf("/") + 1, absolutePath.lastIndexOf(".")), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String path = absolutePath.replace(replaceStr, replaceStrAfter + extension);
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * Reuses the checksum already saved for this UID in the private DB. It reads the file only
     * when no row exists, and returns "" when the file is missing.
     */
    private String getOriginalAdlerKey(ImageInfo imageInfo) {
        String uid = PhotoUtils.getPhotoLocalUID(imageInfo);
        PrivateDBImageVO vo = privateDBDao.getByUid(uid);
        if (vo != null) {
            return vo.originalAdler;
        } else {
            return readImageByte2Adler(imageInfo.dataPath);
        }
    }

    /**
     * validateImageInfo sets tmpUploadFilePath equal to dataPath, so on the upload path this
     * returns the original key without reading the file a second time.
     */
    private String getRealAdlerKey(ImageInfo imageInfo, String originalAdler) {
        if (imageInfo.dataPath.equals(imageInfo.tmpUploadFilePath)) {
            return originalAdler;
        }
        return readImageByte2Adler(imageInfo.tmpUploadFilePath);
    }

    /**
     * Parsed code 1 becomes -2. Parsed -2 becomes 699 unless the task was canceled, which makes a
     * timeout retryable. Any other code passes through unchanged.
     */
    protected int resolveFailedResult(PilotFuture.PilotResult result) {
        int taskResult = PilotResultCodeUtil.parsePilotResult(result);
        if (taskResult == 1) {
            return -2;
        } else if (taskResult == -2 && !isCanceled()) {
            LogUtil.devDebug(TAG, "TimeOut cancel Task. set result RESULT_ERROR_NETWORK");
            return 699;
        }
        return taskResult;
    }

    private String readImageByte2Adler(String dataPath) {
        return readImageByte2Adler(new File(dataPath));
    }

    /**
     * Returns the checksum string from CrcAdlerUtil, or "" when the file is null or absent.
     */
    private String readImageByte2Adler(File file) {
        if (file != null && file.exists()) {
            String adlerStr = CrcAdlerUtil.getAdlerByFile(file);
            LogUtil.d(TAG, String.valueOf(adlerStr));
            LogUtil.d(file.getAbsolutePath() + ",size:" + file.length() + ",adler:" + adlerStr);
            return adlerStr;
        } else {
            return "";
        }
    }

    /**
     * Posts [{"origins":[originalAdlerKey],"albumid":albumId}] to v4/photo/move. The item is
     * identified by its original checksum, not by its cloud id.
     */
    private void startMove(String albumId, ImageInfo task) throws Exception {
        JSONArray jsonArray = new JSONArray();

        JSONObject param = new JSONObject();
        JSONArray arrays = new JSONArray();
        arrays.put(task.originalAdlerKey);
        param.put("origins", arrays);
        param.put("albumid", albumId);
        jsonArray.put(param);

        checkRunningState();
        String body = httpMachine.postForText(PhotoUtils.getURIRoller("v4/photo/move"), jsonArray.toString());
        setResult(readMoveResponse(body));
    }

    /**
     * optInt returns 0 when "result" is absent, so a response without it counts as success. Any
     * non-zero value maps to 18.
     */
    private int readMoveResponse(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        int jsonResult = json.optInt("result");
        if (jsonResult == 0) {
            return 0;
        } else {
            return 18;
        }
    }

    /**
     * Posts [{"albumId":<long>,"photoIds":[cloudId]}] to v5/recycle/recoverWithAlbum. albumId must
     * parse as a long, or NumberFormatException is thrown before any request. A response whose
     * "result" is missing or not a boolean makes getBoolean throw.
     */
    private int startRecoverImage(String albumId, ImageInfo task, long cloudId) throws Exception {
        JSONArray jsonArray = new JSONArray();
        JSONObject param = new JSONObject();
        param.put("albumId", Long.parseLong(albumId));
        JSONArray photoIdsJSONArray = new JSONArray();
        photoIdsJSONArray.put(cloudId);
        param.put("photoIds", photoIdsJSONArray);
        jsonArray.put(param);
        checkRunningState();
        String recoverResponse = httpMachine.postJsonForJson(PhotoUtils.getURIRoller("v5/recycle/recoverWithAlbum"), jsonArray.toString());
        JSONObject jsonResult = new JSONObject(recoverResponse);
        int result;
        // When result is true, RESULT_OK requires the first element of "data" to equal cloudId. An
        // empty or missing array leaves RESULT_RECOVER_PHOTO_ERROR; a false result gives
        // RESULT_ERROR_BIZ.
        if (jsonResult.getBoolean("result")) {
            JSONArray dataJsonArray = jsonResult.optJSONArray("data");
            int moveResult = ResultCode.RESULT_RECOVER_PHOTO_ERROR;
            if (dataJsonArray != null && dataJsonArray.length() > 0) {
                if (dataJsonArray.length() > 0) {
                    if (dataJsonArray.getLong(0) == cloudId) {
                        moveResult = ResultCode.RESULT_OK;
                    }
                } else {
                    moveResult = ResultCode.RESULT_ERROR;
                }
            }
            result = moveResult;
        } else {
            result = ResultCode.RESULT_ERROR_BIZ;
        }
        setResult(result);
        return result;
    }

    /**
     * Runs savePrivateDB and then repeats the backup-tag update for the same original key. Both
     * updates set the tag to 1, so the second pass changes nothing further.
     */
    private void saveUploadSuccessPrivateDB(ImageInfo imageInfo) {
        LogUtil.d(TAG, "saveUploadSuccessPrivateDB");
        savePrivateDB(imageInfo);
        if (imageInfo.originalAdlerKey != null) {
            updateAllBackupTag(imageInfo.originalAdlerKey);
        } else {
            LogUtil.d(TAG, "image.originalAdlerKey is null");
        }
    }

    /**
     * Checks in order: non-empty path, an existing regular file, length within availableSpace,
     * then decodable bounds for non-GIF images. The first failure sets its result code and returns
     * false. Each path that gets past the space check sets tmpUploadFilePath to dataPath.
     */
    protected boolean validateImageInfo(ImageInfo imageInfo) {
        if (TextUtils.isEmpty(imageInfo.dataPath)) {
            LogUtil.e(TAG, "validateImageInfo image failed, path is empty:");
            setResult(ResultCode.RESULT_ERROR_FILE_NOT_FOUND);
            return false;
        }
        File data = new File(imageInfo.dataPath);
        if (!data.exists() || !data.isFile()) {
            LogUtil.e(TAG, "validateImageInfo image failed, file not exist:" + imageInfo.dataPath);
            setResult(ResultCode.RESULT_ERROR_FILE_NOT_FOUND);
            return false;
        }
        // For example, a 5,000,000-byte file with availableSpace 4,000,000 fails here with
        // RESULT_ERROR_NO_SPACE.
        if (data.length() > availableSpace) {
            LogUtil.e(TAG, "validateImageInfo image failed, space full:" + availableSpace + "," + data.length());
            setResult(ResultCode.RESULT_ERROR_NO_SPACE);
            return false;
        }
        if (imageInfo instanceof VideoImageInfo) {
            imageInfo.tmpUploadFilePath = imageInfo.dataPath;
            return true;
        } else {
            imageInfo.tmpUploadFilePath = imageInfo.dataPath;
            final String imageFormat = PhotoUtils.getImageFormat(data);
            //GIF文件跳过尺寸校验
            if ("GIF".equals(imageFormat)) {
                return true;
            } else {
                return touchAndRotateImage(imageInfo);
            }
        }
    }

    /**
     * Reads only the header bounds; it neither changes nor rotates the file. A width or height
     * below 1 means BitmapFactory could not read it, and the result is set to RESULT_ERROR_FORMAT.
     */
    private boolean touchAndRotateImage(ImageInfo imageInfo) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageInfo.dataPath, option);
        int width = option.outWidth;
        int height = option.outHeight;
        if (width < 1 || height < 1) {
            LogUtil.e(TAG, "validateImageInfo image failed, touchAndRotateImage:" + imageInfo.dataPath);
            setResult(ResultCode.RESULT_ERROR_FORMAT);
            return false;
        }
        return true;
    }

    /**
     * Bridges pilot upload progress into the task. It records the bytes sent and reports the
     * whole-number percentage to the task.
     */
    private class PhotoProgressListener implements ProgressListener {

        private int lastProgress = 0;
        public boolean isFinish = false;
        private ImageInfo info;

        public PhotoProgressListener(ImageInfo info) {
            this.info = info;
        }

        @Override
        public void onStart(Bundle bundle) {
        }

        @Override
        public void onProgress(long current, long total, Bundle bundle) {
            // Float division, then truncation: 512 of 2048 gives 25. The percentage is reported
            // only when it rises above the last one, so repeated or lower values send no
            // notification.
            int cp = (int) (current * 1.0f / total * 100);
            // Updated on every callback, even when no new percentage is reported.
            PhotoBackupTask.this.downloadSize = current;
            if (lastProgress < cp) {
                lastProgress = cp;
                PhotoBackupTask.this.notifyProcess(cp);
            }
        }

        @Override
        public void onSubProgress(long downloadSize, long totalSize, Bundle params) {
        }

        @Override
        public void onFinish(Bundle bundle) {
        }

        public boolean isFinish() {
            return isFinish;
        }
    }
}
