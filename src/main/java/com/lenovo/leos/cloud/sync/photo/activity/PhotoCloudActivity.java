/*
 * Shows one cloud album's photos or videos as an expandable list of image groups and lets the user
 * select items to download, share or delete. display asks PhotoViewModel for the media groups and
 * the running restore tasks. The answers come back through LiveData observers set in onCreateBody
 * and end in loadAdapter, which builds CloudPhotoAdapter and restores scroll position and
 * selection mode. A download runs startRestoreTask, onActionResult, optional dialogs and
 * doRestorePhotos, and its progress returns through onTaskEvent. A delete runs a confirm dialog,
 * doDelete, batchDeletePhotos and onDeleted. All of these paths share the album, the adapter and
 * selectionState.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.ResultCode;
import com.lenovo.leos.cloud.lcp.TaskCenterManager;
import com.lenovo.leos.cloud.lcp.common.ProcessListener;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageGroup;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoRestorePreTask;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.UIv5.util.ItemProgressBarDialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.util.StandardDialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.view.ScrollView;
import com.lenovo.leos.cloud.sync.UIv5.view.ScrollViewPhoto;
import com.lenovo.leos.cloud.sync.UIv5.view.ScrollbarIndicator;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.constants.AppConstants;
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.TaskCenterManagerDecorator;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack;
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment;
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;
import com.lenovo.leos.cloud.sync.photo.util.PhotoListDataHelper;
import com.lenovo.leos.cloud.sync.photo.view.CloudPhotoAdapter;
import com.lenovo.leos.cloud.sync.photo.view.PhotoBackupCompnent;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

/**
 * Acts as its own listener for clicks, list loading, task-center progress, list scrolling and pay
 * completion. Of the progress callbacks, onStart, onProcess, onSubProcess and onSuccess have empty
 * bodies; the work happens in onTaskEvent.
 */
public class PhotoCloudActivity
    extends BaseActivity
    implements View.OnClickListener,
    PagedPhotoHelper.LoadingListener,
    ProcessListener,
    ScrollView.ListScrollListener, PayFinishCallBack {

    public static final String TAG = "PhotoCloudActivity";

    /**
     * Album id that initView checks to hide the delete button and the middle line. isVideoAlbum,
     * videoIn and videoOut compare against the literal "-2" instead of this field, so changing the
     * field alone affects only initView.
     */
    public static String VIDEO_ALBUM = "-2";

    /**
     * Set once in onCreateBody from CloudAlbumHolder. generalAlbum overwrites its counts and image
     * list, and updateImageCount lowers its counts after a delete.
     */
    private Album album; // 当前相册信息

    /**
     * Both this task and imageLoadTask are built in onCreateBody and are only passed to
     * CloudPhotoAdapter; nothing else in the activity calls them.
     */
    private MediaQueryTask mediaQueryTask; // 媒体查询任务

    private ImageLoadTask imageLoadTask; // 图片加载任务

    /**
     * Null until the first successful non-empty media-group result reaches loadAdapter, which
     * creates it once and reuses it on every later reload. Many callbacks therefore check it for
     * null first.
     */
    private CloudPhotoAdapter imagesAdapter;

    /**
     * Holds the list view and the loading, empty, error and authorization views; the display and
     * onFailed paths switch between them.
     */
    private PhotoBackupCompnent photoComponent;
    /**
     * Made visible only while selectionState is true, through updatePhotosStatus.
     */
    private RelativeLayout bottomLayout;  // 底部下载删除布局
    /**
     * Delete button area, which initView hides for the video album.
     */
    private RelativeLayout bottomRightWrap;
    private ImageView mDownloadButton; // 底部下载图片按钮
    private View mMiddleLine; // 底部布局中间线条
    // 标示是否处于编辑模式（片选模式）
    private boolean selectionState = false;
    // 是否处于加载数据中
    private volatile boolean loading;


    /**
     * Custom scroll view that drives the list with an indicator only when the album has 30 or more
     * images; see loadAdapter.
     */
    private ScrollViewPhoto scrollView;

    /**
     * Instance state kept from onCreateBody until the first loadAdapter has read the saved
     * selection mode. It is then set to null, so the saved mode is applied only once.
     */
    private Bundle saveStated;

    private int firstPosition = 0;  // item滑动的位置
    /**
     * Pixel top of the first visible list child, recorded in scrollStateChange and used with
     * firstPosition in setSelectionFromTop.
     */
    private int top = 0;
    /**
     * Sum of getCount over the groups of the latest load. loadAdapter resets it, and generalAlbum
     * copies it into the album's counts.
     */
    private int allCount = 0;
    /**
     * Filled by onGetRestoreTasks only while no adapter exists. This way, tasks that arrive before
     * the first list load reach the new adapter through loadAdapter.
     */
    private PhotoTaskInfo[] infos; // 当前相册正在进行的任务

    // 已发起的恢复任务ID
    private HashSet<String> uuidSet = new HashSet<>();

    /**
     * Obtained from Koin with this activity as owner. List loading, task queries, deletion and the
     * pre-restore checks all go through it.
     */
    private PhotoViewModel viewModel;
    /**
     * Photo restore parameters registered with TaskCenterManager in onResume and unregistered in
     * onStop. doRestorePhotos and onTaskEvent build separate Default parameters for their own
     * registration.
     */
    private TaskParams.Photo taskParams;
    /**
     * Groups from the last successful load, or null. getPossibleSize looks up the sizes of
     * selected images here.
     */
    private List<ImageGroup> groupList;
    /**
     * Time of the last onResume in milliseconds; videoOut reports the time elapsed since then.
     */
    long startT = 0L;


    /**
     * The observers are registered before any query starts, so the results of the first display
     * call have a receiver. The album is read before initView and display because both use it.
     * display(true) runs only on a fresh start; when saveStated is non-null, no query is started
     * here, and the list fills only if the media-group observer receives a value.
     */
    @Override
    protected void onCreateBody(Bundle saveStated) {
        setContentView(R.layout.v4_photo_restore_main);
        this.saveStated = saveStated;
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(PhotoViewModel.class), null, null);
        viewModel.getRestoreRunningTasks().observe(this,
                result -> onGetRestoreTasks(result));

        viewModel.getMediaGroup().observe(this,
                result -> onGetCloudMediaGroup(result));

        // Action results are keyed by this class's simple name. startRestoreTask and
        // onActionResult use the same key, so all three places must stay in step.
        viewModel.getAction(this.getClass().getSimpleName()).observe(this,
                result -> onActionResult(result));

        viewModel.getDeleteResult().observe(this,
                result -> onDeleted(result));

        // Used only for the listener registration in onResume and the unregistration in onStop.
        taskParams = new TaskParams.Photo(this);
        taskParams.setTaskType(TaskHolder.TaskType.RESTORE);

        imageLoadTask = TaskFactory.getCloudImageLoadTask(getBaseContext());
        mediaQueryTask = TaskFactory.getCloudMediaQueryTask(getBaseContext());

        initTopBar();

        photoComponent = this.findViewById(R.id.photo_backup_compnent);
        photoComponent.disableListExpandable();

        bottomLayout = this.findViewById(R.id.bottom_btn_layout);
        bottomRightWrap = this.findViewById(R.id.bottom_right_btn_wrap);
        RelativeLayout bottomLeftWrap = this.findViewById(R.id.bottom_left_btn_wrap);
        mMiddleLine = this.findViewById(R.id.middle_line);
        mDownloadButton = this.findViewById(R.id.bottom_left_btn_img);
        findViewById(R.id.bottom_share_btn_wrap).setOnClickListener(this);
        bottomRightWrap.setOnClickListener(this);
        bottomLeftWrap.setOnClickListener(this);

        // The download, share and delete bar stays hidden until selection mode is entered.
        bottomLayout.setVisibility(View.GONE);

        ViewGroup networkWarnView = photoComponent.getNetworkErrorLayout();
        TextView showNetSettingDialogButton = networkWarnView.findViewById(R.id.network_set);
        showNetSettingDialogButton.setOnClickListener(v ->
                NetworksUtil.opentNetworkSettingActivity(this));

        TextView showLoadRetryButton = networkWarnView.findViewById(R.id.network_refresh);
        // Retry shows the loading view again. It has no effect while a load is still outstanding,
        // because of the loading guard in display.
        showLoadRetryButton.setOnClickListener(view -> display(true));

        scrollView = findViewById(R.id.photo_scroll_view);
        scrollView.setListener(this);

        this.album = getAlbum();
        initView();
        if (saveStated == null) display(true);

    }

    /**
     * For the video album, only the download button stays in the bottom bar: the delete area and
     * divider are hidden and the download icon is swapped. A null album or album id leaves the bar
     * as the layout defines it.
     */
    protected void initView() {
        if (album != null && album.albumId != null) {
            if (album.albumId.equals(VIDEO_ALBUM)) {
                bottomRightWrap.setVisibility(View.GONE);
                mMiddleLine.setVisibility(View.GONE);
                mDownloadButton.setImageResource(R.drawable.icon_download);
            }
        }

    }

    /**
     * Saves only the selection mode. The selected items travel separately through
     * onRetainCustomNonConfigurationInstance, and loadAdapter reads this flag back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("IS_SELECTED_MODE", selectionState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregistration in onStop, so this registration is active only while the
        // screen is between those two callbacks.
        TaskCenterManager.registerListener(taskParams, this);
        videoIn();

    }

    @Override
    protected void onStop() {
        super.onStop();
        TaskCenterManager.unRegisterListener(taskParams, this);
        videoOut();
    }

    /**
     * refresh sets CHECK_RELOAD_CLOUD_PHOTO after a delete. On returning to this screen, the list
     * reloads without the full loading view, and the flag is cleared so the reload happens only
     * once.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (SettingTools.readBoolean("CHECK_RELOAD_CLOUD_PHOTO", false)) {
            display(false);
            SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", false);
        }
    }

    /**
     * Syncs the title, back icon and top-right check with the adapter. In selection mode with 3 of
     * 3 items chosen, the title shows 3 and the check is set; with 0 chosen, the title shows the
     * select-photo prompt and the check is cleared. Outside selection mode it restores the album
     * name, so album must be non-null here.
     */
    private void setCheckCount() {
        if (selectionState) {
            getTopLeftButton().setImageDrawable(getResources().
                    getDrawable(R.drawable.pt_left_arrow_selector_cancle));
            if (imagesAdapter.getSelectedCount() > 0) {
                setTitle(getString(R.string.v53_photo_choose, imagesAdapter.getSelectedCount()));
                if (imagesAdapter.isCheckAll()) {
                    setChecked(true);
                } else {
                    setChecked(false);
                }
            } else {
                setV52StartTitle(getString(R.string.v6_select_photo));
                setChecked(false);
            }
        } else {
            setChecked(false);
            setTitle(album.albumName);
            getTopLeftButton().setImageDrawable(getResources().getDrawable(R.drawable.pt_left_arrow_selector));
        }
    }

    /**
     * Leaves selection mode and reports whether it was active, so a caller can treat the event as
     * consumed.
     */
    private boolean reset() {
        if (selectionState) {
            updatePhotosStatus(false);
            setCheckCount();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // In selection mode, a back press only exits selection mode. Only a press outside it marks
        // the cloud-photo preload dirty and closes the screen.
        if (reset()) {
            return;
        }
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
        super.onBackPressed();
    }

    /**
     * 重新加载相册照片及进行中的任务
     *
     * @param retry true-显示加载视图
     */
    protected void display(boolean retry) {
        // loading is set here and cleared only in onGetCloudMediaGroup. Calls made while a query
        // is outstanding are therefore dropped rather than queued.
        if (loading) {
            return;
        }
        loading = true;
        // A reload starts outside selection mode with the bottom bar hidden, unless loadAdapter
        // later restores the mode from saved state.
        updatePhotosStatus(false);
        showBottomLayout(false);
        setTitle(album.albumName);
        if (retry) {
            photoComponent.displayLoadingView();
        }
        loadImage();
        // Both queries are sent together. onGetRestoreTasks copes with either result arriving
        // first by holding tasks in infos when no adapter exists yet.
        getRunningTasks();
    }

    /**
     * Clears the loading guard first, on any result, so a retry is possible afterwards. A Success
     * caches the list under the album id, which onFailed later consults, and then fills the list
     * or shows the empty view. An Error shows the authorization view for code 6, the exception
     * view for code 4, and for any other code the exception view plus the no-data tip.
     */
    private void onGetCloudMediaGroup(Result<List<ImageGroup>> result) {
        loading = false;
        if (result instanceof Result.Success) {
            List<ImageGroup> groupList = ((Result.Success<List<ImageGroup>>) result).getData();
            this.groupList = groupList;
            PhotoListDataHelper.getInstance().putList(PhotoListDataHelper.LOAD_ALBUM_TYPE, album.albumId, groupList);
            if (groupList != null && groupList.size() > 0) {
                loadAdapter(groupList);
            } else {
                photoComponent.displayForNullPhotos();
            }
            // For the video album, the traced count is the sum over all groups. For example,
            // groups of 4 and 7 give "11", and a null list gives "0".
            if (isVideoAlbum(album)) { // 埋点对接
                V5TraceEx.INSTANCE.contentShowEvent("PhotoAlbum_N", "Album", "video",
                    String.valueOf(getVideoCount(groupList)));
            }
        } else if (result instanceof Result.Error) {
            int resultCode = ((Result.Error) result).getResultCode();
            if (resultCode == 6) {
                photoComponent.displayForAuthorization();
            } else if (resultCode == 4) {
                photoComponent.displayForException(true);
            } else {
                photoComponent.displayForException(true);
                TextView childCount = findViewById(R.id.photo_backup_tip);
                childCount.setText(R.string.photo_album_nodata);
            }
        }
    }

    /**
     * 查询当前相册的云端照片分组
     */
    private void loadImage() {
        // The answer arrives in onGetCloudMediaGroup through the media-group observer set in
        // onCreateBody.
        viewModel.queryCloudMediaGroup(album.albumId);
    }

    /**
     * 计算视频数量
     */
    private int getVideoCount(List<ImageGroup> groups) {
        // Sums getCount over every group, so it counts all items in the list; it is called only
        // for the video album. A null or empty list gives 0.
        int count = 0;
        if (groups != null && groups.size() > 0) {
            for (int i = 0; i < groups.size(); i++) {
                ImageGroup imageGroup = groups.get(i);
                count += imageGroup.getCount();
            }
            return count;
        }
        return count;
    }


    /**
     * Carries the adapter's current selection across a configuration change;
     * getNonConfigurationInstance reads it back for loadAdapter. Returns null before the first
     * list load.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (imagesAdapter != null) {
            return imagesAdapter.getChoosers();
        } else {
            return null;
        }
    }

    /**
     * Any other retained object, including null, yields null.
     */
    private CloudImageChoose getNonConfigurationInstance() {
        Object nonConfigurationInstance = this.getLastCustomNonConfigurationInstance();
        if (nonConfigurationInstance instanceof CloudImageChoose) {
            return (CloudImageChoose) nonConfigurationInstance;
        } else {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the request code logged as BUY_VIP_REQUEST_CODE, and only redraws the list
        // on RESULT_OK. Every code still reaches the superclass afterwards.
        if (requestCode == 613) {
            LogUtil.d(TAG, "BUY_VIP_REQUEST_CODE result " + resultCode);
            if (resultCode == RESULT_OK) {
                if (imagesAdapter != null) {
                    imagesAdapter.notifyDataSetChanged();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the adapter on the first call and only refreshes it on later calls. The retained
     * selection and the held running tasks are applied before clearStatus and setGroupData. The
     * list adapter is set before the groups are expanded. The else branch shows the empty view
     * when the list is null or empty.
     */
    private void loadAdapter(List<ImageGroup> groupList) {
        if (imagesAdapter == null) {
            imagesAdapter = new CloudPhotoAdapter(
                this,
                imageLoadTask,
                mediaQueryTask,
                album.albumId,
                photoComponent.getListView());
        }

        // Receives null when no configuration change happened.
        imagesAdapter.updateImageChoose(getNonConfigurationInstance());
        imagesAdapter.updateState(infos);
        // Reset before the sum below, so repeated loads do not accumulate. For groups of 12, 8 and
        // 5 items, allCount ends at 25.
        allCount = 0;

        //设置一行图片数
        imagesAdapter.setDefaultRowImage(getResources().getInteger(R.integer.photo_main_columns));
        imagesAdapter.setOnCheckNumberChangeListener(() -> {
            setCheckCount();
        });

        // 清理状态
        imagesAdapter.clearStatus();

        // The single-photo screen gets the album id, the tapped position and the cloud flag as
        // extras, and it gets the image list through CloudAlbumHolder.
        imagesAdapter.setImageClicklistener((groups, imageInfo, position) -> {
            Intent intent = new Intent(PhotoCloudActivity.this, AllCloudPhotoSingleActivity.class);
            intent.putExtra("album_id", album.albumId);
            intent.putExtra("touch_photo_position", position);
            intent.putExtra("is_cloud", true);
            intent.putExtra("type_photo", 4);

            CloudAlbumHolder.setCurrentAlbum(generalAlbum(album, groups)); // 获取当前相册，大图显示需要
            if (isVideoAlbum(album)) { // 埋点对接
                V5TraceEx.INSTANCE.clickEventPhoto("PhotoAlbum_N",
                    "Click_Video", "1",
                    String.valueOf(imageInfo._id), "6"); // 埋点对接
            } else {
                V5TraceEx.INSTANCE.clickEvent("__PHOTO__", "PhotoAlbum_N",
                    "Click_Photo", "1",
                    String.valueOf(imageInfo._id), String.valueOf(6)); // 埋点对接
            }
            startActivity(intent);
        });
        //长按事件
        imagesAdapter.setImageLongClicklistener(() -> {
            // A long press only enters selection mode; when selection mode is already active, it
            // does nothing here.
            if (!selectionState) {
                updatePhotosStatus(true);
                //底部显示下载和删除
                V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum_N", "Batch_Process",
                    null, null, null); // 埋点对接
            }
        });

        if (groupList != null && groupList.size() > 0) {
            for (int i = 0; i < groupList.size(); i++) {
                allCount = allCount + groupList.get(i).getCount();
            }
            LogHelper.d(TAG, "allcount is " + allCount);
            imagesAdapter.setAllcount(allCount);
            imagesAdapter.setGroupData(groupList);
            photoComponent.setListAdapter(imagesAdapter);
            for (int i = 0; i < groupList.size(); i++) {
                photoComponent.expandGroup(i);
            }
            photoComponent.displayForHasPhotos();

            // The threshold is checked against the album's total image count, not allCount. Below
            // 30 images, a plain listener just forwards onScroll to the adapter.
            if (album.getTotalImageCount() >= 30) {
                scrollView.setListView(photoComponent.getListView(), imagesAdapter, 2);
                scrollView.setIndicator(new ScrollbarIndicator(this));
            } else {
                photoComponent.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        imagesAdapter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    }
                });
            }

            // Returns to the position recorded by scrollStateChange, so a reload after a delete
            // keeps the list near where it was. On the first load both values are 0.
            photoComponent.getListView().setSelectionFromTop(firstPosition, top);
            // A local copy shadows the field. When the activity is not already in selection mode,
            // the mode saved by onSaveInstanceState is used, for example true after a rotation
            // during selection. updatePhotosStatus applies it, and saveStated is then cleared so
            // later reloads ignore it.
            boolean selectionState = this.selectionState;
            if (!selectionState) {
                if (saveStated != null) {
                    selectionState = saveStated.getBoolean("IS_SELECTED_MODE", false);
                }
            }
            updatePhotosStatus(selectionState);
            saveStated = null;

        } else {
            photoComponent.displayForNullPhotos();
        }

    }

    /**
     * Compares against the literal "-2", so a null album id also gives false.
     */
    private boolean isVideoAlbum(Album album) {
        return "-2".equals(album.albumId);
    }

    /**
     * Flattens the groups' ShortImageInfo lists into one list in group order, skipping groups
     * whose list is null; groups holding 3 and 2 infos give a list of 5. Both counts are set to
     * allCount from the last load. The passed album is changed in place and returned, so the album
     * field sees the same changes.
     */
    private Album generalAlbum(Album album, List<ImageGroup> groupList) {
        LinkedList<ShortImageInfo> shortImageInfoList = new LinkedList<>();
        for (int i = 0; i < groupList.size(); i++) {
            if (groupList.get(i).getShortImageInfos() != null) {
                for (int j = 0; j < groupList.get(i).getShortImageInfos().size(); j++) {
                    shortImageInfoList.add(groupList.get(i).getShortImageInfos().get(j));
                }
            }
        }
        album.setTotalImageCount(allCount);
        album.setImagesCount(allCount);
        album.setShortImageInfos(shortImageInfoList);

        return album;
    }

    /**
     * Any exception from CloudAlbumHolder is printed and results in a null album.
     */
    private Album getAlbum() {
        Album album = null;
        try {
            album = CloudAlbumHolder.getCurrentAlbum();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return album;
    }

    private void initTopBar() {
        initZuiStyle();
    }

    /**
     * Handles the top-right check. With no adapter it does nothing and returns false. In selection
     * mode it flips select-all and refreshes the title. Outside selection mode, a check enters
     * selection mode. It returns true only outside selection mode when isChecked is false.
     */
    @Override
    protected boolean onV52RightCheckChange(boolean isChecked) {
        if (imagesAdapter == null) {
            return false;
        }
        if (selectionState) {
            boolean onCheckAll = imagesAdapter.isCheckAll();
            imagesAdapter.setCheckAll(!onCheckAll);
            setCheckCount();
            return false;
        } else if (isChecked) {
            //底部显示下载和删除
            V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum_N", "Batch_Process",
                null, null, null); // 埋点对接
            updatePhotosStatus(true);
            return false;
        }

        return true;
    }

    /**
     * Tied by its anchor to the permission prompt shown by onClick and share. Only the positive
     * button requests both storage permissions.
     */
    @DialogEvent(anchor = "PermissionPrompt")
    private void onPermissionPromptDialogConfirmed(DialogFragment dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            requestPermissions(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            }, false);
        }
    }

    /**
     * Tied to the DELETE dialog opened by onClick. Only the positive button starts doDelete; both
     * buttons record the selected count.
     */
    @DialogEvent(anchor = "DELETE")
    private void onDeleteDialogConfirmed(DialogFragment dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.INSTANCE.clickEventWindow("PhotoAlbum_N",
                "Confirm",
                "1", "P_Contact",
                String.valueOf(6),
                String.valueOf(imagesAdapter.getSelectedCount()));
            doDelete();
        } else {
            V5TraceEx.INSTANCE.clickEventWindow("PhotoAlbum_N",
                "Cancel",
                "1", "P_Contact",
                String.valueOf(6),
                String.valueOf(imagesAdapter.getSelectedCount()));
        }
    }

    /**
     * Dispatches the three bottom-bar buttons by view id, after the superclass handler has run for
     * every click.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.bottom_left_btn_wrap) {
            // A download needs at least one selected item and storage permission. Without
            // permission, only the prompt is shown and no restore starts.
            if (imagesAdapter != null && imagesAdapter.getSelectedCount() > 0) {
                if (!ExternalStorageHelper.hasStoragePermissions(this)) {
                    showDialog(new StandardDialogFragment(),
                        new DialogHelper.ArgsBuilder()
                            .title(getResources().getString(R.string.v55_tips_permission_lost_title))
                            .message(getResources().getString(R.string.v68_photo_recover_permission_warning))
                            .positiveBtn(getResources().getString(R.string.v52_contact_permission_dialog_confirm))
                            .negativeBtn(getResources().getString(R.string.text_cancel))
                            .btnStyle(1)
                            .anchor("PermissionPrompt")
                            .build());
                } else {
                    V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum_N", "Down",
                        "1", String.valueOf(imagesAdapter.getSelectedCount()),
                        String.valueOf(6)); // 埋点对接
                    startRestoreTask();
                }
            } else {
                ToastUtil.showMessage(this, getString(R.string.photo_backup_select_tip));
            }
        }

        // This path only opens the confirm dialog; the deletion itself begins in
        // onDeleteDialogConfirmed.
        if (v.getId() == R.id.bottom_right_btn_wrap) {
            if (imagesAdapter.getSelectedCount() == 0) {
                ToastUtil.showMessage(this, R.string.photo_backup_select_tip);
            } else {
                V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum_N", "Delete",
                    "1", String.valueOf(imagesAdapter.getSelectedCount()),
                    String.valueOf(6)); // 埋点对接
                showTipDialog(new DialogHelper.ArgsBuilder()
                    .title(getString(R.string.v55_delete_photo_dialog_title))
                    .message(getString(R.string.v55_delete_photo_dialog_content))
                    .positiveBtn(getResources().getString(R.string.photo_album_operate_delete))
                    .negativeBtn(getResources().getString(R.string.exit_dialog_cancel))
                    .anchor("DELETE")
                    .build());
                V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "PhotoAlbum_N",
                    "P_Contact",
                    "1", String.valueOf(6));
            }
        }

        if (v.getId() == R.id.bottom_share_btn_wrap) {
            share();
        }
    }

    /**
     * 分享图片
     */
    private void share() {
        // Allows 1 to 10 selected items: 11 or more shows the limit toast, and none shows the
        // selection tip. With storage permission, the whole chooser goes to downloadPhoto.
        if (imagesAdapter != null && imagesAdapter.getSelectedCount() > 0) {
            if (imagesAdapter.getSelectedCount() > 10) {
                Toast.makeText(this,
                    getResources().getString(R.string.share_limit_exceed_msg, 10), Toast.LENGTH_SHORT).show();
                return;
            }

            if (!ExternalStorageHelper.hasStoragePermissions(this)) {
                showDialog(new StandardDialogFragment(),
                    new DialogHelper.ArgsBuilder()
                        .title(getResources().getString(R.string.v55_tips_permission_lost_title))
                        .message(getResources().getString(R.string.v68_photo_recover_permission_warning))
                        .positiveBtn(getResources().getString(R.string.v52_contact_permission_dialog_confirm))
                        .negativeBtn(getResources().getString(R.string.text_cancel))
                        .btnStyle(1)
                        .anchor("PermissionPrompt")
                        .build());
            } else {
                downloadPhoto(null, imagesAdapter.getChoosers(), null);
            }
        } else {
            ToastUtil.showMessage(this, getString(R.string.photo_backup_select_tip));
        }

    }

    /**
     * Gives the superclass the same view model instance the activity uses.
     */
    @Override
    protected PhotoViewModel getPhotoViewModel() {
        return viewModel;
    }

    /**
     * On success, reloads the list, subtracts the returned count (0 when null) from the album
     * through refresh, and broadcasts the cloud-changed action. Any other result only selects the
     * failure text. The toast and the performance event report the outcome in both cases.
     */
    private void onDeleted(Result<Integer> result) {
        try {
            String notification;
            boolean fail = false;
            if (result instanceof Result.Success) {
                notification = getString(R.string.batch_deleted_success);
                display(false);
                Integer data = ((Result.Success<Integer>) result).getData();
                refresh(data == null ? 0 : data.intValue());
                LocalBroadcastManager.getInstance(this).
                    sendBroadcast(new Intent(AppConstants.getPhotoCloudChangedAction(this)));
            } else {
                notification = getString(R.string.batch_deleted_fail_network);
                fail = true;
            }
            ToastUtil.showMessage(this, notification);
            // 埋点
            V5TraceEx.INSTANCE.performanceEvent(
                "PhotoAlbum_N",
                "End_de",
                album.albumName,
                "0",
                null,
                fail ? "0" : "1",
                null,
                notification,
                null,
                String.valueOf(imagesAdapter.getSelectedCount()),
                null,
                String.valueOf(6)
            );
        } finally {
            // Runs even if the body throws, so the progress dialog from doDelete is always
            // dismissed and a delete-result observer is attached again after LiveDataKt.clear.
            dismissDialog();
            LiveDataKt.clear(viewModel.getDeleteResult(), this);
            viewModel.getDeleteResult().observe(this, result0 -> onDeleted(result0));
        }
    }

    /**
     * Subtracts the deleted count from both counters; for example, 20 images minus 3 leaves 17.
     */
    private void updateImageCount(int count) {
        album.setTotalImageCount(album.getTotalImageCount() - count);
        album.setImagesCount(album.getImagesCount() - count);
    }

    /**
     * After a delete, updates the counts and sets the flag that onRestart reads. It closes the
     * screen when the album count reaches 0 and marks the local, cloud, recycle and per-album
     * preload data dirty. The dirty marks are still set after finish.
     */
    private void refresh(int count) {

        updateImageCount(count);

        SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", true);
        if (album.getImagesCount() == 0) {
            finish();
        }
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_PHOTO");
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");

        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_RECYCLE_PHOTO");
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_ALBUMPHOTO" + album.albumId);


    }

    /**
     * Shows a non-cancelable progress dialog sized by the selected count before sending the
     * request; onDeleted dismisses it when the result arrives.
     */
    private void doDelete() {
        showDialog(new ItemProgressBarDialogFragment(),
            new DialogHelper.ArgsBuilder()
                .title(getString(R.string.app_install_deleting))
                .itemCount(imagesAdapter.getSelectedCount())
                .cancelable(false)
                .build());

        V5TraceEx.INSTANCE.performanceEvent(
            "PhotoAlbum_N",
            "Start_de",
            album.albumName,
            "0",
            null,
            null,
            null,
            null,
            null,
            String.valueOf(imagesAdapter.getSelectedCount()),
            null,
            String.valueOf(6)
        );

        // The whole chooser is sent rather than a list of ids, so its choice mode goes with it.
        viewModel.batchDeletePhotos(imagesAdapter.getChoosers(), album.albumId);
    }

    /**
     * Restore progress is handled in onTaskEvent rather than in these progress callbacks.
     */
    @Override
    public void onStart(Bundle bundle) {
    }

    @Override
    public void onProcess(int process, Bundle params) {
    }

    @Override
    public void onSubProcess(int process, int subProcess, Bundle params) {
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onFinish(Bundle resultDatas) {
        if (imagesAdapter != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                }
            });
        }
    }

    /**
     * The only place that changes selectionState. It returns at once when the mode is unchanged.
     * Entering shows the checkboxes and the bottom bar; leaving hides the bar and clears all
     * checks. Without an adapter, only the flag and the bar change, except that entering still
     * calls setCheckCount.
     */
    private void updatePhotosStatus(boolean isSelectionState) {
        if (selectionState == isSelectionState)
            return;
        selectionState = isSelectionState;
        if (imagesAdapter != null) {
            imagesAdapter.showCheck(isSelectionState);
            imagesAdapter.notifyDataSetChanged();
        }
        if (isSelectionState) {
            bottomLayout.setVisibility(View.VISIBLE);
            setCheckCount();
        } else {
            bottomLayout.setVisibility(View.GONE);
            if (imagesAdapter != null) {
                imagesAdapter.clearAllCheck();
                setCheckCount();
            }
        }
    }

    /**
     * Picks one of three labels: deselect-all when in selection mode and checked, select-all in
     * selection mode otherwise, and the plain select label outside selection mode.
     */
    @Override
    protected String getV52RightText(boolean isChecked) {
        return getString(isChecked && selectionState ? R.string.deselect_all :
            selectionState ? R.string.select_all : R.string.v6_select);
    }

    @Override
    protected boolean initV52RightChecked() {
        return false;
    }

    /**
     * Makes the base activity show the top-right button that onV52RightCheckChange and
     * getV52RightText drive.
     */
    @Override
    protected boolean needV52RightBtn() {
        return true;
    }

    /**
     * View work is posted with runOnUiThread, so this method does not rely on being called on the
     * UI thread.
     */
    @Override
    public void onTaskEvent(TaskInfo taskInfo) {
        LogUtil.d(TAG, "onTaskEvent " + taskInfo);
        ResultCode prc = (ResultCode) taskInfo.params.get("key_task_result");

        // For DEFAULT holder events, status 4 or 6 removes the id equal to taskInfo.extra, which
        // is the id doRestorePhotos added. The loop breaks right after the removal, so the set is
        // not iterated further once it has changed.
        if (taskInfo.holderType.equals(MessageCenter.HolderType.DEFAULT)) {
            if (taskInfo.status == 4 || taskInfo.status == 6) {

                for (String uuid : uuidSet) {
                    if (uuid.equals(taskInfo.extra)) {
                        uuidSet.remove(uuid);
                        break;
                    }
                }
            }

            // Checked on every DEFAULT event, not only on status 4 or 6. Once no restore started
            // here is pending, the listener is unregistered, and selection mode and the progress
            // dialog are cleared on the UI thread.
            if (uuidSet.size() <= 0) {
                TaskParams taskParams = new TaskParams.Default(this);
                taskParams.setTaskType(TaskHolder.TaskType.RESTORE);
                TaskCenterManager.unRegisterListener(taskParams, this);

                this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        reset();
                        dismissProgressDialog();
                    }
                });
            }

            // Status 4 with a successful result shows the restore toast, unless the screen is
            // finishing.
            if (taskInfo.status == 4) {
                if (prc != null && prc.isSuccess()) {
                    this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                Toast.makeText(PhotoCloudActivity.this, R.string.v6_photo_manager_pre_restore_success,
                                    Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }

        } else {
            if (imagesAdapter == null) {
                return;
            }
            if (taskInfo.status == 4 || taskInfo.status == 6) {
                this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                    }
                });
                LogUtil.d(TAG, "clearRunningState");
            } else if (taskInfo.status == 1) {
                this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                    }
                });
            }

        }
    }

    /**
     * 开始恢复相册中选中的照片
     */
    private void doRestorePhotos(int networkEnv) {
        // Refuses to start while TaskStatusManager reports a task for 4 as running; in that case
        // it shows the busy toast and closes both dialogs.
        if (TaskStatusManager.getTaskStatus(4)) {
            ToastUtil.showMessage(getBaseContext(),
                getString(R.string.v54_task_is_running__by_others_tips));
            DialogUtil.dismissDialog();
            dismissProgressDialog();
            return;
        }

        // The tracked form value is "0" when every image is selected and "1" otherwise.
        TrackEvent trackEvent = new TrackEvent();
        trackEvent.setParamSourcePN("PhotoAlbum_N")
            .setParamTab(String.valueOf(6))
            .setParamStatus("0")
            .setParamForm(!this.imagesAdapter.isCheckAll() ? "1" : "0");
        TaskParams taskParams = new TaskParams.Default(this, trackEvent);
        taskParams.setTaskType(TaskHolder.TaskType.RESTORE);
        taskParams.setNetworkEnv(networkEnv);
        // Registered with new Default parameters, so onTaskEvent receives this restore's events
        // until uuidSet empties and it unregisters.
        TaskCenterManager.registerListener(taskParams, this);

        // A fresh id for each restore, stored in uuidSet and given to the task; onTaskEvent
        // removes it when an event's extra matches.
        String uuid = UUID.randomUUID().toString();
        uuidSet.add(uuid);
        String name = album.albumName;
        CloudImageChoose choosers = imagesAdapter.getChoosers();
        PhotoRestorePreTask task = new PhotoRestorePreTask(this,
            album.albumId, name, null, choosers, null, uuid,
            PhotoRestorePreTask.RESTORE_ALL_PHOTOS_BATCH);

        new LeRunnable(() -> TaskCenterManagerDecorator.INSTANCE.startSync(taskParams, task)).start(2);
    }

    private void dismissProgressDialog() {
        dismissDialog();
    }

    private void showProgressDialog() {
        showLoadingDialog(getString(R.string.guide_login_loading));

    }

    /**
     * Estimates the restore size by summing getSize for images whose ids are in the chooser's
     * list: the chosen ids in mode 0, the unchosen ids in mode 1. The labelled continue moves to
     * the next id after the first match. For ids 5 and 9 with sizes 100 and 250, it returns 350.
     * Ids missing from groupList add nothing, and a null adapter, chooser or list gives 0.
     */
    private long getPossibleSize() {
        long maxSize = 0;

        if (imagesAdapter != null && imagesAdapter.getChoosers() != null) {
            CloudImageChoose choose = imagesAdapter.getChoosers();
            List<Long> selectedIds = null;

            if (choose.getChoiceMode() == 0) {
                selectedIds = choose.getChoiceImageIds();
            } else if (choose.getChoiceMode() == 1) {
                selectedIds = choose.getUnchoiceImageIds();
            }

            if (selectedIds != null && selectedIds.size() > 0) {
                if (groupList != null) {
                    selectedIds:
                    /*
                     * 1.将选中的照片ID一个个拿出来;
                     * 2.遍历相册照片信息;
                     * 3.将选中的照片对应的照片大小相加;
                     */
                    for (Long selectedId : selectedIds) {
                        for (ImageGroup imageGroup : groupList) {
                            if (imageGroup.getShortImageInfos() == null) {
                                continue;
                            }
                            for (ShortImageInfo photoInfo : imageGroup.getShortImageInfos()) {
                                if (photoInfo.get_id() == selectedId) {
                                    maxSize += photoInfo.getSize();
                                    continue selectedIds;
                                }
                            }
                        }
                    }
                }
            }
        }

        return maxSize;
    }

    /**
     * Tied to the NetError dialog from onActionResult. The positive button opens the network
     * settings.
     */
    @DialogEvent(anchor = "NetError")
    private void onNetErrorDialogConfirmed(DialogFragment dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            NetworksUtil.opentNetworkSettingActivity(this);
        }
    }

    /**
     * Tied to the DataTraffic dialog. Continuing turns off the Wi-Fi-only rule for photos and then
     * restores with network environment 0. Cancelling only records a click.
     */
    @DialogEvent(anchor = "DataTraffic")
    private void onDataTrafficDialogConfirmed(DialogFragment dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            UploadRuleUtil.setJustWifi(UploadRuleUtil.PHOTO, false);
            doRestorePhotos(0);
        } else {
            LcpConfigHub.init().getTrackService()
                .trackClickEvent("V1_PHOTO_RESTORE_MAINPAGE_CLICK", 1);
        }
    }

    /**
     * Shows the space dialog with the estimated restore size and the free cloud space taken from
     * the action result.
     */
    private void showSpaceFullTipDialog(long possibleSize, long availableCloudSpace) {
        SpaceWebViewDialogFragment dialogFragment = new SpaceWebViewDialogFragment();
        dialogFragment.setSpaceInfo(possibleSize, availableCloudSpace)
            .setEventType(3)
            .setPageFrom("PhotoAlbum_N").show(
            getSupportFragmentManager(), SpaceWebViewDialogFragment.class.getSimpleName());
    }

    /**
     * A status code of 0 reruns the whole pre-restore check through startRestoreTask; other codes
     * are ignored.
     */
    @Override
    public void onPayFinish(int statusCode, String msg, Object extras) {
        if (statusCode == 0) {
            startRestoreTask();
        }
    }

    /**
     * Shows the loading dialog and asks the view model to check the network for the estimated
     * size. The answer arrives in onActionResult under this class's simple name.
     */
    private void startRestoreTask() {
        showProgressDialog();
        viewModel.startAction(getPossibleSize(), BaseEntryViewModel.Action.NETWORK,
            1, this.getClass().getSimpleName(), null);
    }

    /**
     * Dismisses the loading dialog, then branches on the action. NETWORK with a connection may ask
     * about mobile data before restoring. NETWORK without a connection shows the NetError dialog.
     * USERSPACE shows the space dialog. Any other action restores with the network environment the
     * result carries.
     */
    private void onActionResult(BaseEntryViewModel.ActionResult result) {
        dismissDialog();
        try {
            if (result.getAction() ==
                BaseEntryViewModel.Action.NETWORK) {
                if (result.getResult()) {//有网络

                    TaskParams.Photo params = new TaskParams.Photo(this,
                        TaskHolder.TaskType.RESTORE);
                    // The data dialog below appears only on a mobile connection when the task
                    // center reports environment 1 and photo auto sync is off or limited to WLAN.
                    // In every other connected case, the restore starts with environment 0.
                    int networkEnv = TaskCenterManager.getNetworkEnv(params);

                    // 非移动网络跳过消费流量弹窗提示
                    if (NetworksUtil.isMobileConnected(this)
                        && networkEnv == 1
                        && (!SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC", false)
                        || SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC_WLAN", false))) {
                        showTipDialog(new DialogHelper.ArgsBuilder()
                            .title(getString(R.string.v6_data_flow_consumption_tips_title))
                            .message(getString(R.string.v6_data_flow_consumption_tips_content))
                            .positiveBtn(getString(R.string.exit_dialog_continue))
                            .negativeBtn(getString(R.string.exit_dialog_cancel))
                            .cancelable(true)
                            .anchor("DataTraffic")
                            .build());
                    } else {
                        doRestorePhotos(0);
                    }
                } else {//没网络

                    showTipDialog(new DialogHelper.ArgsBuilder()
                        .title(getString(R.string.net_title))
                        .message(getString(R.string.net_not_connect))
                        .positiveBtn(getString(R.string.netsetting))
                        .negativeBtn(getString(R.string.cancel))
                        .cancelable(true)
                        .anchor("NetError")
                        .build());
                    // 下载照片-网络异常
                    LcpConfigHub.init().getTrackService()
                        .trackClickEvent("V1_PHOTO_RESTORE_MAINPAGE_CLICK", 5);
                }
            } else if (result.getAction() ==
                BaseEntryViewModel.Action.USERSPACE) {
                showSpaceFullTipDialog(result.getPossibleSize(), result.getAvailableCloudSpace());
            } else {
                doRestorePhotos(result.getNetworkEnv());
            }
        } finally {
            // Runs after every branch, even when one throws, and re-attaches the action observer
            // after LiveDataKt.clear.
            LiveDataKt.clear(viewModel.getAction(this.getClass().getSimpleName()), this);
            viewModel.getAction(this.getClass().getSimpleName()).observe(this,
                result0 -> onActionResult(result0));
        }
    }

    /**
     * Which exception view appears depends on whether onGetCloudMediaGroup cached a non-empty list
     * for this album. The method also sets CHECK_RELOAD_CLOUD_ALBUM and hides the bottom bar.
     */
    @Override
    public void onFailed() {
        ToastUtil.showMessage(this, R.string.lenovouser_forget_failure);
        SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_ALBUM", true);
        List<?> list = PhotoListDataHelper.getInstance().getList(PhotoListDataHelper.LOAD_ALBUM_TYPE, album
            .albumId);
        if (list != null && list.size() > 0) {
            photoComponent.displayForException(true);
        } else {
            photoComponent.displayForException(false);
        }
        showBottomLayout(false);
    }

    /**
     * Records the first visible position only when scrolling stops, and the first child's top on
     * every state change; loadAdapter uses both to restore the position. All three states set the
     * adapter's scroll flag to false.
     */
    @Override
    public void scrollStateChange(AbsListView absListView, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {//停止
            if (photoComponent != null) {
                firstPosition = photoComponent.getListView().getFirstVisiblePosition();
            }
            if (imagesAdapter != null) {
                imagesAdapter.setScroll(false);
            }
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {//拖动
            if (imagesAdapter != null) {
                imagesAdapter.setScroll(false);
            }
        } else {//惯性滑动
            if (imagesAdapter != null) {
                imagesAdapter.setScroll(false);
            }
        }
        if (photoComponent != null) {
            View childAt = photoComponent.getListView().getChildAt(0);
            if (childAt != null) {
                top = childAt.getTop();
            }
        }
    }

    /**
     * Forwards to the adapter when ScrollViewPhoto drives the list; for short albums, the listener
     * installed in loadAdapter does the same.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (imagesAdapter != null) {
            imagesAdapter.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
        }

    }

    /**
     * 获取进行中的任务
     */
    private void getRunningTasks() {
        // Skipped when the view model is not set. The answer arrives in onGetRestoreTasks.
        if (viewModel != null) {
            viewModel.queryRestoreRunningTasks();
        }
    }

    /**
     * 处理进行中的任务
     */
    private void onGetRestoreTasks(List<PhotoTaskInfo> tasks) {
        // A null or empty list changes nothing, so earlier task state stays. Before the adapter
        // exists, the tasks are kept in infos for loadAdapter; after that, they go to the adapter
        // at once.
        if (tasks != null && !tasks.isEmpty()) {
            if (imagesAdapter == null) {
                infos = tasks.toArray(new PhotoTaskInfo[0]);
            } else {
                imagesAdapter.updateState(tasks.toArray(new PhotoTaskInfo[0]));
            }
        }
    }

    private int getTaskMode() {
        return 4;
    }

    /**
     * Starts timing on every resume, but reports a page view only for the "-2" album.
     */
    private void videoIn() {
        startT = System.currentTimeMillis();
        if (album != null && album.albumId != null) {
            if (album.albumId.equals("-2")) {
                V5TraceEx.INSTANCE.pageViewEvent("Video_list", "2", null);
            }
        }
    }

    /**
     * Sends the elapsed milliseconds since the last onResume for the "-2" album. Resuming at 1000
     * and stopping at 4500 reports "3500".
     */
    private void videoOut() {
        if (album != null && album.albumId != null) {
            if (album.albumId.equals("-2")) {
                V5TraceEx.INSTANCE.pageViewEvent("Video_list", "3"
                    , String.valueOf(System.currentTimeMillis() - startT));
            }
        }
    }

}
