/*
 * Splits local images into batches, has each batch's checksums computed, then asks the cloud
 * backup-check endpoint which images already exist, sit in the recycle bin, or exist in a
 * different album. start() groups non-video images into batches of up to 50 and gives each video
 * its own batch. Each batch becomes a ChecksumFuture, run one at a time on a single-thread
 * executor and also kept in futureList. A caller later uses get(imageInfo) to block on the batch
 * holding that image and receive its ImageChecksumResult. cancel() sets a shared flag checked
 * while building requests and parsing responses, cancels the futures and shuts down the checksum
 * pool.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.cloud.task;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.interceptor.DefaultInterceptor;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.NetworkTaskExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.HttpUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ImageChecksumComputePool;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Description: 图片校验
 */
public class ImageChecksumTask{
    
    /**
     * Largest number of non-video images placed in one batch, and so in one backup-check request.
     */
    private static final int BATCH_NUMBER = 50;
    
    /**
     * Copy-on-write, so cancel() and getFuture() can iterate safely while get() removes finished
     * futures from another thread.
     */
    private List<ChecksumFuture> futureList = new CopyOnWriteArrayList<ChecksumFuture>();
    /**
     * Buffer for the batch being filled; only start() and commitFuture() touch it.
     */
    private List<ImageInfo> imageQueue = new ArrayList<ImageInfo>();
    /**
     * A single thread, so batches are checked one after another in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private ImageChecksumComputePool checksumPool;
    /**
     * Volatile so that a cancel() from the caller's thread is seen by the worker thread inside the
     * parse loops.
     */
    private volatile boolean isCancel = false;
    private HttpRequestMachine httpMachine;
    private NetworkTaskExecutor networkExecutor;
    
    public ImageChecksumTask(final NetworkTaskExecutor networkExecutor){
        if(networkExecutor == null){
            throw new IllegalArgumentException("networkExecutor is null");
        }
        this.networkExecutor = networkExecutor;
        checksumPool = new ImageChecksumComputePool();
        httpMachine = new HttpRequestMachine();
        httpMachine.setRequestIntercepter(new DefaultInterceptor()); 
    }
    
    
    /**
     * The album map is copied once, so later changes by the caller do not reach queued batches.
     * Example: 120 images with no video give batches of 50 and 50, and the remaining 20 are
     * flushed after the loop. A video met midway is submitted at once as its own one-element batch
     * and leaves the partial batch untouched.
     */
    public void start(final List<ImageInfo> imageInfos, final Map<String, String> albumNameIdMap) throws AuthenticationException{
        Map<String, String> albumNameIdMapCopy = new HashMap<String, String>(albumNameIdMap);
        for (ImageInfo imageInfo : imageInfos) {
            if(imageInfo instanceof VideoImageInfo){
                startFuture(new ArrayList<ImageInfo>(Collections.singletonList(imageInfo)), albumNameIdMapCopy);
                continue;
            }
            imageQueue.add(imageInfo);
            if(imageQueue.size() == BATCH_NUMBER){
                commitFuture(albumNameIdMapCopy);
            }
        }
        if(imageQueue.size() > 0){
            commitFuture(albumNameIdMapCopy);
        }
    }
    
    /**
     * 提交任务
     * @param albumNameIdMap
     */
    private void commitFuture(final Map<String, String> albumNameIdMap){
        // The batch is copied before clearing because the future keeps the list it is given;
        // clearing the shared buffer would otherwise empty it.
        startFuture(new ArrayList<ImageInfo>(imageQueue), albumNameIdMap);
        imageQueue.clear();
    }
    
    /**
     * 启动Future
     * @param newImageInfos
     * @param albumNameIdMap
     */
    private void startFuture(final List<ImageInfo> newImageInfos,
            final Map<String, String> albumNameIdMap) {
        //校验图库图片是否在云端已存在，通过originalKey
        ChecksumFuture checksumFuture = new ChecksumFuture(albumNameIdMap, newImageInfos);
        executor.submit(checksumFuture);
        // Recorded so get() can find the batch by image and cancel() can cancel it.
        futureList.add(checksumFuture);
    }
    /**
     * Maps each image's originalAdlerKey to the cloud album id of its local bucket name. An image
     * whose bucket is absent from the map gets a null value. Images sharing a key overwrite each
     * other, and the last one wins.
     */
    private static final Map<String, String> buildImageAlbumIdMap(final List<ImageInfo> list, final Map<String, String> albumNameIdMap){
        Map<String, String> imageIdMap = new HashMap<String, String>();
        for (ImageInfo imageInfo : list) {
            imageIdMap.put(imageInfo.originalAdlerKey, 
                    albumNameIdMap.get(imageInfo.bucketDisplayName));
        }
        return imageIdMap;
    }
    
    /**
     * 图片校验结果
     */
    public class ImageChecksumResult{
        /**
         * Keyed by originalAdlerKey. The value is true when the cloud reports the image as
         * existing with no album or in the same album, and false for any status other than
         * existing or recycled.
         */
        public Map<String, Boolean> existMap = new HashMap<String, Boolean>();
        /**
         * Keyed by the local image's cloud album id; lists the keys of images that exist in a
         * different cloud album.
         */
        public Map<String, List<String>> movableListMap = new HashMap<String, List<String>>();
        
        /** 在垃圾箱中，key:adlerkey, value:photo id*/
        public Map<String, Long> recycledMap = new HashMap<String, Long>();
        
        @Override
        public String toString() {
            // recycledMap is left out of this text.
            return "exist:" + existMap.toString() + ";movable:" + movableListMap.toString();
        };
    }
    
    /**
     * Status codes found in the "value" field of each backup-check response entry.
     */
    private static final int BACKUP_CHECK_EXIST = 1;
    private static final int BACKUP_CHECK_RECYCLED = 2 ;

    /**
     * 
     * @param imageAlbumIdMap, ImageInfo对应云端album id
     * @param infoList
     */
    public ImageChecksumResult getCloudExistImage(final Map<String, String> imageAlbumIdMap, final List<ImageInfo> infoList) throws BusinessException {
        // Always returned. On an IO, JSON or cancel error the error is only logged, and the result
        // keeps its fresh empty maps, so a failed check looks the same as a batch with no matches.
        ImageChecksumResult result = new ImageChecksumResult();
        /** 已存在，不需要上传 */
        final Map<String, Boolean> imageExistMap = new HashMap<String, Boolean>();
        /** 需要移动相册的图片列表 */
        final Map<String, List<String>> movableListMap = new HashMap<String, List<String>>();
        
        final Map<String, Long> recycleMap = new HashMap<String, Long>();

        try{
            final JSONArray checkArray = buildCheckBackupRequest(infoList);

            // When no image in the batch has an originalAdlerKey, no request is sent and the maps
            // stay empty.
            if(checkArray.length() > 0){
                final URIRoller uriRoller = PhotoUtils.getURIRoller("v5/backupcheck");
                /** 返回 */
                String resultText = (String) networkExecutor.execute(new NetworkTaskExecutor.Executer(){
                    @Override
                    public Object execute() throws IOException, UserCancelException, AuthenticationException {
                        return httpMachine.postForText(uriRoller, checkArray.toString());
                    }
                });
                // A response that HttpUtils does not mark as successful still assigns the three
                // empty maps below.
                JSONObject rootObject = new JSONObject(resultText);
                if(HttpUtils.isSuccessBoolean(rootObject)){
                    buildBackupedCheckJsonArray(imageAlbumIdMap, imageExistMap, movableListMap,
                            recycleMap, rootObject);
                }
            }
            // The maps reach the result only after parsing succeeds, so an exception while parsing
            // discards even the entries already sorted.
            result.movableListMap = movableListMap;
            result.existMap = imageExistMap;
            result.recycledMap = recycleMap;
        } catch (IOException e){
            LogUtil.w(e);
        } catch (JSONException e){
            LogUtil.w(e);
        } catch (UserCancelException e){
            LogUtil.w(e);
        }
        return result;
    }

    /**
     * Sorts each entry of the response's "data" array into one map by its status and album, and
     * checks for cancellation before each entry. Example: value 1, cloud album "A", local album
     * "B" puts the origin in movableListMap["B"]. Value 1 with both albums "A" gives existMap
     * true. Value 2 puts the photoId in recycleMap. Any other value gives existMap false.
     */
    private void buildBackupedCheckJsonArray(final Map<String, String> imageAlbumIdMap,
            final Map<String, Boolean> imageExistMap, final Map<String, List<String>> movableListMap,
            final Map<String, Long> recycleMap, JSONObject rootObject) throws UserCancelException,
            JSONException {
        JSONArray resultArray = rootObject.optJSONArray("data");
        for (int i = 0; i < resultArray.length(); i++){
            if(isCancelled()){
                throw new UserCancelException();
            }
            JSONObject object = resultArray.optJSONObject(i);
            String origin = object.optString("origin");
            int value = object.optInt("value");
            String albumId = object.optString("albumId");
            String localAlbumId = imageAlbumIdMap.get(origin);
            //在垃圾箱中
            if(value == BACKUP_CHECK_RECYCLED){
                // getLong throws JSONException when photoId is missing; getCloudExistImage catches
                // and logs it, so the whole batch then returns empty maps.
                recycleMap.put(origin, object.getLong("photoId"));
            } else {
                //value=1且云端相册与本地相册不同时，记录为待移动
                if (value == BACKUP_CHECK_EXIST && !TextUtils.isEmpty(albumId) 
                        && !isSameAlbum(albumId, localAlbumId)){
                    // An image whose bucket had no album id has a null localAlbumId; it never
                    // counts as the same album, so it is grouped under a null key.
                    List<String> keys = movableListMap.get(localAlbumId);
                    if(keys == null){
                        keys = new ArrayList<String>();
                        movableListMap.put(localAlbumId, keys);
                    }
                    //不同相册，加入待移动列表
                    keys.add(origin);
                }else{
                    imageExistMap.put(origin, value == BACKUP_CHECK_EXIST);
                }
            }
        }
    }
    
    /**
     * A null or empty local album id never matches.
     */
    private boolean isSameAlbum(String albumId, String localAlbumId) {
        return !TextUtils.isEmpty(localAlbumId) && localAlbumId.equals(albumId);
    }
    
    /**
     * 构建备份检查请求
     * @return
     * @throws UserCancelException
     */
    private JSONArray buildCheckBackupRequest(List<ImageInfo> infoList) throws UserCancelException{
        final JSONArray array = new JSONArray();
        for (ImageInfo info : infoList) {
            checkCancelOperation();
            JSONObject obj = new JSONObject();
            // Images without a key are left out of the request and so get no entry in any result
            // map.
            if(TextUtils.isEmpty(info.originalAdlerKey)){
                continue;
            } else {
                try {
                    obj.put("origin", info.originalAdlerKey);
                    // The same key is sent as both origin and compressed.
                    obj.put("compressed", info.originalAdlerKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                array.put(obj);
            }
        }
        return array;
    }

    /**
     * 检查到当前是否被取消操作
     * @throws UserCancelException 
     */
    protected void checkCancelOperation() throws UserCancelException {
        if(isCancelled()){
            throw new UserCancelException();
        }
    }

    private boolean isCancelled(){
        return isCancel;
    }
    
    public void cancel(){
        // The flag is set first, so running parse loops stop at their next entry. cancel(true)
        // interrupts a batch already running. The pool is shut down and never recreated here, so
        // the task cannot be restarted after cancel.
        isCancel = true;
        for (ChecksumFuture future : futureList) {
            future.cancel(true);
        }
        checksumPool.shutDown();
    }

    /**
     * A FutureTask whose callable computes checksums for its images in the shared pool and waits
     * for the pool to finish. Only then does it run the backup check for those images. It keeps
     * the image list so getFuture can find which batch holds an image.
     */
    public class ChecksumFuture extends FutureTask<ImageChecksumResult> {
       
        private List<ImageInfo> infos = new ArrayList<ImageInfo>();
        
        public ChecksumFuture(final Map<String, String> albumNameIdMap, final List<ImageInfo> infos) {
            super(new Callable<ImageChecksumResult>() {
                @Override
                public ImageChecksumResult call() throws Exception{
                    checksumPool.compute(infos);
                    checksumPool.waitFinish();
                    return getCloudExistImage(buildImageAlbumIdMap(infos, albumNameIdMap), infos);
                }
            });
            this.infos = infos;
        }

        /**
         * Relies on List.contains, and so on ImageInfo.equals.
         */
        public boolean contains(ImageInfo imageInfo) {
            return infos.contains(imageInfo);
        }

    }
    
    /**
     * Scans every future and returns the last one that contains the image. Returns null when none
     * does or the image is null.
     */
    public ChecksumFuture getFuture(ImageInfo imageInfo) {
        ChecksumFuture resultFuture = null;
        if(futureList != null && imageInfo != null){
            for (ChecksumFuture checksumFuture : futureList) {
                if(checksumFuture != null && checksumFuture.contains(imageInfo)){
                    resultFuture = checksumFuture;
                }
            }
        }
        return resultFuture;
    }

    /**
     * Synchronized, so only one caller waits at a time. It blocks until the image's batch
     * finishes, then removes that future, so later calls for any image of the same batch return
     * null. Cancellation, interruption or an exception inside the callable is printed and yields
     * null.
     */
    public synchronized ImageChecksumResult get(ImageInfo imageInfo) {
        ImageChecksumResult result = null;
        try {
            ChecksumFuture future = getFuture(imageInfo);
            if(future != null){
                result = future.get();
                futureList.remove(future);
            }
        } catch (CancellationException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }

}
