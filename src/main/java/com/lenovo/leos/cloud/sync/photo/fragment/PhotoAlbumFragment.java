/*
 * Lists local photo albums for backup and opens an album's photo screen on tap. createBodyView
 * inflates the layout and creates the local image tasks. initView, run from the base class's
 * onActivityCreated, gets the PhotoViewModel, observes its local albums and builds the adapter. It
 * then replays image-task events that arrived before the adapter existed. onStart asks the view
 * model for albums if storage permission is granted, and onDataResult turns the answer into either
 * the album list or an empty view. Without permission, onResume and onPermissionResult show a
 * no-authority view whose click asks for permission again.
 */
package com.lenovo.leos.cloud.sync.photo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.activity.LocalPhotosActivityV6;
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.photo.view.AlbumListView;
import com.lenovo.leos.cloud.sync.photo.view.BaseGridViewAdapter;
import com.lenovo.leos.cloud.sync.photo.view.LocalAlbumGridViewAdapter;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class PhotoAlbumFragment extends BaseFragment {

  private View mRootView;
  private AlbumListView mAlbumListView;
  private LocalAlbumGridViewAdapter mAdapter;

  private ImageLoadTask mImageLoadTask;
  private ImageQueryTask mImageQueryTask;
  /**
   * Holds the time of the last album click, used by isDoubleClick; it starts at 0 so the first
   * click is never treated as a double click.
   */
  private Long lastClickTime = 0L;
  /**
   * Set by display(); before the first display() an empty or failed result does not switch to the
   * empty-state view.
   */
  private boolean inited = false;

  private PhotoViewModel viewModel;

  private boolean isDiskUpload = false;

  //适配器创建前收到的图片任务事件队列
  private List<ImageInfo> workingImageInfoList = new ArrayList<ImageInfo>();
  /**
   * These buffers fill only while mAdapter is null; setImageWorkInfoToAdapter drains them.
   */
  private List<ImageInfo> cancelImageInfoList = new ArrayList<ImageInfo>();
  private List<ImageInfo> finishImageInfoList = new ArrayList<ImageInfo>();

  @Override
  protected View createBodyView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    mRootView = inflater.inflate(R.layout.v4_photo_album_fragment, container, false);
    mImageLoadTask = TaskFactory.getLocalImageLoadTask(context);
    mImageQueryTask = TaskFactory.getLocalImageQueryTask(context);

    return mRootView;
  }

  public void setDiskUpload(boolean diskUpload) {
    isDiskUpload = diskUpload;
  }

  @Override
  protected void initView() {
    viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), requireActivity(),
        JvmClassMappingKt.getKotlinClass(PhotoViewModel.class), null, null);
    // Every album result, including one that arrives before display() has run, goes to
    // onDataResult.
    viewModel.getLocalAlbums().observe(this, result -> {
      onDataResult(result);
    });

    mAlbumListView = (AlbumListView) mRootView.findViewById(R.id.album_listLayout);
    List<Album> albumList = new ArrayList<Album>();
    mAdapter = new LocalAlbumGridViewAdapter(applicationContext, albumList, mImageLoadTask);
    mAdapter.setOnGridItemClickListener(onGridItemClickListener);
    mAlbumListView.setAdapter(mAdapter);
    mAlbumListView.setQueryTask(mImageQueryTask);

    // Must run after mAdapter is set, so that events buffered earlier reach the new adapter.
    setImageWorkInfoToAdapter();
  }

  @Override
  public void onStart() {
    super.onStart();
    // The query runs only with storage permission; otherwise onResume shows the no-authority view
    // in its place.
    if (ExternalStorageHelper.hasStoragePermissions(getActivity())) {
      display();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (!ExternalStorageHelper.hasStoragePermissions(getActivity())) {
      mAlbumListView.dispalyForNoAuthotiry(v -> {
        showPermissionView();
      });
    }
  }

  public void display() {
    display(true);
  }

  //每次进来都会刷新；
  private boolean loading = false;

  private void display(boolean useLoading) {
    // Ignores calls while a query is still pending; onDataResult clears the flag, so a result that
    // never arrives blocks later loads.
    if (loading) {
      return;
    }
    loading = true;
    if (useLoading) {
      mAlbumListView.displayLoadingView();
    }
    inited = true;
    viewModel.querySimpleAlbums();
  }

  //本地专辑查询结果
  private void onDataResult(Result<List<Album>> result) {
    loading = false;
    if(result instanceof Result.Success) {
      List<Album> albumList = ((Result.Success<List<Album>>)result).getData();
      if(albumList != null && albumList.size() > 0) {
        // Only a non-empty list replaces the adapter's data; an empty or failed result keeps the
        // old albums and just shows the empty view.
        mAdapter.setAlbumList(albumList, true);
        traceAlbumList(albumList);
        mAlbumListView.displayForDisappear();
      } else if (inited) {
        mAlbumListView.displayForNullPhotos(R.string.photo_local_no_album, R.drawable.photo_local_album_empty);
      }
    } else if (inited) {
      mAlbumListView.displayForNullPhotos(R.string.photo_local_no_album, R.drawable.photo_local_album_empty);
    }
  }

  private void traceAlbumList(List<Album> albumList) {
    StringBuilder albumInfos = new StringBuilder();
    for (int i = 0; i < albumList.size(); i++) {
      if (i > 0) {
        albumInfos.append(";");
      }
      Album album = albumList.get(i);
      // Each entry is name:notBackedUp/total, joined with ';'. With 10 images and 3 backed up it
      // gives "Camera:7/10". A backed-up count of 12 would give -2, which is clamped so the entry
      // reads "Camera:0/10".
      int total = album.getTotalImageCount();
      int afterBackup = total - album.getBackupImagesCount();
      if (afterBackup < 0) {
        afterBackup = 0;
      }
      albumInfos.append(album.albumName).append(":").append(afterBackup).append("/").append(total);
    }
    V5TraceEx.INSTANCE.traceAlbumBackup(albumInfos.toString());
  }

  private BaseGridViewAdapter.OnGridItemClickListener onGridItemClickListener = new BaseGridViewAdapter.OnGridItemClickListener() {
    @Override
    public void onClickListener(Album album) {
      if(album.getImagesCount()==0){
        ToastUtil.showMessage(context, R.string.photo_album_nodata);
        return;
      }

      // The click is traced before the double-click check, so even ignored fast clicks are
      // recorded.
      V5TraceEx.INSTANCE
          .clickEvent("__PHOTO__", "PhotoAlbum_L", "Click_Photo", "0", album.albumName, String.valueOf(0));
      if(!isDoubleClick()){
        Intent intent = new Intent(context, LocalPhotosActivityV6.class);
        CloudAlbumHolder.setCurrentAlbum(album);
        context.startActivityForResult(intent, REQ_CODE_BACKUP);
      }
    }
  };

  /**
   * 判断点击频率，忽略快速双击
   */
  private boolean isDoubleClick() {
    boolean rc = false;
    long currtime = System.currentTimeMillis();
    // lastClickTime is updated on every call, so clicks at 0, 400 and 800 ms make the second and
    // third both count as double clicks.
    if (currtime - lastClickTime <= 500) {
      rc = true;
    }
    lastClickTime = currtime;
    return rc;
  }

  @Override
  public void showCheckAllButton() {
    context.showTopRightImageBtn(false);
  }

  @Override
  public void toggleChecked() {

  }

  public void onImageTaskAdd(ImageInfo ii) {
    // Each of these three methods buffers the event if the adapter is not built yet, and otherwise
    // forwards it at once.
    if (mAdapter == null) {
      workingImageInfoList.add(ii);
    } else {
      mAdapter.onImageTaskAdd(ii);
    }
  }

  public void onImageTaskCancel(ImageInfo ii) {
    if (mAdapter == null) {
      cancelImageInfoList.add(ii);
    } else {
      mAdapter.onImageTaskCancel(ii);
    }
  }

  public void onImageTaskFinish(ImageInfo ii) {
    if (mAdapter == null) {
      finishImageInfoList.add(ii);
    } else {
      mAdapter.onImageTaskFinish(ii);
    }
  }

  private void setImageWorkInfoToAdapter() {
    // Replays the events grouped by kind (all adds, then cancels, then finishes), not in the order
    // they arrived. The lists are cleared afterwards so no event is sent twice.
    for (ImageInfo ii : workingImageInfoList) {
      mAdapter.onImageTaskAdd(ii);
    }
    for (ImageInfo ii : cancelImageInfoList) {
      mAdapter.onImageTaskCancel(ii);
    }
    for (ImageInfo ii : finishImageInfoList) {
      mAdapter.onImageTaskFinish(ii);
    }

    workingImageInfoList.clear();
    cancelImageInfoList.clear();
    finishImageInfoList.clear();
  }

  @Override
  public void onPermissionResult(String[] permissions, Boolean[] grantResults) {
    super.onPermissionResult(permissions, grantResults);
    // One denied permission is enough to show the no-authority view and stop. If every entry is
    // granted, or the array is empty, the albums are loaded.
    for (Boolean result : grantResults) {
      if (!result) {
        mAlbumListView.dispalyForNoAuthotiry(v -> {
          showPermissionView();
        });
        return;
      }
    }
    display();
  }

  private void showPermissionView() {
    requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"}, false);
  }
}
