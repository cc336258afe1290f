/*
 * Prepares a photo backup before any upload starts: it collects the images, makes sure each local
 * album name has a cloud album id, asks the server which images are already there, moved or
 * recycled, and hands the remaining work to the photo task center. onTaskExecute runs the steps in
 * a fixed order: refreshAlbumId, then getCloudExistImage, then waitCheckImageFinish for each
 * image. Each step reads maps filled by the step before. The albumNameIdMap, existMap,
 * moveListMap, recycleMap and allTaskInfo fields are that shared state, and they only grow during
 * a run. A failed server reply sets requestFailed and a result code, and onTaskExecute then stops
 * without starting a sync.
 */
package com.lenovo.leos.cloud.lcp.task.PhotoTask;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.ResultCode;
import com.lenovo.leos.cloud.lcp.TaskCenterManager;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.PersistentCenter;
import com.lenovo.leos.cloud.lcp.dao.TaskPersistentManager;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.ImagePrivateDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.TimelineVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimelineAlbum;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.HttpUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.lcp.task.BaseTask;
import com.lenovo.leos.cloud.lcp.task.PreTask;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoBackupPreTask extends BaseTask implements PreTask {
    private static final String TAG = "PhotoBackupPreTask";
    private static final String VIDEO_ALBUM_NAME="视频";
    /**
     * Local media source that obtainMediaList uses to load an album's images; every constructor
     * sets it to the shared LocalMediaManagerImpl instance.
     */
    private MediaManager mediaManager;

    private Context context;

    //备份任务参数信息
    private String albumId;
    /**
     * Compared against BACKUP_BATCH: only that value, together with a non-null chooserList, makes
     * onTaskExecute rebuild infos from the choosers.
     */
    private int type;
    private List<ImageChooser> chooserList;
    private List<ImageInfo> infos;
    /**
     * Returned by both getExtra and getUUID.
     */
    private String key;
    
    /**
     * BACKUP_SINGLE is also passed as the task kind for images the server reports in another
     * album, the move case in waitCheckImageFinish.
     */
    public static final int BACKUP_SINGLE = 1;
    public static final int BACKUP_BATCH = 2;
    
    /**
     * Values of the "value" field in each backupcheck reply item: 1 means the image is already in
     * the cloud and 2 means a recycled copy exists; any other value is stored as not existing.
     */
    private static final int BACKUP_CHECK_EXIST=1;
    private static final int BACKUP_CHECK_RECYCLED=2;

    private HttpRequestMachine httpMachine;


    /**
     * Maps a local album display name to its cloud album id; refreshAlbumId fills it, and it is
     * read when building the image-to-album map and when creating each task.
     */
    private Map<String,String> albumNameIdMap = new HashMap<String, String>();
    /**
     * Keyed by originalAdlerKey; true means the server holds the image in the same album, or
     * reported it existing without a cloud album id, and such images get no task.
     */
    public Map<String,Boolean> existMap=new HashMap<String,Boolean>();
    /**
     * Keyed by the image's target cloud album id; each list holds the keys of images the server
     * has in a different album.
     */
    public Map<String,List<String>> moveListMap=new HashMap<String,List<String>>();
    /**
     * Keyed by originalAdlerKey; the value is the cloud photoId of the recycled copy.
     */
    public Map<String,Long> recycleMap=new HashMap<String,Long>();

    /**
     * PhotoTaskInfo entries built by waitCheckImageFinish; onTaskExecute passes them, possibly
     * filtered, to TaskCenterManager.startSync.
     */
    private List<PhotoTaskInfo> allTaskInfo = new ArrayList<PhotoTaskInfo>();

    //相册创建或备份检查请求失败
    private boolean requestFailed = false;

    //是否为自动备份
    private boolean isAutoTask = false;
    //自动备份的要求网络环境
    private int networkEnv = -1;

    /**
     * Without a chooser list the task works on the given infos as they are, even when type is
     * BACKUP_BATCH.
     */
    public PhotoBackupPreTask(Context context, String albumId, List<ImageInfo> infos, String key,int type) {
        this.context = context;
        this.albumId = albumId;
        this.mediaManager = LocalMediaManagerImpl.getInstance();
        this.key = key;
        this.httpMachine = new HttpRequestMachine();
        this.type = type;
        this.infos = infos;
    }

    public PhotoBackupPreTask(Context context, String albumId, List<ImageChooser> chooserList, List<ImageInfo> infos, String key,int type) {
        this.context = context;
        this.albumId = albumId;
        this.mediaManager = LocalMediaManagerImpl.getInstance();
        this.chooserList = chooserList;
        this.key = key;
        this.httpMachine = new HttpRequestMachine();
        this.type = type;
        this.infos = infos;
    }

    /**
     * Same as the chooser constructor, but also sets isAutoTask. That flag switches refreshAlbumId
     * to per-album cloud creation and makes obtainMediaList skip images that need manual backup.
     */
    public PhotoBackupPreTask(Context context, String albumId, List<ImageChooser> chooserList, List<ImageInfo> infos, String key,int type, boolean isAuto) {
        this.context = context;
        this.albumId = albumId;
        this.mediaManager = LocalMediaManagerImpl.getInstance();
        this.chooserList = chooserList;
        this.key = key;
        this.httpMachine = new HttpRequestMachine();
        this.type = type;
        this.infos = infos;
        this.isAutoTask = isAuto;
    }

    @Override
    public void setAutoTask(boolean isAutoTask) {
        this.isAutoTask = isAutoTask;
    }

    /**
     * Must be called with a value other than -1 before the task runs; otherwise onTaskExecute ends
     * with RESULT_NEED_SPECIFIED_NETWORK after all the server checks have been made.
     */
    @Override
    public void setNetworkEnv(int networkEnv) {
        this.networkEnv = networkEnv;
    }

    @Override
    public void trackEventEnd(TrackEvent trackEvent) {
        LogUtil.d(TAG, " trackEventEnd event : " + (trackEvent != null ? trackEvent.toString() : null));
    }

    @Override
    public void trackEventStart(TrackEvent trackEvent) {
        LogUtil.d(TAG, " trackEventStart event : " + (trackEvent != null ? trackEvent.toString() : null));
    }

    @Override
    public boolean isCanceled() {
        return super.isCanceled();
    }

    @Override
    public void onMobileConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public String getExtra() {
        return key;
    }

    @Override
    public void onTaskExecute() throws Exception {
        // In batch mode the choosers replace any infos given to the constructor.
        if (type == BACKUP_BATCH && chooserList !=null) {
            infos = getInfos(chooserList);
        }

        // A null infos list ends the task with no result set here.
        if (infos != null) {
            refreshAlbumId(infos);
            // refreshAlbumId sets requestFailed, along with RESULT_ERROR_BIZ, when the album
            // request reports failure; going on would look up album ids that were never filled.
            if (requestFailed) {
                return;
            }
            // The map passed here ties each image key to its target cloud album id, so the check
            // reply can be compared with where the image would go.
            getCloudExistImage(buildImageAlbumIdMap(infos,albumNameIdMap),infos);
            if (requestFailed) {
                return;
            }
            // Classifies every image against the three result maps and appends the ones that still
            // need work to allTaskInfo.
            for (ImageInfo imageInfo : infos) {
                waitCheckImageFinish(imageInfo);
            }
            LogUtil.e("tracedebug","waitCheckImageFinish end:" + System.currentTimeMillis());

            TaskParams.Photo taskParams = new TaskParams.Photo(context, new TrackEvent(getTrackEvent()));
            taskParams.setTaskType(TaskHolder.TaskType.BACK);

            // -1 is the unset default of networkEnv. This check comes after the server calls, so
            // those calls happen even when the task then ends here.
            if (networkEnv == -1) {
                setResult(ResultCode.RESULT_NEED_SPECIFIED_NETWORK);
                return;
            }
            taskParams.setNetworkEnv(networkEnv);
            taskParams.setAuto(isAutoTask);


            if (allTaskInfo != null && allTaskInfo.size() > 0) {
                LogUtil.d(TAG, "allTaskInfo " + allTaskInfo.size());
                PersistentCenter beforePhotoCenter = TaskCenterManager.getCenterInstance(taskParams);
                // When isNeedResetTaskInfoList reports that the running center already stores
                // these infos, the list is filtered one entry at a time against the store, keeping
                // only infos it does not hold; otherwise the whole list is passed on.
                boolean needRest = isNeedResetTaskInfoList(beforePhotoCenter, taskParams, allTaskInfo);
                if (needRest) {
                    List<PhotoTaskInfo> newAllTaskInfo = new ArrayList<PhotoTaskInfo>();
                    for (PhotoTaskInfo info : allTaskInfo) {
                        boolean isExist = TaskPersistentManager.getInstance().isExist(MessageCenter.HolderType.PHOTO,
                                beforePhotoCenter.buildCenterUUID(), info.toString());
                        if (!isExist) {
                            newAllTaskInfo.add(info);
                        }
                    }
                    LogUtil.d(TAG, "allTaskInfo new " + newAllTaskInfo.size());
                    TaskCenterManager.startSync(taskParams, 3, newAllTaskInfo);
                } else {
                    TaskCenterManager.startSync(taskParams, 3, allTaskInfo);
                }
            }else {
                // Reached when every image was skipped, for example because all of them already
                // exist in the same cloud album.
                setResult(ResultCode.RESULT_ERROR_NO_PHOTO);
            }
        }
    }

    /**
     * Maps each image's originalAdlerKey to the cloud album id of its display name. An unmapped
     * name gives a null value, and when two images share a key, the last one's album wins.
     */
    private static final Map<String, String> buildImageAlbumIdMap(List<ImageInfo> infos, Map<String, String> albumNameIdMap) {
        Map<String, String> map = new HashMap<String, String>();
        for (ImageInfo info : infos) {
            map.put(info.originalAdlerKey, albumNameIdMap.get(info.bucketDisplayName));
        }
        return map;
    }

    @Override
    public boolean needPersisted() {
        return false;
    }

    /**
     * Returns true only when the center exists, is running as a TaskHolder, and the persistence
     * manager reports the toString forms of the list as stored under that center's UUID; a null or
     * idle center gives false.
     */
    private boolean isNeedResetTaskInfoList(PersistentCenter beforePhotoCenter, TaskParams taskParams, List<PhotoTaskInfo> list) {
        boolean flag = false;
        if (beforePhotoCenter != null && ((TaskHolder) beforePhotoCenter).isRunning()) {
            int size = list.size();
            String[] array = new String[size];
            for (int i = 0; i < size; i++) {
                array[i] = list.get(i).toString();
            }
            flag = TaskPersistentManager.getInstance().isExist(MessageCenter.HolderType.PHOTO, beforePhotoCenter.buildCenterUUID(), array);
        }

        return flag;
    }

    protected int parseResultFromException(Exception ex) {
        return super.parseResultFromException(ex);
    }

    @Override
    public boolean checkNet() {
        return false;
    }

    /**
     * For auto backups or an auto album, each display name not yet in albumNameIdMap is sent in a
     * single albumaddbatch request, and the returned albumid for each title is stored. For other
     * backups every new name maps to the albumId given to the constructor, so all images go to
     * that one album.
     */
    private void refreshAlbumId(List<ImageInfo> infos) throws Exception {

        if (isAutoTask || AlbumUtils.isAutoAlbum(albumId)) {
            Set<String> albumNameSet = new HashSet<String>();
            for (ImageInfo imageInfo : infos) {
                String bucketId = imageInfo.bucketDisplayName;
                if (!albumNameIdMap.containsKey(bucketId)) {
                    albumNameSet.add(bucketId);
                }
            }
            // Every name is already known, so no request is sent.
            if (albumNameSet.isEmpty()) {
                return;
            }

            JSONArray newItemArray = new JSONArray();
            for (String bucketId : albumNameSet) {
                JSONObject item = new JSONObject();
                item.put("title", bucketId);
                // The summary joins the device model and the album name, for example MODEL#Camera.
                item.put("summary",
                          android.os.Build.MODEL + "#"
                          + bucketId);
                newItemArray.put(item);
            }
            String data = newItemArray.toString();
            checkRunningState();
            BizURIRoller uriRoller = PhotoUtils.getURIRoller("v3/albumaddbatch");
            String result = httpMachine.postForText(uriRoller, data);
            JSONObject resultJson = new JSONObject(result);
            if (HttpUtils.isSuccess(resultJson)) {
                JSONArray jsondata = resultJson.getJSONArray("data");
                //服务端须为每个请求的相册返回一条记录
                if (jsondata.length() != albumNameSet.size()) {
                    // Unlike a failed reply, a count mismatch throws, so the exception leaves
                    // onTaskExecute instead of setting requestFailed.
                    BusinessException businessEx = new BusinessException("albumaddbatch"
                                                                         + ":"
                                                                         + resultJson.toString());
                    LogUtil.w(businessEx);
                    throw businessEx;
                }

                for (int i=0; i < jsondata.length(); i++) {
                    JSONObject jsondataIndex = jsondata.getJSONObject(i);
                    // Results are matched back by title rather than by position, so the reply
                    // order does not matter.
                    albumNameIdMap.put(jsondataIndex.getString("title"),
                                       jsondataIndex.getString("albumid"));
                }
            } else {
                requestFailed = true;
                setResult(ResultCode.RESULT_ERROR_BIZ);
                return;
            }
        } else {
            for (ImageInfo imageInfo : infos) {
                String bucketId = imageInfo.bucketDisplayName;
                if (!albumNameIdMap.containsKey(bucketId)) {
                    albumNameIdMap.put(bucketId,albumId);
                }
            }
        }
    }

	/**
	 * Builds the backupcheck request from the images, posts it, and merges the parsed results into
	 * existMap, moveListMap and recycleMap. The results go into local maps first and are merged
	 * only at the end, so a failed reply or a parse exception leaves the shared maps untouched.
	 * imageAlbumIdMap must hold each image key's target album, as produced by
	 * buildImageAlbumIdMap.
	 */
	public void getCloudExistImage(Map<String,String> imageAlbumIdMap,List<ImageInfo> imageInfo) throws Exception{
    	Map<String,Boolean> existResultMap=new HashMap<String,Boolean>();
    	Map<String,List<String>> moveListResultMap = new HashMap<String,List<String>>();
    	Map<String,Long> recycledResultMap=new HashMap<String,Long>();
    	JSONArray requestArray = buildCheckBackupRequest(imageInfo);
    	if(requestArray.length()>0){//没有可检查的图片时不发请求
    		BizURIRoller uriRoller = PhotoUtils.getURIRoller("v5/backupcheck");
    		checkRunningState();
			String result = httpMachine.postForText(uriRoller,requestArray.toString());
            JSONObject resultJson = new JSONObject(result);
            if(!HttpUtils.isSuccessBoolean(resultJson)){
            	requestFailed = true;
            	setResult(ResultCode.RESULT_ERROR_BIZ);
            	return ;
            }
            buildBackupedCheckJsonArray(imageAlbumIdMap,existResultMap, moveListResultMap, recycledResultMap,resultJson);
    	}
        // When no image has a key, nothing is added here, and waitCheckImageFinish then turns
        // every image into a normal kind-3 task.
        moveListMap.putAll(moveListResultMap);
        existMap.putAll(existResultMap);
        recycleMap.putAll(recycledResultMap);
	}
    
    /**
     * Decides one image's task from the check results, in priority order. Already in the same
     * album gives no task; listed for a move gives a BACKUP_SINGLE task; recycled gives a
     * BACKUP_CHECK_RECYCLED task carrying the cloud photo id; anything else gives a kind-3 task.
     * For example, a key reported with value 1 under cloud album A, while its local album maps to
     * B, is listed in moveListMap under B and yields a BACKUP_SINGLE task.
     */
    private void waitCheckImageFinish(ImageInfo info){
        // bucketId ends up as the cloud album id for the image's display name, or null when that
        // name was never mapped.
        String bucketId = "";
        if(TextUtils.isEmpty(bucketId)){
            bucketId = albumNameIdMap.get(info.bucketDisplayName);
        }



        boolean successExist  = (existMap.containsKey(info.originalAdlerKey) && existMap.get(info.originalAdlerKey)) ;

        //云端已存在则直接跳过，检查下个图片
        if(successExist ) return;

        PhotoTaskInfo taskInfo = null;
        List<String> moveList =  moveListMap.get(bucketId);
        if(moveListMap!=null && moveListMap.size()>0 && moveList!=null && moveList.contains(info.originalAdlerKey)){
            taskInfo = new PhotoTaskInfo(info, bucketId, BACKUP_SINGLE, isAutoTask);
            allTaskInfo.add(taskInfo);
        } else if(recycleMap!=null && recycleMap.size()>0 && recycleMap.containsKey(info.originalAdlerKey)){//recycled
            long recycledId = recycleMap.get(info.originalAdlerKey);
            taskInfo = new PhotoTaskInfo(info, bucketId, BACKUP_CHECK_RECYCLED, isAutoTask);
            taskInfo.setCloudId(recycledId);
            allTaskInfo.add(taskInfo);
        } else if(moveList != null){
            //正常
            if(!moveList.contains(info.originalAdlerKey)   //检查正常照片是否存在于本次move ok
                    && !recycleMap.containsKey(info.originalAdlerKey)) {
                taskInfo = new PhotoTaskInfo(info, bucketId, 3, isAutoTask);
                allTaskInfo.add(taskInfo);
            }
        }  else {//move list 没有值
            if(!recycleMap.containsKey(info.originalAdlerKey)) {
                taskInfo = new PhotoTaskInfo(info, bucketId, 3, isAutoTask);
                allTaskInfo.add(taskInfo);
            }
        }
    }

    /**
     * Each image is sent by its originalAdlerKey as both origin and compressed. Images with an
     * empty key are left out, so they never appear in the check results.
     */
    private JSONArray buildCheckBackupRequest(List<ImageInfo> imageInfo) throws Exception	{
    	JSONArray checkArray = new JSONArray();
    	for(ImageInfo image : imageInfo){
    		 JSONObject obj = new JSONObject();
             if (TextUtils.isEmpty(image.originalAdlerKey)) {
                 continue;
             }
    		 obj.put("origin", image.originalAdlerKey);
    		 obj.put("compressed", image.originalAdlerKey);
    		 checkArray.put(obj);
    	}
    	return checkArray;
    }
    /**
     * Sorts each reply item by its value. Value 2 goes to recycledMap with its photoId. Value 1
     * with a cloud albumId that differs from the image's target album goes to moveListMap under
     * the target album id. Every other item goes to exisitMap, as true for value 1 and false
     * otherwise. The moveListMap parameter shadows the field, so only the maps passed in are
     * written.
     */
    private void buildBackupedCheckJsonArray(Map<String,String> localMap,Map<String,Boolean> exisitMap,Map<String,List<String>> moveListMap,
    		Map<String,Long> recycledMap,JSONObject resultJson) throws Exception{
    	JSONArray jsonArray = resultJson.optJSONArray("data");
    	for(int i = 0 ; i < jsonArray.length() ;i++){
    		checkRunningState();
    		JSONObject obj = jsonArray.optJSONObject(i);
    		String origin = obj.optString("origin");
    		int value = obj.optInt("value");
    		String albumId = obj.optString("albumId");
    		String localAlbumId = localMap.get(origin);
    		if(value == BACKUP_CHECK_RECYCLED){
    			// getLong throws when photoId is absent, unlike the opt calls above, and that
    			// exception ends the whole check.
    			long photoId = obj.getLong("photoId");
    			recycledMap.put(origin,photoId);
    		}else if(value == BACKUP_CHECK_EXIST && !TextUtils.isEmpty(albumId) && !isSameAlbum(albumId,localAlbumId)){
    			List<String> moveList = moveListMap.get(localAlbumId);
    			if(moveList == null){
    				moveList = new ArrayList<String>();
    				moveListMap.put(localAlbumId, moveList);
    			}
    			moveList.add(origin);
    		}else{
    			exisitMap.put(origin,(value == BACKUP_CHECK_EXIST?true:false));
    		}
    		
    	}
    }

    /**
     * The two ids match only when the local id is non-empty and equal to the cloud id. An empty or
     * null local id never matches, so such an image with a cloud album id is treated as a move.
     */
    private boolean isSameAlbum(String loudAlbumId,String localAlbumId){
		   if(TextUtils.isEmpty(localAlbumId) || !localAlbumId.equals(loudAlbumId)){
			   return false;
		   }
		   return true;
}

    @Override
    public boolean alwaysWaiting() {
        return false;
    }

    @Override
    public void onNotify() {

    }

    @Override
    public void onWait() {

    }

    @Override
    public void onInterceptExecTask() {

    }

    @Override
    public void resolveTrackType(TrackEvent trackEvent) {

    }

    @Override
    public String getUUID() {
        return key;
    }

    /**
     * The hidden-image map is read once and shared by all choosers. The result keeps chooser order
     * and can hold the same image twice if two choosers select it.
     */
    private List<ImageInfo> getInfos(List<ImageChooser> chooserList) throws Exception {
        LogUtil.e("tracedebug","getInfos start :" + System.currentTimeMillis());
        List<ImageInfo> allInfos = new ArrayList<ImageInfo>();
        Map<String, PrivateDBImageVO> hiddenMap = new ImagePrivateDBDao().getAllVOMap();
        for(ImageChooser chooser : chooserList){
            List<ImageInfo> imageInfos = obtainMediaList(chooser, hiddenMap);
            allInfos.addAll(imageInfos);
        }
        LogUtil.e("tracedebug","getInfos end :" + System.currentTimeMillis());
        return allInfos;
    }

    /**
     * Per-album image lists cached for this task, so several choosers over the same base album
     * read local media only once.
     */
    private Map<String,List<ImageInfo>> albumsImagesMap = new HashMap<String, List<ImageInfo>>();
    /**
     * A timeline album loads its base album's media, keeps only images whose dateModified falls in
     * the timeline range (both ends included), and sets their bucketId to the timeline album id.
     * Other albums load their own media with no date filter. In both cases the chooser decides
     * which images are taken.
     */
    private List<ImageInfo> obtainMediaList(ImageChooser chooser, Map<String, PrivateDBImageVO> hiddenMap) throws Exception {
        List<ImageInfo> infos = new ArrayList<ImageInfo>();
        Album album = chooser.getAlbum();
        String timelineRealAlbumId = null;
        String albumUid = null;
        TimelineVO panelTimeLineVo = null;
        if (album instanceof TimelineAlbum) {
            TimelineAlbum timelineAlbum = (TimelineAlbum) album;
            albumUid = timelineAlbum.baseAlbumId;
            timelineRealAlbumId = timelineAlbum.albumId;
            panelTimeLineVo = new TimelineVO(timelineAlbum.albumId);
        } else {
            albumUid = album.albumId;
        }

        List<ImageInfo> list = albumsImagesMap.get(albumUid);
        if(list == null){
            list = mediaManager.getMediaListByAlbumKey(albumUid, 0, 0, false, hiddenMap);
            albumsImagesMap.put(albumUid,list);
        }
        for (ImageInfo imageInfo : list) {
            // Auto backups skip images that need manual backup before any chooser check.
            if(isAutoTask && imageInfo.needManualBackup()){
                LogUtil.d(TAG, "imageInfo " + imageInfo + " cannot be backup auto");
                continue;
            }
            //在此判断图片是否在指定日期内
            if (null != panelTimeLineVo) {
                if (imageInfo.dateModified >= panelTimeLineVo.startTime
                        && imageInfo.dateModified <= panelTimeLineVo.endTime) {
                    if (chooser.isChoseImage(imageInfo)) {
                        // This changes the cached ImageInfo itself, so other choosers over the
                        // same base album see the new bucketId.
                        imageInfo.bucketId = timelineRealAlbumId;
                        infos.add(imageInfo);
                    }
                }
            } else {
                if (chooser.isChoseImage(imageInfo)) {
                    infos.add(imageInfo);
                }
            }
        }
        return infos;
    }
}
