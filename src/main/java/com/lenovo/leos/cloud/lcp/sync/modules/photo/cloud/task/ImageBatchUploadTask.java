/*
 * Backs up the user's chosen local photos and videos to cloud albums. startImageTask first calls
 * prepareUpload through the network executor to create the pilot client and read the free cloud
 * space. It then reads the chosen images in pages of at most 500. For each page, refreshAlbumId
 * maps each source album name to a server album id, the checksum task is started, and one runnable
 * per image goes to a small pool. Each runnable waits for that image's checksum result, applies
 * any server moves and recycle-bin recoveries, then validates and uploads the image, records it in
 * the private DB and broadcasts progress. The pool threads share the album-id map, the failure
 * lists, the uploading-key list and the remaining-space counter.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.cloud.task;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientException;
import com.lenovo.leos.cloud.lcp.common.exception.PowerLevelException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.interceptor.DefaultInterceptor;
import com.lenovo.leos.cloud.sync.common.util.BatteryUtil;
import com.lenovo.leos.cloud.lcp.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.common.util.DeviceUtil;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.TimeoutGuard;
import com.lenovo.leos.cloud.lcp.common.util.TimeoutSupportListener;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.file.entity.EntityInputPipe;
import com.lenovo.leos.cloud.lcp.file.entity.FileEntity;
import com.lenovo.leos.cloud.lcp.file.impl.simple.SimpleMetaInfo;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.FileBaseBreakpointSupport;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.pilot.PilotAPIV5;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.NetworkTaskExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.BreakpointFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskThreadPoolExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.ImagePrivateDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChoiceImageProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.HttpUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.MediaContentTypeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited state from ImageTask: networkExecutor, result, the counters, isAutoTask,
 * albumId, pilot, imageProvider and breakFilePath.
 */
public class ImageBatchUploadTask extends ImageTask {
    private static final String TAG = "ImageBatchUploadTask";
    /**
     * Number of upload attempts per image. A second attempt is made only when the first returns a
     * photo business error code.
     */
    public static final int RETRY_TIMES = 2;
    public static final int UPLOAD_TYPE_HTTP = 1;
    public static final int UPLOAD_TYPE_PILOT = 2;

    /**
     * Every image runnable of every page goes here. backupImagesByChoice calls waitFinish on it
     * before the chooser bookkeeping.
     */
    private TaskThreadPoolExecutor imageSyncPool = new TaskThreadPoolExecutor(2);

    /**
     * Original adler keys already claimed for upload in this run. checkIsUploading adds to it and
     * nothing removes from it, so a second image with the same key is treated as done instead of
     * being uploaded again.
     */
    private List<String> uploadingAdlerList = new ArrayList<>();
    /**
     * Adler keys whose server-side move failed. uploadOneImage fails those images with result 18
     * before any upload.
     */
    private List<String> moveFailedList = new ArrayList<>();
    /**
     * Adler keys whose recycle-bin recovery failed. uploadOneImage fails those images with result
     * 21.
     */
    private List<String> recoverFailedList = new ArrayList<>();

    /**
     * availableSpace starts at the value read in prepareUpload and drops by each uploaded size,
     * and validateImageInfo checks against it. availableSpaceGot keeps the starting value for the
     * 11009 trace.
     */
    private long availableSpace;
    private long availableSpaceGot;
    protected JSONObject serverConfig;

    /**
     * Maps a source album name, or VIDEO_ALBUM_NAME for videos in auto mode, to a server album id.
     * Filled by refreshAlbumId and read when building recover requests and upload metadata.
     */
    private Map<String, String> albumNameIdMap = new HashMap<>();
    /**
     * Makes waitChecksumFinish run one thread at a time, so moves and recoveries for a page are
     * not sent twice concurrently.
     */
    private ReentrantLock waitChecksumFinishLock = new ReentrantLock();

    protected ImagePrivateDBDao privateDBDao = new ImagePrivateDBDao();

    private ImageChecksumTask checksumTask;
    private HttpRequestMachine httpMachine;

    /**
     * Timeout in milliseconds passed to the TimeoutSupportListener wrapping each upload's progress
     * listener.
     */
    private static final int UPLOAD_PROGRESS_TIMEOUT = 60 * 1000;

    /**
     * Title of the separate server album that videos go to when albums are created automatically.
     */
    private static final String VIDEO_ALBUM_NAME = "视频";


    /**
     * Sets up the photo backup task id, choice provider 0, an HTTP client with the default
     * interceptor, and the directory for breakpoint files used to resume interrupted uploads.
     */
    public ImageBatchUploadTask() {
        super(TaskID.BackupTaskID.PHOTO);// 初始化父类信息
        imageProvider = ChoiceImageProvider.getInstance(0);
        // 初始化HTTP请求
        httpMachine = new HttpRequestMachine();
        httpMachine.setRequestIntercepter(new DefaultInterceptor());

        // The breakpoint directory is created here, so upload can later put per-image .break files
        // in it.
        breakFilePath = BreakpointFileUtil.getBreakFilePath("PhotoV5") + "backup" + File.separator;
        File breakFileDir = new File(breakFilePath);
        if (!breakFileDir.exists()) {
            breakFileDir.mkdirs();
        }
    }

    /**
     * The finally block runs even when backup throws, so temp files are always cleaned. When no
     * image was counted as total, added or failed, the result is forced to 110, which the inline
     * comment says means nothing needed backing up.
     */
    @Override
    protected void startImageTask() throws JSONException, IOException, ClientException, BusinessException {
        long start = System.currentTimeMillis();
        try {
            checksumTask = new ImageChecksumTask(networkExecutor);
            backupImagesByChoice();
        } finally {
            if (countOfTotal + countOfAdd + failedCount == 0) {
                result = 110;// 没有照片需要备份
            }
            onFinish();
            LogUtil.devDebug(TAG,"startImageTask total cost:" + (System.currentTimeMillis() - start)+",flow:"+realFlow);
        }
    }

    /**
     * Drives the whole run: configuration and space first, then paged submission, then a wait for
     * all runnables before updating the choosers.
     */
    private void backupImagesByChoice() throws IOException, JSONException, ClientException, BusinessException {
        // 一次请求读取配置与空间
        networkExecutor.execute(new NetworkTaskExecutor.Executer() {
            public Object execute() throws IOException, UserCancelException, AuthenticationException {
                ImageBatchUploadTask.this.prepareUpload();
                return null;
            }
        });

        checkCancelOperation();

        try {
            // Paging example: 1203 chosen gives pageCount 3, with offsets 0, 500 and 1000 and
            // limits 500, 500 and 203. At exactly 1000 the third page has offset 1000 and limit 0,
            // and the loop also stops early once the task is cancelled.
            int totalCount = ChooserUtils.getTotalChoiceCount();
            if (totalCount > 500) {
                int pageCount = totalCount / 500 + 1;

                for (int page = 0; page < pageCount && !isCancelled(); page++) {
                    int offset = page * 500;
                    int limit = totalCount - offset;
                    if (limit > 500) {
                        limit = 500;
                    }
                    pagedUpload(getImageList(offset, limit));
                }
            } else {
                pagedUpload(getImageList(0, totalCount));
            }
        } finally {
            // 等待所有任务完成
            imageSyncPool.waitFinish();
            // 通知所有待删除的下已无数据
            imageProvider.notifyRemove();
            // 更新所有选择上备份进度
            updateChooserInfo();
        }
    }

    /**
     * Polls the provider up to 300 times, sleeping 1 second between tries, which is about five
     * minutes, until it returns exactly count items. Cancellation is checked on each try. An
     * interrupted sleep is only printed and polling goes on. If the size still does not match, it
     * throws ClientDbException.
     */
    protected List<ImageInfo> getImageList(int offset, int count) throws IOException, ClientDbException, JSONException,
            BusinessException {
        List<ImageInfo> imageList = null;
        for (int i = 0; i < 300; i++) {
            checkCancelOperation();// 判断是否已经取消了当前任务
            try {
                imageList = imageProvider.getImageList(offset, count);
                if (imageList != null && imageList.size() == count) {
                    break;
                } else {
                    Thread.sleep(1000L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (imageList == null || imageList.size() != count) {
            throw new ClientDbException("query imageList failed");
        }
        LogUtil.devDebug("feier", " size " + imageList.size() + " limit " + count);
        return imageList;
    }

    /**
     * 更新选择器信息
     */
    private void updateChooserInfo() {
        // Marks for removal every chooser with no remaining choices, then sends a single remove
        // notification for all of them.
        List<ImageChooser> chooserList = ChooserUtils.getChoosers();
        for (ImageChooser chooser : chooserList) {
            if (chooser.getChoiceCount() == 0) {
                ChooserUtils.signRemove(chooser.getAlbumKey());
            }
        }
        ChooserUtils.notifyRemove();
    }

    /**
     * Album ids are resolved before the checksum task starts, because that task receives
     * albumNameIdMap for this page.
     */
    private void pagedUpload(final List<ImageInfo> uploadImageQueue) throws BusinessException, JSONException, IOException, ClientException {
        refreshAlbumId(uploadImageQueue);
        // existImageMap is shared by the pool runnables of this page. It maps an adler key to true
        // when the file is already on the server, so those images skip upload.
        final Map<String, Boolean> existImageMap = Collections.synchronizedMap(new HashMap<String, Boolean>());
        checksumTask.start(uploadImageQueue, albumNameIdMap);
        for (final ImageInfo image : uploadImageQueue) {
            // A cancel throws out of the loop. An interrupt only stops further submissions, and
            // images already queued still run.
            checkCancelOperation();
            if (isInterruptTask()) {
                break;
            }

            // Auto backups stop when the battery is below the configured threshold, 30 by default.
            // The exception leaves the loop but the pool still drains in backupImagesByChoice.
            if (isAutoTask && !BatteryUtil.checkCurrentBattery(SettingTools
                    .readInt("PHOTO_AUTO_SYNC_START_BATTERY_SERVER_CONFIG", 30))) {
                throw new PowerLevelException();
            }

            imageSyncPool.execute(new Runnable() {

                @Override
                public void run() {
                    if (isCancelled()) {
                        return;
                    }
                    // Reports 5% first so the item shows activity while it waits for its checksum
                    // result.
                    notifyProgress(image, 0.05f);
                    // 等待当前Image迁移完成
                    waitChecksumFinish(uploadImageQueue, existImageMap, image);
                    uploadOneImage(existImageMap, image);
                }
            });
        } // :end of for(...)
    }

    /**
     * In auto mode, whether from isAutoTask or an auto album, it creates server albums in one
     * batch call for names not yet mapped. Example: a page with photos from "Camera" and two
     * videos sends titles "Camera" and the video album name. Otherwise every unmapped source album
     * name maps to the single chosen albumId.
     */
    private void refreshAlbumId(List<ImageInfo> uploadImageQueue) throws IOException, JSONException, BusinessException {
        if (isAutoTask || AlbumUtils.isAutoAlbum(albumId)) {
            // 按照自动备份规则或者按父类中定到的自动相册生成标
            Set<String> nameSet = new HashSet<>();
            for (ImageInfo image : uploadImageQueue) {
                if (image instanceof VideoImageInfo) {
                    if (!albumNameIdMap.containsKey(VIDEO_ALBUM_NAME)) {
                        nameSet.add(VIDEO_ALBUM_NAME);//视频需要分开
                    }
                } else if (!albumNameIdMap.containsKey(image.bucketDisplayName))
                    nameSet.add(image.bucketDisplayName);
            }
            // Every needed name is already mapped from an earlier page, so no request is sent.
            if (nameSet.isEmpty()) {
                return;
            }
            String reqStr;
            JSONArray arr = new JSONArray();
            for (String name : nameSet) {
                JSONObject configJson = new JSONObject();
                configJson.put("title", name);
                // The summary puts the device model before the album name, for example
                // "<model>#Camera".
                configJson.put("summary", Build.MODEL + "#" + name);
                arr.put(configJson);
            }
            reqStr = arr.toString();

            final String finalReqStr = reqStr;
            Object result = networkExecutor.execute(new NetworkTaskExecutor.Executer() {
                public Object execute() throws IOException {
                    return httpMachine
                            .postForText(PhotoUtils.getURIRoller("v3/albumaddbatch"), finalReqStr);
                }
            });
            String body = (String) result;
            JSONObject json = new JSONObject(body);
            if (HttpUtils.isSuccess(json)) {
                JSONArray albumArray = json.getJSONArray("data");
                // The answer counts only when it has one entry per requested name. Ids that are
                // empty or "null" are stored anyway and only traced. Any other answer throws
                // BusinessException with code -2.
                if (albumArray.length() == nameSet.size()) {
                    boolean hasNullalbumid = false;
                    for (int i = 0; i < albumArray.length(); i++) {
                        JSONObject item = albumArray.getJSONObject(i);
                        String nalbumid = item.getString("albumid");
                        albumNameIdMap.put(item.getString("title"), nalbumid);
                        if(TextUtils.isEmpty(nalbumid) || "null".equalsIgnoreCase(nalbumid)){
                            hasNullalbumid = true;
                        }
                    }
                    if(hasNullalbumid)V5TraceEx.INSTANCE.traceDebugPhotoUpload("targetAlbumId_null_refresh_b|" + body);
                    return;
                }
            }
            BusinessException be = new BusinessException("albumaddbatch:" + json.toString(), -2);
            LogUtil.w(be);
            throw be;
        } else {
            for (ImageInfo image : uploadImageQueue) {
                if (!albumNameIdMap.containsKey(image.bucketDisplayName)) {
                    if(TextUtils.isEmpty(albumId) || "null".equalsIgnoreCase(albumId)){
                        V5TraceEx.INSTANCE.traceDebugPhotoUpload("targetAlbumId_null_refresh_a|" + albumId);
                    }
                    albumNameIdMap.put(image.bucketDisplayName, albumId);
                }
            }
        }
    }

    /**
     * Synchronized, so the check and the add happen as one step and two pool threads cannot both
     * claim the same key. It returns true when another image already holds the key. Empty keys
     * never match, so such images are always added and proceed.
     */
    private synchronized boolean checkIsUploading(List<String> uploadAdlerList, ImageInfo image) {
        // 照片正在上传中
        if (isImageUploading(uploadAdlerList, image)) {
            return true;
        }
        uploadAdlerList.add(getUploadAdlerKey(image));
        return false;
    }

    /**
     * Blocks other image runnables while it merges this image's checksum result into existMap and
     * runs any moves and recoveries that result lists. A null result means nothing to apply, and
     * the image goes straight to upload.
     */
    private void waitChecksumFinish(List<ImageInfo> imageQueue, Map<String, Boolean> existMap, ImageInfo item) {
        waitChecksumFinishLock.lock();
        try {
            ImageChecksumTask.ImageChecksumResult toodoImages = checksumTask.get(item);
            if (toodoImages == null) {
                return;
            }
            if (toodoImages.existMap != null) {
                existMap.putAll(toodoImages.existMap);
            }

            if (toodoImages.movableListMap != null && toodoImages.movableListMap.size() > 0)
                startMoveImage(existMap, toodoImages.movableListMap);

            if (toodoImages.recycledMap != null && toodoImages.recycledMap.size() > 0)
                startRecoverImage(imageQueue, existMap, toodoImages.recycledMap);
        } finally {
            waitChecksumFinishLock.unlock();
        }
    }

    /**
     * 迁移服务端照
     *
     * @param existMap
     * @param toodoImages
     */
    private void startMoveImage(Map<String, Boolean> existMap, Map<String, List<String>> toodoImages) {
        // Sends one move request per target album. Any exception, including a network failure,
        // marks that album's whole list as move-failed, and uploadOneImage then fails those images
        // with 18.
        for (Map.Entry<String, List<String>> entry : toodoImages.entrySet()) {
            String targetAlbumId = entry.getKey();
            final List<String> moveList = entry.getValue();
            try {
                final String finalReqStr = buildMoveRequest(targetAlbumId, moveList);
                Object result = networkExecutor.execute(new NetworkTaskExecutor.Executer() {
                    public Object execute() throws IOException, UserCancelException, AuthenticationException {
                        return httpMachine.postForText(PhotoUtils.getURIRoller("v4/photo/move"), finalReqStr);
                    }
                });
                readMoveResponse((String) result, existMap, moveList);
            } catch (Exception e) {
                LogUtil.e(e);
                moveFailedList.addAll(moveList);
            }
        }
    }

    /**
     * A result of 0 counts as success. optInt also gives 0 when the field is missing. On success
     * the keys listed under "fail" are taken out of moveList and recorded as failed, and the rest
     * are marked as existing so they are not uploaded. Any other result fails the whole list.
     */
    private void readMoveResponse(String body, Map<String, Boolean> existMap, List<String> moveList)
            throws JSONException {
        JSONObject json = new JSONObject(body);
        if (json.optInt("result") == 0) {
            markFailed(moveList, json);
            for (String adler : moveList) {
                existMap.put(adler, true);
            }
        } else {
            moveFailedList.addAll(moveList);
        }
    }

    /**
     * Removes each failed key from the caller's list in place, so readMoveResponse marks only the
     * moved keys as existing.
     */
    private void markFailed(List<String> moveList, JSONObject json) throws JSONException {
        JSONArray failArray = json.optJSONArray("fail");
        if (failArray != null) {
            for (int j = 0; j < failArray.length(); j++) {
                String failAdler = failArray.getString(j);
                moveList.remove(failAdler);
                moveFailedList.add(failAdler);
            }
        }
    }

    /**
     * Builds a one-element array such as [{"origins":["k1","k2"],"albumid":"42"}], with one entry
     * in origins per adler key.
     */
    private String buildMoveRequest(String targetAlbumId, List<String> moveList) throws JSONException {
        JSONArray reqJSONArray = new JSONArray();
        JSONObject config = new JSONObject();
        JSONArray origins = new JSONArray();
        for (String adler : moveList) {
            origins.put(adler);
        }
        config.put("origins", origins);
        config.put("albumid", targetAlbumId);
        reqJSONArray.put(config);

        return reqJSONArray.toString();
    }

    /**
     * 自动回复服务端图片到手机相册
     *
     * @param imageQueue
     * @param existMap
     * @param toodoImages
     */
    private void startRecoverImage(List<ImageInfo> imageQueue, Map<String, Boolean> existMap,
                                   Map<String, Long> toodoImages) {
        String reqStr;
        try {
            reqStr = buildRecoverRequest(imageQueue, toodoImages);
            final String finalReqStr = reqStr;
            Object result = networkExecutor.execute(new NetworkTaskExecutor.Executer() {
                public Object execute() throws IOException {
                    return httpMachine.postJsonForJson(PhotoUtils.getURIRoller("v5/recycle/recoverWithAlbum"),
                            finalReqStr);
                }
            });
            String body = (String) result;
            readRecoverResponse(body, existMap, toodoImages);
        } catch (Exception e) {
            LogUtil.e(e);
            if (toodoImages.size() > 0) {
                LogUtil.w(TAG, "RESULT_ERROR_RECOVER_IMAGE exception:" + (e == null ? "null" : e.toString()));
            }
            for (Map.Entry<String, Long> entry : toodoImages.entrySet()) {
                recoverFailedList.add(entry.getKey());
            }
        }
    }

    /**
     * Groups recycle-bin photo ids by target album for the images of this page that are listed in
     * toodoImages. In auto mode videos go to the video album, and the rest go to the album of
     * their source album name. Long.parseLong needs a numeric id, and a null or non-numeric id
     * throws, so startRecoverImage marks all keys as failed.
     */
    private String buildRecoverRequest(List<ImageInfo> imageQueue, Map<String, Long> toodoImages)
            throws JSONException {
        Map<String, Set<Long>> albumIds = new HashMap<>();
        for (ImageInfo image : imageQueue) {
            if (toodoImages.containsKey(image.originalAdlerKey)) {
                String albumId = null;
                // this.albumId is the task's chosen album. The local albumId declared above is the
                // per-image target.
                if (isAutoTask || AlbumUtils.isAutoAlbum(this.albumId)) {
                    if (image instanceof VideoImageInfo) {
                        albumId = albumNameIdMap.get(VIDEO_ALBUM_NAME);
                    }
                }
                if (TextUtils.isEmpty(albumId)) {
                    albumId = albumNameIdMap.get(image.bucketDisplayName);
                }
                Set<Long> entityids = albumIds.get(albumId);
                if (entityids == null) {
                    entityids = new HashSet<>();
                    albumIds.put(albumId, entityids);
                }
                entityids.add(toodoImages.get(image.originalAdlerKey));
            }
        }

        JSONArray reqJSONArray = new JSONArray();
        for (Map.Entry<String, Set<Long>> entry : albumIds.entrySet()) {
            JSONObject config = new JSONObject();
            // Example output: [{"albumId":42,"photoIds":[1001,1002]}], one object per distinct
            // target album.
            config.put("albumId", Long.parseLong(entry.getKey()));

            JSONArray photoIdsArray = new JSONArray();
            for (Long photoId : entry.getValue()) {
                photoIdsArray.put(photoId.longValue());
            }
            config.put("photoIds", photoIdsArray);

            reqJSONArray.put(config);
        }

        return reqJSONArray.toString();
    }

    /**
     * Each id the server returns is matched to the first entry with that photo id, which is marked
     * as existing and removed from toodoImages. Whatever is left afterwards counts as not
     * recovered. A false result fails every key.
     */
    private void readRecoverResponse(String body, Map<String, Boolean> existMap, Map<String, Long> toodoImages)
            throws JSONException {
        JSONObject json = new JSONObject(body);
        boolean ret = json.getBoolean("result");
        if (ret) {
            JSONArray jsonArray = json.getJSONArray("data");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    long id = jsonArray.getLong(i);
                    Iterator<Map.Entry<String, Long>> iter = toodoImages.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, Long> entry = iter.next();
                        if (entry.getValue().longValue() == id) {
                            existMap.put(entry.getKey(), true);
                            iter.remove();
                            break;
                        }
                    }
                }
            }

            String failUids = "";
            for (Map.Entry<String, Long> entry : toodoImages.entrySet()) {
                recoverFailedList.add(entry.getKey());
                failUids += entry.getValue() + ",";
            }
            if (!TextUtils.isEmpty(failUids)) {
                LogUtil.w(TAG, "RESULT_ERROR_RECOVER_IMAGE ret true except:" + failUids);
            }
        } else {
            for (Map.Entry<String, Long> entry : toodoImages.entrySet()) {
                recoverFailedList.add(entry.getKey());
            }
            LogUtil.w(TAG, "RESULT_ERROR_RECOVER_IMAGE ret false:" + body);
        }
    }

    /**
     * 上传某一张图片
     *
     * @param existMap
     * @param image
     */
    private void uploadOneImage(Map<String, Boolean> existMap, final ImageInfo image) {
        ImageChooser chooser = ChooserUtils.getChooser(image);
        if (isCancelled()) {
            return; // 已经取消了当前任务，不需要上传当前图片
        }
        // 迁移服务端图片结果
        if (moveFailedList.contains(getUploadAdlerKey(image))) {
            setResult(18);
            increaseFailedCount();
            broadcastProgress(image, -1);
            return;
        }
        // 回复服务端图片结果
        if (recoverFailedList.contains(getUploadAdlerKey(image))) {
            setResult(21);
            increaseFailedCount();
            broadcastProgress(image, -1);
            return;
        }

        // Because of the && order, checkIsUploading, which claims the key, runs only for images
        // that still need backup.
        if (isNeedBackup(existMap, image) && !checkIsUploading(uploadingAdlerList, image)) {
            if (!validateImageInfo(image)) {
                // When this is the only image, a validation failure counts as a failure. In a
                // larger run the image is silently dropped from the chooser and shown as complete
                // without raising the failed count.
                if (countOfTotal == 1) {
                    increaseFailedCount();
                    broadcastProgress(image, -1);
                } else {
                    // validate失败，直接将照片删除
                    removeFromChooser(chooser, image);
                    broadcastProgress(image, 1);
                }
                return;
            }
            if (startUpload(image)) {
                successupload(chooser, existMap, image);
                increaseFlow(image.size);
            } else {
                if (!isCancelled()) {
                    LogUtil.e("image upload failed");
                    increaseFailedCount();
                    broadcastProgress(image, -1);
                }
            }
        } else {
            // 可能服务端已经有图片
            successupload(chooser, existMap, image);
        }
    }

    /**
     * 从选择器中移除图片并更新任务信息
     */
    private void removeFromChooser(ImageChooser chooser, ImageInfo image) {
        // With no chooser, nothing is updated and the choice is not deleted.
        if (chooser != null) {
            chooser.updateSuccess(image, true);
            updateDBTaskInfo(chooser.getAlbum(), image, true);
            deleteChoiceImage(image);
        }
    }

    /**
     * Returns true only when an upload attempt ends with result 0. Network error codes inside the
     * executer become IOException, which leaves the executer and ends in the catch below. Both
     * paths record the code with setResult.
     */
    private boolean startUpload(final ImageInfo image) {
        final SingleTaskResult result = new SingleTaskResult();
        long start = System.currentTimeMillis();
        try {
            {
                V5TraceEx.INSTANCE.performanceEventC(
                        "__PHOTOPRO__",
                        resolveSource(),
                        "Start_Back",
                        null,
                        image.bucketDisplayName,
                        String.valueOf(isAutoTask ? 0 : 1),
                        null,
                        String.valueOf(image._id),
                        null,
                        null,
                        String.valueOf(image.size),
                        resolveSessionId(),
                        resolveTab()
                );
            }

            // At most RETRY_TIMES attempts, repeated only for photo business errors. lastErrorCode
            // lets a later success be traced as a retry success.
            return (Boolean) networkExecutor.execute(new NetworkTaskExecutor.Executer() {
                public Object execute() throws IOException, UserCancelException, AuthenticationException {
                    int lastErrorCode = 0;
                    for (int retry = 0; retry < RETRY_TIMES; ++retry) {
                        result.result = upload(image);
                        if (ResultCodeUtil.isPhotoBusinessError(result.result)) {
                            lastErrorCode = result.result;
                            LogUtil.w(TAG, "retry upload for error:" + result.result + "," + image.dataPath);
                            continue;
                        }
                        break;
                    }
                    if (ResultCodeUtil.isResultNetErr(result.result)) {
                        throw new IOException("Network error,result=" + result.result);
                    }
                    // 11009 is traced together with the starting space, the remaining space and
                    // the image size.
                    if (result.result == 11009) {
                        V5TraceEx.INSTANCE.traceDebugPhotoUpload("USERSPACE_NO_ENOUGH|"+availableSpaceGot+","+availableSpace+","+image.size);
                    }
                    setResult(result.result);
                    if (result.result == 0 && lastErrorCode != 0) {
                        V5TraceEx.INSTANCE.traceDebugPhotoUpload("RETRY_UPLOAD_SUCCESS|"+lastErrorCode+","+image._id+","+image.size);
                    }
                    return result.result == 0;
                }
            }, true);
        } catch (Exception e) {
            // Turns the exception into a result code and traces 699 and network errors separately
            // before recording it.
            result.result = ResultCodeUtil.parseResultCode(e);
            if (result.result == 699) {
                V5TraceEx.INSTANCE.traceException("PHOTO_UPLOAD_699 a", e);
            } else if (ResultCodeUtil.isResultNetErr(result.result)) {
                V5TraceEx.INSTANCE.traceException("PHOTO_UPLOAD_NetErr a", e);
            }
            setResult(result.result);
            LogUtil.w(e);
        } finally {
            {
                V5TraceEx.INSTANCE.performanceEventC(
                        "__PHOTOPRO__",
                        resolveSource(),
                        "End_Back",
                        null,
                        image.bucketDisplayName,
                        String.valueOf(!isAutoTask ? 1 : 0),
                        result.result == 0 ? "1" : result.result == 1 ? "2" : "0",
                        String.valueOf(image._id),
                        ResultCodeUtil.isResultNetErr(result.result) ? "Network error,result=" + result.result : String.valueOf(result.result),
                        String.valueOf(System.currentTimeMillis() - start),
                        String.valueOf(image.size),
                        resolveSessionId(),
                        resolveTab());
            }
        }

        return false;
    }

    /**
     * Reads a value from problemResolver for the trace events. It gives null when there is no
     * resolver or no value. resolveSource and resolveTab below work the same way for "source" and
     * "tab".
     */
    private String resolveSessionId() {
        Object sessionId = null;
        if (problemResolver != null) {
            sessionId = problemResolver.resolve("sessionId", null);
        }
        return sessionId == null ? null : sessionId.toString();
    }

    private String resolveSource() {
        Object source = null;
        if (problemResolver != null) {
            source = problemResolver.resolve("source", null);
        }
        return source == null ? null : source.toString();
    }

    private String resolveTab() {
        Object tab = null;
        if (problemResolver != null) {
            tab = problemResolver.resolve("tab", null);
        }
        return tab == null ? null : tab.toString();
    }

    /**
     * Shared by real uploads and skipped images that already exist. Counts go up first, then the
     * chooser and DB are updated, and the broadcasts go last, so listeners see the final state.
     */
    private void successupload(ImageChooser chooser, Map<String, Boolean> existMap, ImageInfo image) {
        long start = System.currentTimeMillis();
        increaseSuccessCount();
        // 更新对应相册已成功备份数
        increaseBackupCount(chooser);
        image.isBackup = 1;
        // 更新选择器信息
        removeFromChooser(chooser, image);
        // 将云端的标签更改为1
        saveUploadSuccessPrivateDB(existMap, image);
        LogUtil.d("updateTag:", System.currentTimeMillis() - start+"");

        sendSuccessBroadCast(chooser, image);
        broadcastProgress(image, 1);
    }

    private void sendSuccessBroadCast(ImageChooser chooser, ImageInfo image) {
        // Local broadcast with the image id, plus the album id when a chooser is known.
        Intent intent = new Intent("imagebatchupload.success");
        if (chooser != null)
            intent.putExtra("albumid", chooser.getAlbum().albumId);
        intent.putExtra("imageid", image._id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The original adler key is the single identity used by existMap, the uploading list and both
     * failure lists.
     */
    private String getUploadAdlerKey(ImageInfo image) {
        return image.originalAdlerKey;
    }

    /**
     * Empty or null keys are never reported as uploading.
     */
    private boolean isImageUploading(List<String> movingAlbumList, ImageInfo image) {
        return !TextUtils.isEmpty(image.originalAdlerKey) && movingAlbumList.contains(getUploadAdlerKey(image)) ? true : false;
    }

    /**
     * 增加备份数
     *
     * @param chooser
     */
    private synchronized void increaseBackupCount(ImageChooser chooser) {
        if (chooser == null) {
            return;
        }
        Album album = chooser.getAlbum();
        if (album == null) {
            return;
        }
        album.increaseBackupImagesCount();
    }

    /**
     * 存本地数据库
     *
     * @param image
     */
    private void saveUploadSuccessPrivateDB(Map<String, Boolean> existMap, ImageInfo image) {
        savePrivateDB(image);
        // 并发：更新数据库完再标示
        if (image.originalAdlerKey != null) {
            updateAllBackupTag(image.originalAdlerKey);
        }
        // 该图片已经在云端，无需再备份
        existMap.put(image.originalAdlerKey, true);
    }

    /**
     * 保存本地数据库
     *
     * @param image
     */
    private void savePrivateDB(ImageInfo image) {
        // Stores the local uid together with the original and compressed adler keys, so a later
        // run can read the original key from the DB instead of hashing the file again.
        PrivateDBImageVO vo = new PrivateDBImageVO();
        vo.uid = PhotoUtils.getPhotoLocalUID(image);
        vo.originalAdler = image.originalAdlerKey;
        vo.compressAdler = image.realAdlerKey;
        privateDBDao.insert(vo);
    }

    /**
     * 遍历所有表，对面所有图片标签库备份标签更新为已经备份
     *
     * @param adler
     */
    private void updateAllBackupTag(String adler) {
        // Marks every local row sharing this original adler key, for example copies of the same
        // photo, as backed up.
        List<PrivateDBImageVO> imagelist = privateDBDao.getByAdler(adler);
        for (PrivateDBImageVO info : imagelist) {
            privateDBDao.updateBackupTag(info.uid, 1);
        }
    }

    /**
     * 判断图片是否需要备份
     *
     * @param existMap
     * @param image
     * @return
     */
    private boolean isNeedBackup(Map<String, Boolean> existMap, ImageInfo image) {
        // Returns false only when existMap holds true for the key, and then also counts a fast
        // backup. A missing or false entry means the image must be uploaded.
        Boolean backup = existMap.get(getUploadAdlerKey(image));
        if (backup != null && backup) {
            // 当前图片已经存在，通知外层通知；
            increaseFastCount();
            return !backup.booleanValue();
        }

        return true;
    }

    /**
     * Refuses to start when the result is already 699. Index 1 of the cloud size array is taken as
     * the free space, as the inline comment says.
     */
    protected void prepareUpload() throws IOException, UserCancelException, AuthenticationException {
        long start = System.currentTimeMillis();
        if (result == 699) {
            throw new IOException("Network error,result=" + getResult());
        }

        pilot = PilotAPIV5.newInstance();
        LogUtil.devDebug(TAG,"prepareUpload createPilotApi cost:" + (System.currentTimeMillis()-start));
        availableSpaceGot = availableSpace = UserSpaceUtil.getCloudSize()[1];//1:可用空间
        LogUtil.devDebug(TAG,"prepareUpload getCloudSize cost:" + (System.currentTimeMillis()-start));
    }

    /**
     * Returns 0 on success, 1 when cancelled, or an error code. It is called once per attempt, so
     * the battery check and entity build repeat on a retry.
     */
    protected int upload(final ImageInfo image) {
        LogUtil.d("image real upload");
        if (isCancelled()) {
            return 1;
        }
        long startTime = System.currentTimeMillis();
        int result = 0;
        TimeoutSupportListener listener = getPhotoPregressListener(image);
        Bundle bundle = new Bundle();

        try {
            if (isAutoTask && !BatteryUtil.checkCurrentBattery(SettingTools
                    .readInt("PHOTO_AUTO_SYNC_START_BATTERY_SERVER_CONFIG", 30))) {
                throw new PowerLevelException();
            }
            LogUtil.d(image.tmpUploadFilePath + ", validate upload :"
                    + String.valueOf(System.currentTimeMillis() - startTime));

            // Building the entity sets the adler keys and replaces image.size with the upload
            // file's length. The breakpoint file name below therefore uses that updated size.
            FileEntity<SimpleMetaInfo> entity = getPhotoMetaInfo(image);
            SimpleMetaInfo meta = entity.getMetaInfo();
            Map data = meta == null ? null : meta.getData();
            LogUtil.d(image.tmpUploadFilePath + ", prepare upload :"
                    + String.valueOf(System.currentTimeMillis() - startTime));

            // 设置文件上传pilot参数
            EntityInputPipe entityInputPipe = new EntityInputPipe(entity,
                    new FileBaseBreakpointSupport(breakFilePath + PhotoUtils.buildUniqueCode(image.dataPath) + "."
                            + image.size + ".break"));
            // The progress listener is attached to the input pipe here and started just before the
            // pilot upload.
            entityInputPipe.setProgressListener(listener);
            if (isCancelled()) {
                return 1;
            }

            listener.onStart(bundle);
            PilotFuture.PilotResult pilotresult = startFuture(pilot.upload(entityInputPipe, data));
            LogUtil.d(image._id + ", finish upload :" + String.valueOf(System.currentTimeMillis() - startTime));

            result = resolveFailedResult(pilotresult);
            if (!pilotresult.isOK()) {
                // For 405, the stored server id of the normal album is cleared, as the inline
                // comment says, before the code is returned.
                if (result == 405) {
                    // 普通相册不存在，需要清除本地数据库该相册对应的服务端相册id
                    AlbumUtils.clearNormalAlbum();
                }
                return result;
            }

            // The remaining space used by validateImageInfo only shrinks after a confirmed upload.
            availableSpace -= image.size;

        } catch (Exception e) {
            result = ResultCodeUtil.parseResultCode(e);
            if (result == 699) {
                V5TraceEx.INSTANCE.traceException("PHOTO_UPLOAD_699 b", e);
            } else if (ResultCodeUtil.isResultNetErr(result)) {
                V5TraceEx.INSTANCE.traceException("PHOTO_UPLOAD_NetErr a", e);
            }
            LogUtil.w(e);
            return result;
        } finally {
            // Runs for every exit after the try begins, including the cancel return and errors, so
            // the listener and its timeout are always closed.
            listener.onFinish(bundle);
        }

        return 0;
    }

    /**
     * Wraps the progress listener with the 60-second timeout guard. When the guard warns, every
     * pilot future is cancelled, not just this image's upload.
     */
    protected TimeoutSupportListener getPhotoPregressListener(ImageInfo image) {
        return new TimeoutSupportListener(new PhotoProgressListener(
                image), UPLOAD_PROGRESS_TIMEOUT, new TimeoutGuard.TimeoutCallBackListener() {

            @Override
            public void warning(TimeoutGuard timeoutGuard) {
                cancelAllPilotFuture();
            }
        });
    }

    /**
     * Prefers the length of the upload file when it exists, and otherwise falls back to the
     * parent's size.
     */
    @Override
    protected long getImageSize(ImageInfo image) {
        if (image != null && !TextUtils.isEmpty(image.tmpUploadFilePath)) {
            File tmpfile = new File(image.tmpUploadFilePath);
            if (tmpfile.exists())
                return tmpfile.length();
        }
        return super.getImageSize(image);
    }

    /**
     * 构建上传文件实体及其元信息
     *
     * @param image
     * @return
     * @throws BusinessException
     */
    public FileEntity<SimpleMetaInfo> getPhotoMetaInfo(ImageInfo image) throws BusinessException {
        File file = new File(image.dataPath);
        // The original key comes from the private DB when this local uid was stored before, and
        // otherwise from hashing the file. The real key equals the original when the upload file
        // is the source file.
        String originalAdler = getOriginalAdlerKey(image);
        File tmpfile = new File(image.tmpUploadFilePath);
        String realAdler = getRealAdlerKey(image, originalAdler);

        image.originalAdlerKey = originalAdler;
        image.realAdlerKey = realAdler;

        LogUtil.d(TAG, "Upload image:" + image.dataPath);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.tmpUploadFilePath, opt);
        int width = opt.outWidth;
        int height = opt.outHeight;
        FileEntity<SimpleMetaInfo> fileEntity = new FileEntity<SimpleMetaInfo>(tmpfile, MediaContentTypeUtil.getContentType(image));
        SimpleMetaInfo meta = new SimpleMetaInfo();
        boolean autoCreateAlbum = false;
        String targetAlbumId = null;
        if ((isAutoTask || AlbumUtils.isAutoAlbum(albumId)) && image instanceof VideoImageInfo) {
            //要分视频、照片独立备份
            autoCreateAlbum = true;
            targetAlbumId = albumNameIdMap.get(VIDEO_ALBUM_NAME);
        }
        if (TextUtils.isEmpty(targetAlbumId)) {
            targetAlbumId = albumNameIdMap.get(image.bucketDisplayName);
        }
        try {
            // Builds a diagnostic line from a copy of the album map. Any failure here is only
            // logged and does not stop the upload.
            Map<String, String> albumNameIdMap = new HashMap<>(ImageBatchUploadTask.this.albumNameIdMap);
            StringBuilder albumNameIdBuilder = new StringBuilder();
            for (Iterator<Map.Entry<String, String>> iterator = albumNameIdMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, String> entry = iterator.next();
                if (!TextUtils.isEmpty(albumNameIdBuilder.toString())) {
                    albumNameIdBuilder.append(",");
                }
                albumNameIdBuilder.append(entry.getKey()).append(":").append(entry.getValue());
            }
            String doStr = new StringBuilder().append(file.getName()).append("|").append(image.bucketDisplayName)
                    .append("|").append(isAutoTask).append("|").append(albumId)
                    .append("|").append(autoCreateAlbum).append("|")
                    .append("(").append(albumNameIdBuilder.toString()).append(")")
                    .append("|").append(targetAlbumId).toString();
            LogUtil.w(TAG + " dddd", doStr);
            if(TextUtils.isEmpty(targetAlbumId) || "null".equalsIgnoreCase(targetAlbumId)){
                V5TraceEx.INSTANCE.traceDebugPhotoUpload("targetAlbumId_null|" + doStr);
            }
        } catch (Exception e) {
            LogUtil.w(TAG, e);
        }
        meta.set("callbackAlbumId", targetAlbumId);
        meta.set("callbackDeviceId", DeviceUtil.getDeviceId());
        meta.set("callbackFromApp", "LeSync");
        meta.set("callbackPhoto", file.getName());
        meta.set("callbackWidth", String.valueOf(width));
        meta.set("callbackHeight", String.valueOf(height));
        meta.set("callbackCacheKey", image.cacheKey);

        meta.set("callbackRealAdlerKey", realAdler);
        meta.set("callbackOriginAdlerKey", originalAdler);

        meta.set("callbackMediaType", image.getMediaType());
        fileEntity.setMetaInfo(meta);

        long size = tmpfile.length();
        // A zero-length upload file fails with BusinessException code 25, which upload turns into
        // its result code.
        if (size <= 0) {
            {
                V5TraceEx.INSTANCE.traceDebugPhotoUpload("imageSize_zero getPhotoMetaInfo|"
                        +image.tmpUploadFilePath+","+tmpfile.exists()+","+tmpfile.length());
            }
            throw new BusinessException("imageSize <= 0", 25);
        }
        image.size = size;
        return fileEntity;
    }

    private String getOriginalAdlerKey(ImageInfo image) {
        PrivateDBImageVO info = privateDBDao.getByUid(PhotoUtils.getPhotoLocalUID(image));
        return info != null ? info.originalAdler : readImageByte2Adler(image.dataPath);
    }

    private String getRealAdlerKey(ImageInfo image, String originalAdler) {
        return image.dataPath.equals(image.tmpUploadFilePath) ? originalAdler
                : readImageByte2Adler(image.tmpUploadFilePath);
    }

    /**
     * 计算Adler 32值
     *
     * @param filePass
     * @return
     */
    private String readImageByte2Adler(String filePass) {
        // Gives an empty string when the file is missing, which isImageUploading then treats as an
        // unclaimed key.
        return readImageByte2Adler(new File(filePass));
    }

    /**
     * 计算Adler 32值
     *
     * @param file
     * @return
     */
    private String readImageByte2Adler(File file) {
        if (file != null && file.exists()) {
            String str = CrcAdlerUtil.getAdlerByFile(file);
            LogUtil.d("ImageBatchUploadTask", String.valueOf(str));
            LogUtil.d(file.getAbsolutePath() + ",size:" + file.length() + ",adler:" + str);
            return str;
        }
        return "";
    }

    /**
     * 执行前的校验
     *
     * @param image
     * @return
     */
    protected boolean validateImageInfo(final ImageInfo image) {
        if (TextUtils.isEmpty(image.dataPath)) {
            LogUtil.e(TAG, "validateImageInfo image failed, path is empty:");
            setResult(8);// 本地图片不存在
            return false;
        }

        File file = new File(image.dataPath);
        if (!file.exists() || !file.isFile()) {
            LogUtil.e(TAG, "validateImageInfo image failed, file not exist:" + image.dataPath);
            setResult(8);// 本地图片不存在
            return false;
        }
        if (file.length() > availableSpace) {
            LogUtil.e(TAG, "validateImageInfo image failed, space full:" + availableSpace + "," + file.length());
            setResult(11);// 空间不足
            return false;
        }

        if (image instanceof VideoImageInfo) {
            image.tmpUploadFilePath = image.dataPath;
            return true;
        }

        if (file.length() > 20971520L) {
            LogUtil.e(TAG, "validateImageInfo image failed, max size exceeded:" + file.length());
            setResult(12);// 单张图片大小超出上限
            return false;
        }

        // The source file itself is uploaded, so getRealAdlerKey reuses the original key.
        image.tmpUploadFilePath = image.dataPath;

        if(!"GIF".equals(PhotoUtils.getImageFormat(file))){
            if (!touchAndRotateImage(image)) {
                return false;
            }
        }


        return true;
    }

    /**
     * 解码照片宽高，校验图片是否可以打开
     *
     * @return 解码出错，返回false
     */
    private boolean touchAndRotateImage(ImageInfo image) {
        try {
            // 解码,获取照片高宽
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image.dataPath, opt);
            if (opt.outWidth < 1 || opt.outHeight < 1) {
                LogUtil.e(TAG, "validateImageInfo image failed, touchAndRotateImage:" + image.dataPath);
                setResult(13);// 图片损坏无法打开
                return false;
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "validateImageInfo image failed, touchAndRotateImage:" + image.dataPath);
            LogUtil.e(e);
            setResult(13);// 图片损坏无法打开
            return false;
        } catch (Error er) { // OOM， StackOverflowError ...
            LogUtil.e(er);
        }
        return true;
    }

    /**
     * Deletes each file in the temp image directory and then the directory itself. The last-backup
     * time is saved only when the overall result is 0.
     */
    private void onFinish() {
        // 删除本地临时文件
        File tmpdir = new File(ExternalStorage.getStorageRootPath() + "/data/com.lenovo.leos.cloud.sync/images", "temp");
        File[] files = tmpdir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        if (tmpdir.exists() && tmpdir.delete()) {
            LogUtil.d(TAG, "delete tmp file success");
        }

        if (result == 0) {
            // 记录最后一次成功备份图片的时间
            SettingTools.saveLong("lastBackupPhotoDate", System.currentTimeMillis());
        }
    }

    @Override
    protected void onFinishImageTask() {
        // Cloud space is queried again only when at least one image was added.
        if (countOfAdd > 0) {
            refreshUserSpace();
        }
    }

    /**
     * 备份进度更新监听器。每上传1%进度，就广播一次进度。
     *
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
            if (isCancelled()) {
                return; // 已经取消备份，不再发送消息
            }

            if (current == total) {
                isFinish = true;
            }
            int p = (int) ((current * 1.0f / total) * 100);
            // 每上传1%进度，就广播一次进度,最后不发送1
            if (lastProgress < p) {
                lastProgress = p;
                broadcastProgress(info, (current * 0.99f / total));
            }

        }

        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {

        }

        @Override
        public void onFinish(Bundle bundle) {
        }

        public boolean isFinish() {
            return isFinish;
        }
    }

    @Override
    public void cancel() {
        // Also stops the checksum task, which runs separately, if this run created one.
        super.cancel();
        if (checksumTask != null) {
            checksumTask.cancel();
        }
    }

    private void refreshUserSpace() {
        // Clears the cached space value, then queries the server on a background thread so the
        // caller is not blocked.
        SettingTools.saveString("user_space", "");// 将用户空间置为空,需要重新检查空间
        new Thread(new Runnable() {

            @Override
            public void run() {
                UserSpaceUtil.queryCloudUserSpace();
            }
        }).start();
    }

    @Override
    protected String getDefaultTrackType() {
        return "V1_PHOTO_BACKUP_DEFAULT_FINISH";
    }
}
