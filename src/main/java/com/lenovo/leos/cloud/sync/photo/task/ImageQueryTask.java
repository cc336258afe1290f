/*
 * Wraps an ImageManager and the recycle-bin DAO in callback-style calls for album lists, image
 * pages, deletes, restores and album edits. Almost every callback method starts a Thread or
 * ThreadSimEx, runs one manager or DAO call, and passes a map to QueryCallBack.onCallBack from
 * that worker. The map's "result" entry holds a status code: 0 for success, 1 for a local failure,
 * 4 for a network or parse failure and 6 for expired authorization. Other entries such as "data",
 * "albums" or "ids" depend on the method. Methods prefixed sync run on the caller's thread and let
 * exceptions through, and several callback methods reuse them so both forms make the same manager
 * call. The only field that changes after construction is the deque behind getImageListByAlbumKey,
 * which every worker that method starts drains in order.
 */
package com.lenovo.leos.cloud.sync.photo.task;

import com.lenovo.base.lib.ex.ThreadSimEx;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.RecycleImageDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageGroup;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.IntelligentAlbums;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimePhotoInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.ImageManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudImageManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;

/**
 * Implements cancel and isCanneled as no-ops, so work that has started always runs to its end and
 * still invokes its callback.
 */
public final class ImageQueryTask implements com.lenovo.leos.cloud.sync.photo.task.ImageTask{
    private static final String TAG = "ImageQueryTask";
    /**
     * These values choose the query branch in getAlbumsList and getImageListByAlbumKey. Status
     * codes share the same int range, so several methods write ALBUM_TYPE_SIMPLE (4) for a network
     * or parse failure and ALBUM_TYPE_NORMAL_V5 (6) for expired authorization.
     */
    public static final int ALBUM_TYPE_NORMAL = 0;
    public static final int ALBUM_TYPE_SYNC_FAIL = 1;
    public static final int ALBUM_TYPE_BASE = 2;
    public static final int ALBUM_TYPE_TIMELINE = 3;
    public static final int ALBUM_TYPE_SIMPLE = 4;
    /**
     * Only getImageListByAlbumKey has a branch for this value, where it fetches failed images with
     * the time flag set to true. getAlbumsList has no branch for it, so it returns an empty list
     * there.
     */
    public static final int ALBUM_TYPE_SYNC_FAIL_TIME = 5;
    public static final int ALBUM_TYPE_NORMAL_V5 = 6;
    /** 分页获取相册 **/
    public static final int ALBUM_TYPE_PAGE_GET = 7;

    public static final int ALBUM_OPERATE_TYPE_CREATE = 0;
    public static final int ALBUM_OPERATE_TYPE_UPDATE = 1;
    public static final int ALBUM_OPERATE_TYPE_DELETE = 2;

    /**
     * Holds one paging request until a worker polls it from taskQueen. The constructor leaves
     * albumType at 0 (ALBUM_TYPE_NORMAL), so getImageListByAlbumKey sets that field separately
     * before it queues the task.
     */
    private static class ImageTask{
        public String albumId;
        public int offset;
        public int limit;
        public QueryCallBack callBack;
        public int albumType;
        public ImageTask(String albumId, int offset, int limit, QueryCallBack callBack) {
            this.albumId = albumId;
            this.offset = offset;
            this.limit = limit;
            this.callBack = callBack;
        }
        
    }
    
    /**
     * The callback runs on the background worker that did the work, not on the thread that made
     * the request. Apart from "result", the keys in the map depend on the method, for example
     * "data", "albums", "timeAlbums", "intelligentAlbums", "count" or "ids".
     */
    public static interface QueryCallBack{
        /**
         *   
         *  args:result /album列表or图片列表
         *  
         *  result:0,正常返回；1，本地异常；4，网络异常；6，权限过期
         *  
         */
        void onCallBack(Map<String,Object> map);
    }
    
    /**
     * Shared by the calling threads that add tasks and by every worker that getImageListByAlbumKey
     * starts. Because pollFirst on a LinkedBlockingDeque is atomic, each queued task goes to
     * exactly one worker and is answered once.
     */
    private LinkedBlockingDeque<ImageTask> taskQueen = new LinkedBlockingDeque<ImageTask>();
    
    /**
     * Set once in the constructor and used by every query and edit, except the recycle-bin calls,
     * which use RecycleImageDaoImpl, and the album lookup in batchDeleteImage, which uses the
     * CloudImageManagerImpl singleton.
     */
    private ImageManager imageManager;
    
    /**
     * Protected, so instances are created from this package or from a subclass. The manager is
     * stored as given.
     */
    protected ImageQueryTask(ImageManager imageManager){
        this.imageManager = imageManager;
    }
    
    
    /**
     * Starts a plain thread for each call. An albumType with no matching branch, such as
     * ALBUM_TYPE_SYNC_FAIL_TIME or ALBUM_TYPE_PAGE_GET, leaves the list empty and still reports
     * result 0.
     */
    public void getAlbumsList(final QueryCallBack callBack, final int albumType){
        LogUtil.d(TAG, "getAlbumsList be invoked");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "start getAlbumsList");
                Map<String,Object> map = new HashMap<String, Object>();
                List<Album> albumList = new ArrayList<Album>();
                // Starts at 6 because the STAuthorizationException catch sets nothing, so that
                // failure reports the authorization-expired code.
                int result = ALBUM_TYPE_NORMAL_V5;
                try {
                    if(albumType == ALBUM_TYPE_SYNC_FAIL){
                        albumList = imageManager.getFailedAlbumList();
                    }else if(albumType == ALBUM_TYPE_NORMAL){
                        albumList = imageManager.getAlbumList();
                    }else if(albumType == ALBUM_TYPE_BASE){
                        albumList = imageManager.getBaseAlbumList();
                    }else if(albumType == ALBUM_TYPE_TIMELINE){
                        albumList = imageManager.getTimelineAlbumList();
                    }else if(albumType == ALBUM_TYPE_SIMPLE){
                        albumList = imageManager.getSimpleAlbumList();
                    }else if(albumType == ALBUM_TYPE_NORMAL_V5){
                        albumList = imageManager.getAlbumListV5();
                    }
                    // Reached only when the chosen manager call returned without throwing. The
                    // list it returned goes to the callback as it is.
                    result = 0;
                }catch (STAuthorizationException e) {
                    LogUtil.w(e);
                }catch (JSONException e) {
                    LogUtil.w(e);
                    // 4 is the network-error code, so a JSON parse failure looks the same to the
                    // listener as a network failure.
                    result = ALBUM_TYPE_SIMPLE;
                }catch (IOException e) {
                    LogUtil.w(e);
                    // HttpStatus401Exception is an IOException here, so it is tested first and
                    // reported as 6 (authorization expired) instead of 4.
                    if(e instanceof HttpStatus401Exception){
                        result = ALBUM_TYPE_NORMAL_V5;
                    }else{
                        result = ALBUM_TYPE_SIMPLE;
                    }
                }catch (Exception e) {
                    LogUtil.w(e);
                    result = 1;
                }catch (Error e) {
                    LogUtil.w(e);
                    result = 1;
                }
                // After any failure, "data" still holds the empty list created above, so the
                // listener always finds the key.
                map.put("result", result);
                map.put("data", albumList);
                callBack.onCallBack(map);
                LogUtil.d(TAG, "finish getAlbumsList");
            }
            
        });
        t.start();
        
    }

    /**
     * 获取相册列表
     * @return  List：List<Album>
     * @throws JSONException
     * @throws IOException
     * @throws UserCancelException
     */
    public List<Album> syncGetAlbums() throws JSONException,IOException,UserCancelException {
        // Builds the result as the first video album only, followed by all V5 albums. For example,
        // video albums [V1,V2] and V5 albums [A,B] give [V1,A,B]. A null or empty list from either
        // call is skipped, and any exception goes to the caller.
        List<Album> albums = new ArrayList<Album>();
        List<Album> albumlist =  imageManager.getAlbumListV5();
        List<Album> itemsAlbumlist =  imageManager.getAlbumVideo();
        if(itemsAlbumlist!=null && itemsAlbumlist.size()>0){
            albums.add(itemsAlbumlist.get(0));
        }
        if(albumlist!=null&&albumlist.size()>0){
            albums.addAll(albumlist);
        }
        return albums;

    }

    /**
     * 获取时间相册信息
     * @return  TimePhotoInfo，不显示时间相册时为null
     * @throws BusinessException , JSONException , IOException
     */
    public TimePhotoInfo syncGetTimeAlbumInfo() throws BusinessException,JSONException,IOException {
        // When the background setting hides the time album, no request is made and null is
        // returned, so callers must handle null.
        if(BackgroundDataTools.isShowTimeAlbum()){
            TimePhotoInfo  timePhotoInfo = imageManager.getTimeImageList();
            return timePhotoInfo;
        }
        return null;
    }

    /**
     * 获取相册列表and 时间相册信息
     * @param callBack
     */
    public void getAlbumsListAndTimeAlbum( final QueryCallBack callBack){
        LogUtil.d(TAG, "getAlbumsListAndTimeAlbum be invoked");
        // Unlike getAlbumsList, this method ignores album types and always combines V5 albums, the
        // first video album and, when enabled, the time album in one callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "start getAlbumsListAndTimeAlbum");
                Map<String,Object> map = new HashMap<String, Object>();
                List<Album> albumList = new ArrayList<Album>();
                List<Album> albums = new ArrayList<Album>();
                // Stays an empty TimePhotoInfo, never null, when the time album is hidden or a
                // call fails. syncGetTimeAlbumInfo returns null in the hidden case instead.
                TimePhotoInfo timePhotoInfo = new TimePhotoInfo();
                // Starts at 1 because the generic Exception and Error catches set nothing, so
                // those failures report a local error.
                int result = 1;
                try {
                    albumList =  imageManager.getAlbumListV5();
                    albums =  imageManager.getAlbumVideo();
                    // Puts the first video album ahead of the V5 albums. A null or empty video
                    // list is skipped.
                    if(albums!=null && albums.size()>0){
                        albumList.add(0,albums.get(0));
                    }
                    // The time album is fetched only after both album lists succeed. If this fetch
                    // fails, "albums" still carries the list built so far, but "result" reports
                    // the failure.
                    if(BackgroundDataTools.isShowTimeAlbum()){
                        timePhotoInfo = imageManager.getTimeImageList();
                    }
                    result = 0;
                }catch (STAuthorizationException e) {
                    LogUtil.w(e);
                    // Sets 6 explicitly, unlike getAlbumsList, which relies on its starting value
                    // for this case.
                    result = ALBUM_TYPE_NORMAL_V5;
                }catch (JSONException e) {
                    LogUtil.w(e);
                    result = ALBUM_TYPE_SIMPLE;
                }catch (IOException e) {
                    LogUtil.w(e);
                    if(e instanceof HttpStatus401Exception){
                        result = ALBUM_TYPE_NORMAL_V5;
                    }else{
                        result = ALBUM_TYPE_SIMPLE;
                    }
                }catch (Exception e) {
                    LogUtil.w(e);
                }catch (Error e) {
                    LogUtil.w(e);
                }
                map.put("result", result);
                map.put("albums", albumList);
                map.put("timeAlbums", timePhotoInfo);
                callBack.onCallBack(map);
                LogUtil.d(TAG, "finish getAlbumsListAndTimeAlbum");
            }

        }).start();

    }

    /**
     * 同步获取时间相册
     * @return
     */
    public Map<String,Object> syncGetTimeAlbum(){
        // Runs on the caller's thread and lets no Exception or Error escape: every failure becomes
        // code 1, 4 or 6 next to an empty TimePhotoInfo. Unlike syncGetTimeAlbumInfo, it fetches
        // the time album whatever the show-time-album setting says.
        LogUtil.d(TAG, "start getTimeAlbum");
        Map<String,Object> map = new HashMap<String, Object>();
        TimePhotoInfo timePhotoInfo = new TimePhotoInfo();
        int result = 1;
        try {
            timePhotoInfo = imageManager.getTimeImageList();
            result = 0;
        }catch (STAuthorizationException e) {
            LogUtil.w(e);
            result = ALBUM_TYPE_NORMAL_V5;
        }catch (JSONException e) {
            LogUtil.w(e);
            result = ALBUM_TYPE_SIMPLE;
        }catch (IOException e) {
            LogUtil.w(e);
            if(e instanceof HttpStatus401Exception){
                result = ALBUM_TYPE_NORMAL_V5;
            }else{
                result = ALBUM_TYPE_SIMPLE;
            }
        }catch (Exception e) {
            LogUtil.w(e);
        }catch (Error e) {
            LogUtil.w(e);
        }
        map.put("result", result);
        map.put("timeAlbums", timePhotoInfo);
        LogUtil.d(TAG, "finish getTimeAlbum");
        return  map;
    }
    /**
     * 获取时间相册
     * @param callBack
     */
    public void getTimeAlbum( final QueryCallBack callBack){
        LogUtil.d(TAG, "getTimeAlbum be invoked");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reuses syncGetTimeAlbum, so the callback path and the synchronous path produce
                // identical maps and result codes.
                Map<String, Object> map = syncGetTimeAlbum();
                callBack.onCallBack(map);

            }

        }).start();

    }


    public IntelligentAlbums syncGetIntelligentAlbums() throws BusinessException,JSONException,IOException {

        // Exceptions go to the caller. getIntelligentAlbums wraps this call and turns them into
        // result codes.
        return  imageManager.getIntelligentAlbums();
    }

    /**
     * 智能相册
     * @param callBack
     */
    public void getIntelligentAlbums( final QueryCallBack callBack){
        LogUtil.d(TAG, "getIntelligentAlbums be invoked");
       // Hands the work to ThreadUtil.runOnNewThread instead of creating a Thread here. The result
       // mapping matches the time-album methods.
       ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, " getIntelligentAlbums start");
                Map<String,Object> map = new HashMap<String, Object>();
                // This empty object is what "intelligentAlbums" holds after any failure, so the
                // key is never absent.
                IntelligentAlbums intelligentAlbums = new IntelligentAlbums();
                int result = 1;
                try {
                    intelligentAlbums =  syncGetIntelligentAlbums();
                    result = 0;
                }catch (STAuthorizationException e) {
                    LogUtil.w(e);
                    result = ALBUM_TYPE_NORMAL_V5;
                }catch (JSONException e) {
                    LogUtil.w(e);
                    result = ALBUM_TYPE_SIMPLE;
                }catch (IOException e) {
                    LogUtil.w(e);
                    if(e instanceof HttpStatus401Exception){
                        result = ALBUM_TYPE_NORMAL_V5;
                    }else{
                        result = ALBUM_TYPE_SIMPLE;
                    }
                }catch (Exception e) {
                    LogUtil.w(e);
                }catch (Error e) {
                    LogUtil.w(e);
                }
                map.put("result", result);
                map.put("intelligentAlbums", intelligentAlbums);
                callBack.onCallBack(map);
                LogUtil.d(TAG, "finish getTimeAlbum");
            }

        });

    }


    /**
     * 云端照片，获取全部相册列表
     * 
     * @param callBack
     */
    public void getAlbumsList( final QueryCallBack callBack){
        LogUtil.d(TAG, "getAlbumsList be invoked");
        // Delegates with ALBUM_TYPE_NORMAL, so threading and result codes are those of
        // getAlbumsList(callBack, albumType).
        getAlbumsList(callBack, ALBUM_TYPE_NORMAL);
    }
    
    /**
     * 云端照片，获取相册列表
     * 
     * @param callBack
     */
    public void getAlbumsListV5( final QueryCallBack callBack){
        LogUtil.d(TAG, "getAlbumsList be invoked");
        // Delegates with ALBUM_TYPE_NORMAL_V5, which selects getAlbumListV5 in getAlbumsList.
        getAlbumsList(callBack, ALBUM_TYPE_NORMAL_V5);
    }
    /**
     * 备份照片，获取相册列表
     * 
     * @param callBack
     */
    public void getBaseAlbumsList(final QueryCallBack callBack){
        LogUtil.d(TAG, "getAlbumsList be invoked");
        // Delegates with ALBUM_TYPE_BASE, which selects getBaseAlbumList.
        getAlbumsList(callBack, ALBUM_TYPE_BASE);
    }
    
    /**
     * 按时间获取相册列表
     */
    public void getTimelineAlbumsList(final QueryCallBack callBack){
        LogUtil.d(TAG, "getAlbumsList be invoked");
        // Delegates with ALBUM_TYPE_TIMELINE, which selects getTimelineAlbumList.
        getAlbumsList(callBack, ALBUM_TYPE_TIMELINE);
    }
    
    /**
     * 获取简易相册列表
     * 
     * @param callBack
     */
    public void getSimpleAlbumsList(final QueryCallBack callBack){
        LogUtil.d(TAG, "getAlbumsList be invoked");
        // Delegates with ALBUM_TYPE_SIMPLE, which selects getSimpleAlbumList.
        getAlbumsList(callBack, ALBUM_TYPE_SIMPLE);
    }
    
    /**
     * 云端，相册，图片浏览页，获取相册中的图片列表
     * 
     */
    public void getImageListByAlbumKey(final int albumType,final String albumKey, final int offset, final int limit, final QueryCallBack callBack){
        // Each call queues its task and then starts a thread that drains the whole queue. A task
        // may therefore be answered by a thread started for another call, always in queue order.
        // Each task carries the albumType of the call that queued it.
        final ImageTask imageTask = new ImageTask(albumKey, offset, limit, callBack);
        imageTask.albumType = albumType;
        taskQueen.add(imageTask);
        
        LogUtil.d(TAG, "getImageListByAlbumKey be invoked");
        // A worker started after an earlier worker has emptied the queue finds nothing to poll and
        // ends at once.
        new ThreadSimEx(new Runnable() {
            @Override
            public void run() {
                ImageTask task;
                // pollFirst returns null once the deque is empty, which ends the loop. Tasks
                // queued while this loop is running are picked up by whichever worker polls next.
                while ((task = taskQueen.pollFirst()) != null) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    List<ImageInfo> imageList = new ArrayList<ImageInfo>();
                    List<Album> albums = new ArrayList<Album>();
                    // Starts at 4 because the JSONException and IOException catches set nothing,
                    // so both report a network error. A 401 is not separated from other
                    // IOExceptions in this method.
                    int result = ALBUM_TYPE_SIMPLE;
                    try {
                        // The two failed-image branches differ only in the boolean passed to
                        // getFailedImageListByAlbumKey: false for ALBUM_TYPE_SYNC_FAIL and true
                        // for ALBUM_TYPE_SYNC_FAIL_TIME.
                        if (task.albumType == ALBUM_TYPE_SYNC_FAIL) { // 失败处理相册列表
                            imageList = imageManager
                                    .getFailedImageListByAlbumKey(task.albumId, false, task.offset, task.limit);
                        } else if (task.albumType == ALBUM_TYPE_SYNC_FAIL_TIME) {
                            imageList = imageManager
                                    .getFailedImageListByAlbumKey(task.albumId, true, task.offset, task.limit);
                        } else if (task.albumType == ALBUM_TYPE_TIMELINE) {// 按时间查找相册列表
                            imageList = imageManager.getImageListByTimelineSorted(task.albumId,
                                    task.offset, task.limit);
                        }else if (task.albumType == ALBUM_TYPE_PAGE_GET ){ // 分页获取云相册列表
                            // Only this branch fills albums, and imageList stays empty. The
                            // listener therefore reads "albums" for ALBUM_TYPE_PAGE_GET and "data"
                            // for every other type. Every type not matched above, including
                            // ALBUM_TYPE_NORMAL, falls to the sorted album query below.
                            albums = imageManager.getAlbumListByPaged(task.albumId,task.offset,task.limit);
                        } else {
                            // 按相册获取排序后的图片列表
                            imageList = imageManager.getImageListByAlbumKeySorted( task.albumId, task.offset,
                                    task.limit);
                        }
                        result = 0;
                    }catch (STAuthorizationException e) {
                        LogUtil.w(e);
                        result = ALBUM_TYPE_NORMAL_V5;
                    }catch (JSONException e) {
                        LogUtil.w(e);
                    }catch (IOException e) {
                        LogUtil.w(e);
                    }catch (Exception e) {
                        LogUtil.w(e);
                        // Error is not caught in this loop. An Error thrown here leaves run before
                        // the callback, and the remaining tasks stay queued until another call
                        // starts a worker.
                        result = 1;
                    }
                    map.put("result", result);
                    map.put("data", imageList);
                    map.put("albums",albums);
                    // The callback runs inside the loop on the worker, so a slow listener delays
                    // every task queued behind this one.
                    task.callBack.onCallBack(map);
                    if (taskQueen.size() > 0) {
                        taskQueen.remove(Integer.valueOf(0));
                    }
                }
            }

        }).start();
    }
    
    /**
     * Uses literal result codes (0, 1, 4, 6) instead of the album-type constants, with the same
     * meanings as the other methods.
     */
    public void getAllCloudImageList(final boolean includeAblums,final QueryCallBack callBack){
        LogUtil.d(TAG, "getAllCloudImageList be invoked");
        new ThreadSimEx(new Runnable() {

            @Override
            public void run() {
                Map<String, Object> map = new HashMap<String, Object>();
                List<ImageGroup> data = new ArrayList<ImageGroup>();
                // Stays 0 on any failure, so "count" is always present.
                int picNum = 0;
                int result = 4;
                try{
                    // includeAblums is passed through unchanged. The returned map must carry a
                    // List<ImageGroup> under "data" and an Integer under "count". A missing count
                    // fails the unboxing, which is caught as a generic Exception and reported as
                    // result 1.
                    HashMap<String, Object> result_map = imageManager.getCloudPhotosAlbum(includeAblums);
                    data = (List<ImageGroup>)result_map.get("data");
                    picNum = (Integer)result_map.get("count");
                    result = 0;
                }catch(STAuthorizationException e){
                    LogUtil.w(e);
                    // Reports expired authorization directly with 6.
                    result = 6;
                }catch(JSONException e){
                    LogUtil.w(e);
                    result = 4;
                }catch(IOException e){
                    LogUtil.w(e);
                    // 401 is split from other IO failures and reported as 6, while all other
                    // IOExceptions report 4.
                    if(e instanceof HttpStatus401Exception){
                        result = 6;
                    }else{
                        result = 4;
                    }
                }catch(Exception e){
                    LogUtil.w(e);
                    result = 1;
                }

                map.put("result", result);
                map.put("data", data);
                map.put("count", picNum);

                callBack.onCallBack(map);
            }
            
        }).start();
    }

    public List<ImageGroup> syncGetCloudImagePedding(String nickName) throws BusinessException, IOException, JSONException {
        // Synchronous form that lets exceptions through to the caller. getCloudImagePedding makes
        // the same manager call itself.
        return imageManager.getCloudPhotoPedding(nickName);
    }
    /**
     * Nothing in this method assigns picNum, so "count" is always 0 here and only "data" carries
     * the groups.
     */
    public void getCloudImagePedding(final String nickName, final QueryCallBack callBack){
        LogUtil.d(TAG, "getCloudImagePedding");
        new ThreadSimEx(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<String, Object>();
                List<ImageGroup> data = new ArrayList<ImageGroup>();
                int picNum = 0;
                // Starts at 4, so a JSONException, or an IOException other than a 401, reports a
                // network error without setting anything.
                int result = 4;
                try{
                    data = imageManager.getCloudPhotoPedding(nickName);
                    result = 0;
                }catch(STAuthorizationException e){
                    LogUtil.w(e);
                    result = 6;
                }catch(JSONException e){
                    LogUtil.w(e);
                }catch(IOException e){
                    LogUtil.w(e);
                    if(e instanceof HttpStatus401Exception){
                        result = 6;
                    }
                }catch(Exception e){
                    LogUtil.w(e);
                    result = 1;
                }

                map.put("result", result);
                map.put("data", data);
                map.put("count", picNum);

                callBack.onCallBack(map);
            }
        },"getCloudImagePedding").start();
    }
    
    
    public void getAlbumStatistics(final QueryCallBack callBack){
        LogUtil.d(TAG, "getAlbumStatistics be invoked");
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                Map<String,Object> map = new HashMap<String, Object>();
                int result = 4;
                
                try{
                    // "data" is added only when getAlbumStatistics returns. On failure the map
                    // holds "result" alone.
                    map.put("data", imageManager.getAlbumStatistics());
                    result = 0;
                }catch(STAuthorizationException e){
                    // Reports 6 without logging. The JSON and IO catches keep the starting value
                    // 4, and any other exception sets 1.
                    result = 6;
                }catch(JSONException e){
                    e.printStackTrace();
                }catch(IOException e){
                    e.printStackTrace();
                }catch(Exception e){
                    e.printStackTrace();
                    result = 1;
                }
                
                map.put("result", result);
                callBack.onCallBack(map);
            }
        }).start();
        
    }
    
    
    
    public boolean syncDeleteImage(ImageInfo image) throws JSONException, IOException, UserCancelException {
        // Returns the manager's boolean unchanged. deleteImage turns it into a result code.
        return imageManager.deleteImage(image);
    }
    
    public void deleteImage(final ImageInfo image, final QueryCallBack callBack){
        LogUtil.d(TAG, "deleteImages be invoked");
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                Map<String,Object> map = new HashMap<String, Object>();
                // Stays 1 when a generic Exception is caught, because that catch sets nothing.
                int result = 1;
                try{
                    boolean finish = syncDeleteImage(image);
                    // The XOR maps true to 0 and false to 1, so a refused delete reports a local
                    // failure.
                    result = 0 ^ (finish?0:1);
                }catch(STAuthorizationException e){
                    LogUtil.w(e);
                    result = 6;
                }catch(JSONException e){
                    LogUtil.w(e);
                    result = 4;
                }catch(IOException e){
                    LogUtil.w(e);
                    result = 4;
                }catch(Exception e){
                    LogUtil.w(e);
                }
                map.put("result", result);
                callBack.onCallBack(map);
            }
        }).start();
    }
    
    
    public String createAlbum(Album album) throws JSONException, IOException, UserCancelException {
        // Returns the manager's album id. The callback overload treats null as a failure.
        return imageManager.createAlbum(album);
    }
    
    public void createAlbum(final Album album,final QueryCallBack callBack){
        LogUtil.d(TAG, "createAlbum be invoked");
        new Thread(new Runnable() {

            @Override
            public void run() {
                Map<String,Object> map = new HashMap<String, Object>();
                int result = 1;
                try{
                    // The new id is written into the same Album object that is returned under
                    // "data", so the caller's object carries it afterwards. A null id leaves
                    // albumId untouched and gives result 1.
                    String albumid = createAlbum(album);
                    if(albumid!=null){
                        album.albumId = albumid;
                    }
                    result = albumid!=null?0:1;
                }catch(STAuthorizationException e){
                    LogUtil.w(e);
                    result = 6;
                }catch(JSONException e){
                    LogUtil.w(e);
                    result = 4;
                }catch(IOException e){
                    LogUtil.w(e);
                    result = 4;
                }catch(Exception e){
                    LogUtil.w(e);
                }
                map.put("result", result);
                map.put("data", album);
                callBack.onCallBack(map);
            }
            
        }).start();
    }
    
    public boolean updateAlbum(Album album) throws JSONException, IOException,
            UserCancelException {
        return imageManager.updateAlbum(album);
    }

    /**
     * The album passed in is returned under "data" whether or not the update succeeds.
     */
    public void updateAlbum(final Album album, final QueryCallBack callBack) {
        LogUtil.d(TAG, "deleteImages be invoked");
        new Thread(new Runnable() {

            @Override
            public void run() {
                Map<String, Object> map = new HashMap<String, Object>();
                int result = 1;
                try {
                    boolean flag = updateAlbum(album);
                    // Same mapping as deleteImage: true gives 0 and false gives 1.
                    result = 0 ^ (flag ? 0 : 1);
                } catch (STAuthorizationException e) {
                    LogUtil.w(e);
                    result = 6;
                } catch (JSONException e) {
                    LogUtil.w(e);
                    result = 4;
                } catch (IOException e) {
                    LogUtil.w(e);
                    result = 4;
                } catch (Exception e) {
                    LogUtil.w(e);
                }
                map.put("result", result);
                map.put("data", album);
                callBack.onCallBack(map);
            }
        }).start();
    }
    
    public void batchDeleteImage(final List<ImageChooser> choiceInfo, final QueryCallBack callBack){
        LogUtil.d(TAG, "deleteImages be invoked");
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                Map<String,Object> map = new HashMap<String, Object>();
                int result = 1;
                int data = 0;
                try{
                    // The sign of the returned count decides the outcome. Positive gives 0.
                    // Negative also gives 0, after the current album is set again. Zero keeps the
                    // starting value 1. The raw value, even when negative, goes under "data".
                    data = imageManager.deleteImage(choiceInfo);
                    if (data < 0) { // 小于0时，重新定位当前相册
                        // Reloads the album list through the CloudImageManagerImpl singleton, not
                        // through imageManager, and matches it against the album of the first
                        // chooser. In this branch choiceInfo must be non-empty. If no album
                        // matches, the current album is left unchanged.
                        List<Album> albumList = CloudImageManagerImpl.getInstance(
                                ContextUtil.getContext()).getAlbumList();
                        if (albumList != null) {
                            for (Album a : albumList) {
                                if (a.albumId.equals(choiceInfo.get(0).getAlbum().albumId)) {
                                    CloudAlbumHolder.setCurrentAlbum(a);
                                    break;
                                }
                            }
                        }
                        result = 0;
                    } else if (data > 0) {
                        result = 0;
                    }
                }catch(STAuthorizationException e){
                    LogUtil.w(e);
                    result = 6;
                }catch(JSONException e){
                    LogUtil.w(e);
                    result = 4;
                }catch(IOException e){
                    LogUtil.w(e);
                    result = 4;
                }catch(Exception e){
                    LogUtil.w(e);
                }
                map.put("result", result);
                map.put("data", data);
                callBack.onCallBack(map);
            }
        }).start();
    }
    
    public void batchDeleteAllCloudImage(final CloudImageChoose choiceInfo, final QueryCallBack callBack){
        LogUtil.d(TAG, "deleteImages be invoked");
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                Map<String,Object> map = new HashMap<String, Object>();
                int result = 1;
                int data = 0;
                int[] datas = new int[2];
                try{
                    data = imageManager.deleteImages(choiceInfo);
                    // Any nonzero count counts as success, and 0 leaves result at 1.
                    result = (data<0 || data>0) ? 0 : 1;
                }catch(STAuthorizationException e){
                    LogUtil.w(e);
                    result = 6;
                }catch(JSONException e){
                    LogUtil.w(e);
                    result = 4;
                }catch(IOException e){
                    LogUtil.w(e);
                    result = 4;
                }catch(Exception e){
                    LogUtil.w(e);
                }
                // Runs after the try block, so it also runs when the delete failed. For example, 5
                // chosen and 3 deleted gives [3,2]. On an exception data is still 0, so all 5
                // count as failed. A negative data makes failed larger than the number chosen.
                int choiceNum = choiceInfo.getChoiceCount();
                int failed = choiceNum - data;
                datas[0] = data;
                datas[1] = failed;
                map.put("result", result);
                map.put("data", datas);
                callBack.onCallBack(map);
            }
        }).start();
    }
    
    public int syncBatchDeletePhotoV6(String albumKey,CloudImageChoose imageChoose) throws BusinessException, IOException, JSONException{
        // Synchronous form that lets exceptions through. batchDeletePhotoV6 calls deleteImagesV6
        // directly with the same arguments.
        return imageManager.deleteImagesV6(albumKey, imageChoose);
    }

    public void batchDeletePhotoV6(final String albumKey,final CloudImageChoose imageChoose, final QueryCallBack callBack){
        LogUtil.d(TAG, "batchDeletePhotoV6 be invoked");
        new ThreadSimEx("batchDeletePhotoV6", new Runnable() {
            @Override
            public void run() {
                Map<String,Object> map = new HashMap<String, Object>();
                int result = 1;
                int data = 0;
                int[] datas = new int[2];
                try{
                    // Same result rule as batchDeleteAllCloudImage: a nonzero count gives 0, and 0
                    // gives 1.
                    data = imageManager.deleteImagesV6(albumKey, imageChoose);
                    result = (data<0 || data>0) ? 0 : 1;
                }catch(STAuthorizationException e){
                    LogUtil.w(e);
                    result = 6;
                }catch(JSONException e){
                    LogUtil.w(e);
                    result = 4;
                }catch(IOException e){
                    LogUtil.w(e);
                    result = 4;
                }catch(Exception e){
                    LogUtil.w(e);
                }
                // Computed after the try, exactly as in batchDeleteAllCloudImage, so datas is
                // [deleted, chosen minus deleted] even after a failure.
                int choiceNum = imageChoose.getChoiceCount();
                int failed = choiceNum - data;
                datas[0] = data;
                datas[1] = failed;
                map.put("result", result);
                map.put("data", datas);
                callBack.onCallBack(map);
            }
        }).start();

    }

    public boolean deleteAlbum(String albumId) throws JSONException, IOException, UserCancelException {
        // Returns the manager's boolean. The callback overload maps true to 0 and false to 1.
        return imageManager.deleteAlbum(albumId);
    }
    
    public void deleteAlbum(final String albumId, final QueryCallBack callBack){
        LogUtil.d(TAG, "deleteImages be invoked");
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                Map<String,Object> map = new HashMap<String, Object>();
                int result = 1;
                try{
                    boolean finish = deleteAlbum(albumId);
                    result = 0 ^ (finish?0:1);
                    
                }catch(STAuthorizationException e){
                    LogUtil.w(e);
                    result = 6;
                }catch(JSONException e){
                    LogUtil.w(e);
                    result = 4;
                }catch(IOException e){
                    LogUtil.w(e);
                    result = 4;
                }catch(Exception e){
                    LogUtil.w(e);
                }
                
                map.put("result", result);
                // Returns the id that was passed in, whatever the outcome, so the listener knows
                // which album the result is for.
                map.put("data", albumId);
                
                callBack.onCallBack(map);
            }
            
        }).start();
        
    }
    
    public void deleteAlbum(final List<Album> checkedAlbums,final QueryCallBack callback) {
        LogUtil.d(TAG, "deleteImages be invoked");
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<String, Object>();
                int result = 1;
                try {
                    // Inverted form of the same mapping: 1^1 gives 0 when the delete succeeds, and
                    // 1^0 gives 1 when it does not.
                    result = 1 ^ (imageManager.deleteAlbum(checkedAlbums) ? 1 : 0);

                } catch (STAuthorizationException e) {
                    // Reports 6 without logging. The JSON and IO failures report 4, and any other
                    // exception keeps the starting value 1.
                    result = 6;
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = 4;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = 4;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                map.put("result", result);
                
                callback.onCallBack(map);
            }
        }).start();
        
    }
    
    /**
     * 删除回收站中的图片
     * @param sourceIds
     * @param needSyncInfos
     * @param callBack
     */
    public void deleteRecycleImageSingle(final List<Long> sourceIds,final List<ImageInfo> needSyncInfos, final QueryCallBack callBack){
        LogUtil.d(TAG, "deleteRecycleImageSingle");
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                Map<String,Object> map = new HashMap<String, Object>();
                // Starts at 4 because the JSONException and IOException catches set nothing.
                int result = 4;
                List<Long> ids = new ArrayList<Long>();
                
                try {
                    // The map is replaced by the DAO's map, so every key the DAO returns reaches
                    // the listener, and "result" is added last. If the DAO throws, the empty map
                    // created above is used instead.
                    map = RecycleImageDaoImpl.getInstance(ContextUtil.getContext()).deleteRecycleSingle(sourceIds,needSyncInfos);
                    ids = (List<Long>) map.get("ids");
                    // IdsEqual returns false for two empty lists, so sending and receiving no ids
                    // still reports 1.
                    if(ids!=null && IdsEqual(sourceIds,ids)){
                        result = 0;
                    }else{//返回的id与发送的id不一致时，只保留不在发送列表中的返回id
                        // Example: sent [1,2] and returned [2,5] are not equal, so "ids" is
                        // replaced by [5] and result is 1.
                        List<Long> list = new ArrayList<Long>();
                        for(int i=0;i<ids.size();i++){
                            if(!sourceIds.contains(ids.get(i)))
                            list.add(ids.get(i));
                        }
                        map.put("ids", list);
                        result = 1;
                    }
                    
                }catch(STAuthorizationException e){
                    LogUtil.w(e);
                    result = 6;
                }catch(JSONException e){
                    LogUtil.w(e);
                }catch(IOException e){
                    LogUtil.w(e);
                }catch(Exception e){
                    LogUtil.w(e);
                    result = 1;
                }
                map.put("result", result);
                callBack.onCallBack(map);
            }
        }).start();
    }
    
    /**
     * 全部删除回收站中的图片
     * @param sourceIds
     * @param callBack
     */
    public void deleteRecycleImageAll(final List<Long> sourceIds, final QueryCallBack callBack){
        LogUtil.d(TAG, "deleteRecycleImageAll");
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                Map<String,Object> map = new HashMap<String, Object>();
                int result = 1;
                try {
                    // The DAO's boolean becomes 0 for true and 1 for false through the XOR. A
                    // generic Exception keeps the starting value 1.
                    boolean finish =  RecycleImageDaoImpl.getInstance(ContextUtil.getContext()).deleteRecycleAll(sourceIds);
                    result = 0 ^ (finish?0:1);
                }catch(STAuthorizationException e){
                    LogUtil.w(e);
                    result = 6;
                }catch(JSONException e){
                    LogUtil.w(e);
                    result = 4;
                }catch(IOException e){
                    LogUtil.w(e);
                    result = 4;
                }catch(Exception e){
                    LogUtil.w(e);
                }
                map.put("result", result);
                callBack.onCallBack(map);
            }
        }).start();
    }
    
    /**
     * 回收站中恢复原相册
     * @param sourceIds
     * @param restoreInfo
     * @param callBack
     */
    public void restoreRecycleImageSingle(final List<Long> sourceIds,final List<ImageInfo> restoreInfo,final QueryCallBack callBack){
        LogUtil.d(TAG, "restoreRecycleImageSingle");
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                Map<String,Object> map = new HashMap<String, Object>();
                List<Long> ids = new ArrayList<Long>();
                int result = 4;
                
                try {
                    // Reports 0 whenever the DAO call returns, whatever its map contains. The
                    // DAO's map replaces the local one, and "result" is written into it
                    // afterwards.
                    map = RecycleImageDaoImpl.getInstance(ContextUtil.getContext()).restoreSingleRecycle(sourceIds,restoreInfo);

                    result = 0;
                    
                }catch(STAuthorizationException e){
                    LogUtil.w(e);
                    result = 6;
                }catch(JSONException e){
                    LogUtil.w(e);
                }catch(IOException e){
                    LogUtil.w(e);
                }catch(Exception e){
                    LogUtil.w(e);
                    result = 1;
                }
                map.put("result", result);
                callBack.onCallBack(map);
            }
        }).start();
    }
    /**
     * 回收站中全部恢复原相册
     * @param sourceIds
     * @param callBack
     */
    public void restoreRecycleImageAll(final List<Long> sourceIds, final QueryCallBack callBack){
        LogUtil.d(TAG, "deleteRecycleImageAll");
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                Map<String,Object> map = new HashMap<String, Object>();
                int result = 1;
                try {
                    // The DAO's map must carry a Boolean under "result". A missing or non-Boolean
                    // value throws, and the generic catch keeps result at 1. The Boolean is then
                    // overwritten with the int code before the callback.
                    map =   RecycleImageDaoImpl.getInstance(ContextUtil.getContext()).restoreAllRecycle(sourceIds);
                    boolean finish =  ((Boolean) map.get("result"));
                    result = 0 ^ (finish?0:1);
                }catch(STAuthorizationException e){
                    LogUtil.w(e);
                    result = 6;
                }catch(JSONException e){
                    LogUtil.w(e);
                    result = 4;
                }catch(IOException e){
                    LogUtil.w(e);
                    result = 4;
                }catch(Exception e){
                    LogUtil.w(e);
                }
                map.put("result", result);
                callBack.onCallBack(map);
            }
        }).start();
    }
    
    /**
     * 获取相册封面
     * @param callBack
     */
    public void getCloudPhotoCovers(final QueryCallBack callBack){
        LogUtil.d(TAG, "getCloudPhotoCovers be invoked");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<String, Object>();
                // Starts at 0 because the success path never sets result. Only the two catches
                // change it.
                int result = 0;
                List<ImageGroup> data = new ArrayList<ImageGroup>();
                int picNum = 0;
                try {
                    HashMap<String, Object> result_map = imageManager.getCloudPhotoCover();
                    data = (List<ImageGroup>) result_map.get("data");
                    picNum = (Integer) result_map.get("count");
                } catch (STAuthorizationException e) {
                    LogUtil.w(e);
                    result = 6;
                } catch (Exception e) {
                    LogUtil.w(e);
                    // ResultCodeUtil.parseResultCode picks the code from the exception.
                    // STAuthorizationException is caught first so that it always gives 6.
                    result = ResultCodeUtil.parseResultCode(e);
                }
                map.put("result", result);
                map.put("data", data);
                map.put("count", picNum);
                callBack.onCallBack(map);
            }

        }).start();
    }

    /**
     * 查询回收站中第一页的数据
     * @param sourceIds
     * @param callBack
     */
    public void getFirstImageInfo(final int sourceIds, final QueryCallBack callBack){
        LogUtil.d(TAG, "getFirstImageInfo");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String,Object> map = new HashMap<String, Object>();
                int result = 4;
                try {
                    // The int parameter is passed straight to getFirstPageInfos, and the DAO's map
                    // replaces the local one before "result" is added.
                    map = RecycleImageDaoImpl.getInstance(ContextUtil.getContext()).getFirstPageInfos(sourceIds);
                    result = 0;
                }catch(STAuthorizationException e){
                    LogUtil.w(e);
                    result = 6;
                }catch(JSONException e){
                    LogUtil.w(e);
                }catch(IOException e){
                    LogUtil.w(e);
                }catch(Exception e){
                    LogUtil.w(e);
                    result = 1;
                }
                map.put("result", result);
                callBack.onCallBack(map);
            }
        }).start();
    }
    
    /**
     * Returns true only when both lists are non-null and the same size, and every source id
     * matches some id in the other list by long value, in any order. For each source id the inner
     * loop sets flag on a match. flag is then cleared before the next id, except after the last,
     * which is kept for the final check. For example, [3,7] against [7,3] gives true, while [3,7]
     * against [3,8] returns false at 7. Two empty lists skip the loop with flag false and give
     * false.
     */
    private boolean IdsEqual(List<Long> sourceIds,List<Long> ids){
        //判断发送的id和返回的id是否一致
        boolean flag = false;
        if(sourceIds != null && ids != null && sourceIds.size()==ids.size()){
            for(int i=0;i<sourceIds.size();i++){
                for(int j=0;j<ids.size();j++){
                    if(sourceIds.get(i).longValue() == ids.get(j).longValue()){
                        flag = true;
                    }
                }
                if(!flag) return false;
                if(i == sourceIds.size()-1){
                    flag = true;
                }else{
                    flag = false;
                }
            }
            if(flag){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Nothing is tracked to cancel, so a task that has started runs to the end and still invokes
     * its callback.
     */
    @Override
    public void cancel() {
        
    }

    /**
     * Always false, since cancel records nothing.
     */
    @Override
    public boolean isCanneled() {
        return false;
    }
}
