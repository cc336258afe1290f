/*
 * Prepares a photo restore from the cloud by building a list of PhotoTaskInfo entries and handing
 * it to TaskCenterManager.startSync as a RESTORE task. The constructor's type decides where the
 * images come from. RESTORE_SINGLE uses the ImageInfo list passed in. RESTORE_ALBUM_BATCH pages
 * each chooser's album through mediaManager. RESTORE_ALL_PHOTOS_BATCH resolves a cloud selection
 * from the photo list cache or by paging the cloud list. parseType does this selection;
 * onTaskExecute runs it and also needs setNetworkEnv to have been called first, while
 * getSyncResult runs it and returns the list without starting a sync.
 */
package com.lenovo.leos.cloud.lcp.task.PhotoTask;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.ResultCode;
import com.lenovo.leos.cloud.lcp.TaskCenterManager;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.PhotoListCacheHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudMediaManagerImpl;
import com.lenovo.leos.cloud.lcp.task.BaseTask;
import com.lenovo.leos.cloud.lcp.task.PreTask;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;

import java.util.ArrayList;
import java.util.List;

public class PhotoRestorePreTask extends BaseTask implements PreTask {

  /**
   * The three values below are matched against the constructor's type in parseType. Any other
   * value builds no tasks.
   */
  public static int RESTORE_SINGLE = 1;
  public static int RESTORE_ALBUM_BATCH = 2;
  public static int RESTORE_ALL_PHOTOS_BATCH = 3;

  private String albumId;
  private String albumName;
  private List<ImageChooser> chooserList;
  private CloudImageChoose cloudImageChoose;
  private List<PhotoTaskInfo> taskList = new ArrayList<PhotoTaskInfo>();
  private List<ImageInfo> imageInfos;
  private static final String TAG = "PhotoRestorePreTask";
  private MediaManager mediaManager;
  private String key;
  /**
   * -1 means no network environment has been given through setNetworkEnv. onTaskExecute refuses to
   * start the sync while it is still -1.
   */
  private int networkEnv = -1;
  private Context context;
  private int type;
  /**
   * Computed once at construction. For example, a storage root of /storage/x gives
   * /storage/x/Photo/ for every task entry.
   */
  private String rootPath;

  public PhotoRestorePreTask(Context context, String albumId, String albumName,
      List<ImageChooser> chooserList, CloudImageChoose cloudImageChoose, List<ImageInfo> infos,
      String key, int type) {
    this.context = context;
    this.albumName = albumName;
    this.albumId = albumId;
    this.chooserList = chooserList;
    this.key = key;
    mediaManager = CloudMediaManagerImpl.getInstance();
    this.imageInfos = infos;
    this.type = type;
    this.cloudImageChoose = cloudImageChoose;
    rootPath = ExternalStorage.getBiggestStorageRootPath() + "/Photo/";

  }

  @Override
  public void setNetworkEnv(int networkEnv) {
    this.networkEnv = networkEnv;
  }

  @Override
  public boolean alwaysWaiting() {
    return false;
  }

  @Override
  public void setAutoTask(boolean isAutoTask) {}

  @Override
  public void onWait() { // 等待执行
  }

  @Override
  public void onNotify() { // 恢复执行
  }

  @Override
  public void onInterceptExecTask() { // 取消时回调
  }

  /**
   * The UUID and the extra are both the key passed to the constructor.
   */
  @Override
  public String getUUID() {
    return key;
  }

  @Override
  public String getExtra() {
    return key;
  }

  @Override
  public boolean checkNet() {
    return false;
  }

  @Override
  public void resolveTrackType(TrackEvent event) {
  }

  @Override
  public void onMobileConnected() {
  }

  @Override
  public void onDisconnected() {
  }

  @Override
  public void trackEventStart(TrackEvent event) {
    LogUtil.d(TAG,
        " trackEventStart event : " + (event != null ? event.toString() : null));
  }

  @Override
  public void trackEventEnd(TrackEvent event) {
    LogUtil.d(TAG,
        " trackEventEnd event : " + (event != null ? event.toString() : null));
  }

  @Override
  public boolean needPersisted() {
    return false;
  }

  public List<PhotoTaskInfo> getSyncResult() throws Exception {
    parseType();
    return taskList;
  }

  /**
   * The three checks are independent, and at most one matches a given type. Single restore and
   * all-photos restore name each entry after the image's bucketDisplayName. Album batch uses
   * albumName for every entry. In the two batch modes, a non-null chooser replaces the
   * constructor's imageInfos with the fetched list; a null chooser falls back to that list.
   */
  private void parseType() throws Exception {
    if (type == RESTORE_SINGLE) {
      if (imageInfos != null) {
        for (ImageInfo imageInfo : imageInfos) {
          PhotoTaskInfo task = new PhotoTaskInfo(imageInfo, imageInfo.bucketDisplayName,
              4, rootPath);
          taskList.add(task);
        }
      }
    }
    if (type == RESTORE_ALBUM_BATCH) {
      if (chooserList != null) {
        imageInfos = getInfos(chooserList);
      }
      if (imageInfos != null) {
        for (ImageInfo imageInfo : imageInfos) {
          PhotoTaskInfo task = new PhotoTaskInfo(imageInfo, albumName,
              4, rootPath);
          taskList.add(task);
        }
      }
    }
    if (type == RESTORE_ALL_PHOTOS_BATCH) {
      if (cloudImageChoose != null) {
        imageInfos = getInfos(albumId, cloudImageChoose);
      }
      if (imageInfos != null) {
        for (ImageInfo imageInfo : imageInfos) {
          PhotoTaskInfo task = new PhotoTaskInfo(imageInfo, imageInfo.bucketDisplayName,
              4, rootPath);
          taskList.add(task);
        }
      }
    }
  }

  @Override
  public void onTaskExecute() throws Exception {
    // Image lists are gathered and pages fetched before the network check. This work runs even
    // when the task then ends with RESULT_NEED_SPECIFIED_NETWORK.
    parseType();
    if (taskList != null) {
      if (networkEnv == -1) {
        setResult(ResultCode.RESULT_NEED_SPECIFIED_NETWORK);
        return;
      }
      // The sync parameters carry a TrackEvent built from this task's event, the RESTORE task type
      // and the network environment set earlier.
      TaskParams taskParams =
          new TaskParams.Photo(context, new TrackEvent(getTrackEvent()));
      taskParams.setTaskType(TaskHolder.TaskType.RESTORE);
      taskParams.setNetworkEnv(networkEnv);

      TaskCenterManager.startSync(taskParams, 4, taskList);
    }
  }

  private List<ImageInfo> getAllCloudPhotos(String albumId, CloudImageChoose cloudImageChoose)
      throws Exception {
    List<ImageInfo> resultImages = new ArrayList<ImageInfo>();
    List<ImageInfo> infos = obtainAllPhotosList(albumId, cloudImageChoose);
    resultImages.addAll(infos);
    return resultImages;
  }

  /**
   * Pages through the cloud list 500 items at a time, with the page count taken as totalCount /
   * 500 + 1. For example, 1200 gives 3 pages at offsets 0, 500 and 1000, and 0 gives one page at
   * offset 0. The running state is checked before each page, and only images cloudImageChoose
   * accepts are kept.
   */
  private List<ImageInfo> obtainAllPhotosList(String albumId, CloudImageChoose cloudImageChoose)
      throws Exception {
    List<ImageInfo> resultImages = new ArrayList<ImageInfo>();
    int pageSize = 500;
    long totalCount = cloudImageChoose.getAllCount();
    long totalPageIndex = totalCount / pageSize + 1;
    for (int pageIndex = 0; pageIndex < totalPageIndex; pageIndex++) {
      checkRunningState();
      List<ImageInfo> images = mediaManager.getImageInfosV6(albumId, pageIndex * pageSize, pageSize);
      for (ImageInfo imageInfo : images) {
        if (cloudImageChoose.isChoseImage(imageInfo)) {
          resultImages.add(imageInfo);
        }
      }
    }
    return resultImages;
  }

  /**
   * Uses the same paging rule as obtainAllPhotosList, but over one album, with the count coming
   * from the chooser's album total. For example, 499 images give one page of offset 0.
   */
  private List<ImageInfo> obtainMediaList(ImageChooser imageChooser) throws Exception {
    List<ImageInfo> resultImages = new ArrayList<ImageInfo>();
    int pageSize = 500;
    int totalCount = imageChooser.getAlbumTotalImageCount();
    int pageCount = totalCount / pageSize + 1;
    for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
      checkRunningState();
      List<ImageInfo> currentPageData = mediaManager.getMediaListByAlbum(imageChooser.getAlbum(),
          pageIndex * pageSize, pageSize);

      for (ImageInfo imageInfo : currentPageData) {
        if (imageChooser.isChoseImage(imageInfo)) {
          resultImages.add(imageInfo);
        }
      }
    }
    return resultImages;
  }

  /**
   * Concatenates each chooser's selection in list order. An image picked by two choosers appears
   * twice.
   */
  private List<ImageInfo> getInfos(List<ImageChooser> chooserList) throws Exception {
    List<ImageInfo> resultImages = new ArrayList<ImageInfo>();
    for (ImageChooser imageChooser : chooserList) {
      List<ImageInfo> currentPageData = obtainMediaList(imageChooser);
      resultImages.addAll(currentPageData);
    }
    return resultImages;
  }

  private List<ImageInfo> getInfos(ImageChooser imageChooser) throws Exception {
    List<ImageInfo> resultImages = new ArrayList<ImageInfo>();
    List<ImageInfo> currentPageData = obtainMediaList(imageChooser);
    resultImages.addAll(currentPageData);
    return resultImages;
  }

  private List<ImageInfo> getInfos(String albumId, CloudImageChoose cloudImageChoose)
      throws Exception {
    List<ImageInfo> resultImages = new ArrayList<ImageInfo>();
    if (cloudImageChoose.getChoiceMode() == 0) {
      // Use cached infos only if every chosen id is cached; otherwise page through the cloud list
      List<Long> allChooseIds = cloudImageChoose.getChoiceImageIds();
      boolean isOK = true;
      for (Long id : allChooseIds) {
        ImageInfo info =
            PhotoListCacheHelper.getInstance(this.context).getImageInfo("" + id);
        if (info == null) {
          isOK = false;
          break;
        }
        resultImages.add(info);
      }
      // An empty id list leaves resultImages empty, so it also falls through to paging the whole
      // cloud list.
      if (resultImages.size() != 0 && isOK)
        return resultImages;
      else {
        resultImages = getAllCloudPhotos(albumId, cloudImageChoose);
      }
    } else {
      // Any other choice mode always pages the cloud list and filters each image through
      // cloudImageChoose.
      resultImages = getAllCloudPhotos(albumId, cloudImageChoose);
    }
    return resultImages;
  }
}
