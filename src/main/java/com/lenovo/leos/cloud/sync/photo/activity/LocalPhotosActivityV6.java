/*
 * Shows the photos of the album held by CloudAlbumHolder in two pager tabs, one filtered to photos
 * not yet backed up and one with all photos, each a LocalPhotosByTimeFragment that calls back into
 * this activity to update the title bar and tab counts. Loading goes through a Koin-provided
 * PhotoViewModel, whose live data feed the running-task and result observers registered in
 * onCreateBody. Backups the user starts are sent to the task center with a fresh UUID kept in
 * uuidSet. The shared processListener moves task events to the UI thread, ends the selection for
 * this screen's own tasks and passes per-image progress to both fragments. Each fragment's state
 * is saved into its own nested bundle and re-applied before the pager attaches the fragment.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lenovo.leos.cloud.lcp.ResultCode;
import com.lenovo.leos.cloud.lcp.TaskCenterManager;
import com.lenovo.leos.cloud.lcp.common.ProcessListener;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoBackupPreTask;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.TaskCenterManagerDecorator;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.photo.fragment.LocalPhotosByTimeFragment;
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel;
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils;
import com.lenovo.leos.cloud.sync.photo.util.checksum.AutoImageChecksumFactory;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.leos.cloud.v5track.V5TraceEx;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class LocalPhotosActivityV6 extends BaseActivity implements LocalPhotosByTimeFragment.LocalBackupListener{
    public static final String TAG = "LocalPhotosActivityV6";
    protected static final int REQ_CODE_BACKUP = 0;

    /**
     * Album read from CloudAlbumHolder in initView; null when the holder has none or throws, which
     * makes display show the error view instead of loading.
     */
    private Album mAlbum;
    private long availableCloudSpace = 0;
    private long totalCloudSpace = 0;
    private View loadingLayout;
    private View dataLayout;
    private View errorLayout;
    private ViewPager viewPager;
    private PhotoFragmentPagerAdapter viewPagerAdapter;
    private SmartTabLayout mTitleIndicator;
    private LocalPhotosByTimeFragment photoNewFragment;
    private LocalPhotosByTimeFragment photoAllFragment;
    private List<BaseFragment> fragments;
    /**
     * Tab counts that getPageTitle formats into the tab labels; onTotalCountChanged refreshes them
     * from the fragments, and the album-list result handler recomputes them.
     */
    private int unbackupCount = 0;
    private int allCount = 0;
    /**
     * Re-entry guard for display; it is set only while the two view-model queries are being issued
     * and is cleared again in the album-list result handler.
     */
    private boolean loading;
    /**
     * Last page reported by onPageSelected; realBackup reads it to choose the tab value for its
     * tracking event.
     */
    private int mCurrentPagePosition;
    private PhotoViewModel viewModel;
    /**
     * UUIDs of backups started by realBackup; onTaskEvent removes an id when its task ends, so
     * each started task resets the selection only once.
     */
    private HashSet<String> uuidSet = new HashSet<>();
    private TaskParams.Photo taskParams;
    /**
     * Page saved by onSaveInstanceState, or -1 when nothing was saved; a non-negative value
     * overrides the page passed to onLoadPhotosResult.
     */
    private int restorePosition = -1;

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v6_photo_local_layout);

        // The same params object is registered below, unregistered in onDestroy and passed to
        // getNetworkEnv, so it is created first.
        taskParams = new TaskParams.Photo(this, TaskHolder.TaskType.BACK);

        initZuiStyle();
        // initView must run before the observers are attached, because their callbacks use the
        // fragments, pager and tab layout it creates.
        initView(savedInstanceState);
        initTopBar();
        TaskCenterManager.registerListener(taskParams, processListener);

        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this, JvmClassMappingKt.getKotlinClass(PhotoViewModel.class), null, null);
        // LiveData observers tied to this activity's lifecycle, so results reach the callbacks
        // only while the activity is at least started.
        viewModel.getBackupRunningTasks().observe(this, this::onGetRunningTasks);
        viewModel.getTimeGroupInAlbum().observe(this, this::onLoadPhotosResult);

        if (null != savedInstanceState) {
            // Read before display so that the first load result can return to the page the user
            // was on.
            restorePosition = savedInstanceState.getInt("RESTORE_POSITION", -1);
        }

        display();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("RESTORE_POSITION", viewPager.getCurrentItem());

        // The pager adapter's saveState returns an empty bundle and restoreState ignores its
        // input, so each fragment's state survives only through these nested bundles, which
        // initView feeds back via setInitialSavedState.
        Bundle newPhotoState = new Bundle();
        this.photoNewFragment.onSaveInstanceState(newPhotoState);

        Bundle allPhotoState = new Bundle();
        this.photoAllFragment.onSaveInstanceState(allPhotoState);

        outState.putBundle("NEW_PHOTO", newPhotoState);
        outState.putBundle("ALL_PHOTO", allPhotoState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the fragment on the visible page refreshes its selected album when the activity
        // returns.
        getCurrentFragment().onResumeRefreshSelectAlbum();
    }

    @Override
    protected void onDestroy() {
        TaskCenterManager.unRegisterListener(taskParams, processListener);

        super.onDestroy();
    }

    private void showLoadingView() {
        loadingLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showErrorView() {
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        // The error view hides the right-hand check button, and showDataView shows it again.
        showV52RightBtn(false);
    }

    private void showDataView() {
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        dataLayout.setVisibility(View.VISIBLE);
        showV52RightBtn(true);
    }

    @Override
    protected boolean initV52RightChecked() {
        // Select-all starts unchecked; the fragment on the current page supplies the label text
        // and handles check changes.
        return false;
    }

    @Override
    protected String getV52RightText(boolean checked) {
        return getCurrentFragment().getV52RightText(checked);
    }

    @Override
    protected boolean onV52RightCheckChange(boolean checkAll) {
        return getCurrentFragment().onV52RightCheckChange(checkAll);
    }

    private LocalPhotosByTimeFragment getCurrentFragment() {
        // Page 0 is the not-yet-backed-up tab and any other page is the all-photos tab, matching
        // the order in which initView adds the fragments.
        return viewPager.getCurrentItem() == 0 ? photoNewFragment : photoAllFragment;
    }

    @Override
    public void updateTitleStatus(boolean current, boolean v52RightVisible, int selectedCount, boolean checkAll) {
        // Selection mode applies only when the calling fragment is current and wants the right
        // button. For example, selectedCount 3 with checkAll false gives the "chosen" title with 3
        // and an unchecked box, while selectedCount 0 gives the plain select-photo title.
        if (v52RightVisible && current == true) {
            showV52RightBtn(true);
            getTopLeftButton().setImageDrawable(getResources().getDrawable(R.drawable.pt_left_arrow_selector_cancle));
            if (selectedCount > 0) {
                setTitle(getString(R.string.v53_photo_choose, selectedCount));
                if (checkAll) {
                    setChecked(true);
                } else {
                    setChecked(false);
                }
            } else {
                setTitle(getString(R.string.v6_select_photo));
                setChecked(false);
            }
        } else {
            // Outside selection mode the album title and normal back arrow come back, and the
            // check box is always cleared.
            showV52RightBtn(v52RightVisible);
            setChecked(false);
            setTitle(mAlbum.albumName);
            getTopLeftButton().setImageDrawable(getResources().getDrawable(R.drawable.pt_left_arrow_selector));
        }
    }

    @Override
    public void onTotalCountChanged() {
        // Counts are pulled from the fragments, not passed in, so a call with unchanged counts
        // does nothing.
        int unbackupCount = this.photoNewFragment.getTotalCount();
        int allCount = this.photoAllFragment.getTotalCount();
        if (this.unbackupCount != unbackupCount || this.allCount != allCount) {
            // Only a drop from a positive count to zero, e.g. 5 to 0, switches the new-photos tab
            // to its empty display; staying at 0 does not.
            if(this.unbackupCount > 0 && unbackupCount <= 0) {
                this.photoNewFragment.displayForEmpty();
            }
            this.unbackupCount = unbackupCount;
            this.allCount = allCount;
            // Re-binding the tab layout makes it read getPageTitle again, so the labels show the
            // new counts.
            this.mTitleIndicator.setViewPager(viewPager);
        }
    }

    @Override
    public void onAutoBackupEnabled() {
        // Posted to the UI thread so the callback can come from any thread while the fragments are
        // touched only on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                photoNewFragment.refreshOnEnableAutoBackup();
                photoAllFragment.refreshOnEnableAutoBackup();
            }
        });
    }

    /**
     * Does nothing when there is no saved state. Otherwise the nested bundle under key is turned
     * into a Fragment.SavedState and handed to the fragment before the pager adds it.
     */
    private void setInitialSavedState(Fragment fragment,Bundle savedInstanceState,String key){
        Parcel parcel=null;
        if(savedInstanceState!=null) {
            try{
                Bundle bundle = savedInstanceState.getBundle(key);
                parcel = Parcel.obtain();
                parcel.writeBundle(bundle);
                // Rewinding to position 0 lets SavedState.CREATOR read the bundle that was just
                // written from the start of the parcel.
                parcel.setDataPosition(0);
                // Fragment allows an initial saved state only before the fragment is added, so
                // this must happen before the adapter is set.
                fragment.setInitialSavedState(Fragment.SavedState.CREATOR.createFromParcel(parcel));
            }finally {
                // The pooled parcel is recycled in finally, so it goes back to the pool even if
                // building the state throws.
                if(parcel!=null){
                    parcel.recycle();
                }
            }
        }
    }

    private void initView(Bundle savedInstanceState) {
        mAlbum = getAlbum();
        if (mAlbum != null) {
            setTitle(mAlbum.albumName);
        } else {
            setTitle(R.string.backup_photo);
        }

        // 加载失败
        errorLayout = findViewById(R.id.photo_error);
        // The retry button reruns display, which again shows the error view while mAlbum is null.
        findViewById(R.id.network_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                display();
            }
        });
        loadingLayout = findViewById(R.id.photo_loading);
        dataLayout = findViewById(R.id.photo_data);
        viewPager = (ViewPager) findViewById(R.id.photo_view_pager);

        fragments = new ArrayList<>();

        photoNewFragment = new LocalPhotosByTimeFragment();
        setInitialSavedState(photoNewFragment,savedInstanceState,"NEW_PHOTO");
        // Only the new-photos fragment filters its list and checks auto-backup; the values 7 and 8
        // given to initStatus are the same tab values realBackup records.
        photoNewFragment.setNeedFilter();
        photoNewFragment.initStatus(this, false, true, pageNameReport(), getAlbumName(), 7);
        photoNewFragment.setCheckAutoBack(true);
        photoNewFragment.setAlbum(mAlbum);

        photoAllFragment = new LocalPhotosByTimeFragment();
        setInitialSavedState(photoAllFragment,savedInstanceState,"ALL_PHOTO");
        photoAllFragment.initStatus(this, false, false, pageNameReport(), getAlbumName(), 8);
        photoAllFragment.setAlbum(mAlbum);

        fragments.add(photoNewFragment);
        fragments.add(photoAllFragment);

        LogUtil.d(TAG, "initView " + mAlbum + "  " + photoNewFragment + "  " + photoAllFragment);

        // Both fragments are created here and shared with the adapter, so the pager always shows
        // these two instances.
        viewPagerAdapter = new PhotoFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPagePosition = position;
                // Only the fragment on the selected page is marked resumed, so the other page
                // stops acting as current.
                photoNewFragment.setPageResumed((position == 0));
                photoAllFragment.setPageResumed((position == 1));

                /**
                 * 更新Title信息
                 */
                if (position == 0) {
                    photoNewFragment.updateTitleStatus();
                } else {
                    photoAllFragment.updateTitleStatus();
                }

            	// Each page change sends a tab-view tracking event, with "1" for page 0 and "2"
            	// for any other page.
            	trackTabChange(position);
            }
        });

        mTitleIndicator = (SmartTabLayout) findViewById(R.id.titles);
        // Binding the tab layout reads the page titles from the adapter, with both counts still 0
        // at this point.
        mTitleIndicator.setViewPager(viewPager);
    }

    private void trackTabChange(int position) {
        String albumName = mAlbum == null ? "" : mAlbum.albumName;
        if (position == 0) {
            V5TraceEx.INSTANCE.contentShowEventWithTab("Photo", "", albumName, "1", null);
        } else {
            V5TraceEx.INSTANCE.contentShowEventWithTab("Photo", "", albumName, "2", null);
        }
    }

    private String getAlbumName() {
        return mAlbum == null ? "" : mAlbum.albumName;
    }

    private void initTopBar() {

        setOnClickTopLeftlistener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the top-left button starts a checksum comparison and marks the
                // local-photo preload dirty before closing.
                AutoImageChecksumFactory.getInstance().startChecksumCompare(ApplicationUtil.getAppContext(), true);
                PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_PHOTO");
                finish();
            }
        });
    }

    private boolean resetSelectionState() {
        return getCurrentFragment().resetSelectionState();
    }

    @Override
    public void onBackPressed() {
        // A back press that only clears the current fragment's selection is consumed and does not
        // close the activity.
        if (resetSelectionState()) return;
        super.onBackPressed();
    }

    private void display() {
        // A second call while queries are being issued is ignored.
        if (loading) {
            return;
        }

        if (mAlbum == null) {
            showErrorView();
        } else {

            loading = true;
            showLoadingView();

            // Running tasks are queried along with the photo groups, so images already being
            // uploaded are marked in both fragments.
            viewModel.queryBackupRunningTasks();
            viewModel.queryTimeGroupByAlbumID(mAlbum.albumId);
            loading = false;
        }
    }

    public void onLoadPhotosResult(int position) {
        // A negative position means the load failed.
        if (position < 0) {
            showErrorView();
        } else {
            if (restorePosition >= 0) {
                position = restorePosition;
            }

            // Selecting the page the pager already shows raises no onPageSelected, so the resumed
            // flags and titles are also set here.
            viewPager.setCurrentItem(position);

            photoNewFragment.setPageResumed((position == 0));
            photoAllFragment.setPageResumed((position == 1));

            mTitleIndicator.setViewPager(viewPager);
            // Page 0 is tracked directly, because onPageSelected may not fire for it; other pages
            // are tracked by the page-change listener.
            if (position == 0) trackTabChange(0);

            showDataView();

        }
    }

    private void onLoadPhotosResult(List<Album> albumList) {
        loading = false;
        if (albumList == null) {
            showErrorView();
        } else {
            try {
                // The totals are reset and rebuilt from the album list. If an album throws partway
                // through, the counts keep the partial sums and the error view is shown.
                allCount = 0;
                unbackupCount = 0;
                for (Album album : albumList) {

                    allCount += album.getTotalImageCount();
                    // Only albums with more images than backed-up images are cloned. For example,
                    // total 10 with 7 backed up adds 10 to allCount, and the clone's list size,
                    // after appending images whose isBackuped is false, is added to unbackupCount.
                    if (album.getTotalImageCount() > album.getBackupImagesCount()) {
                        Album newAlbum = Album.clone(album);

                        for (ImageInfo imageInfo : album.imagesList) {
                            if (!imageInfo.isBackuped()) {
                                newAlbum.imagesList.add(imageInfo);
                            }
                        }

                        // The clone's counts are set from its list size, and its backup count is
                        // set to 0.
                        newAlbum.setTotalImageCount(newAlbum.imagesList.size());
                        newAlbum.setImagesCount(newAlbum.getTotalImageCount());
                        newAlbum.setBackupImagesCount(0);

                        unbackupCount += newAlbum.imagesList.size();
                    }
                }
            } catch (Exception e) {
                LogUtil.w(TAG, e);
                showErrorView();
            }
        }

    }

    private void clearAlbumInfo(Album diffAlbum) {
        // Empties the album's paging state: offset and pending count go to zero and a new empty
        // image list replaces the old one.
        diffAlbum.offset = 0;
        diffAlbum.pendingCount = 0;
        diffAlbum.imagesList = new LinkedList<ImageInfo>();
    }

    private Album getAlbum() {
        Album album = null;
        // Any exception from the holder is logged and treated as no album, so callers only need to
        // handle null.
        try {
            album = CloudAlbumHolder.getCurrentAlbum();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return album;
    }

    /**
     * Serves the two shared fragment instances by position and never persists or restores pager
     * state itself.
     */
    private class PhotoFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private List<BaseFragment> fragments;

        public PhotoFragmentPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the existing fragment rather than building a new one, so the state set in
            // initView is the one the pager uses.
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Parcelable saveState() {
            // An empty bundle means the adapter keeps no saved fragment states of its own.
            return new Bundle();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles embed the current counts, so setViewPager (which re-reads them) must follow any change to
            // unbackupCount or allCount.
            if (position == 0) {
                // With unbackupCount 12, the first tab's label is formatted with the text "12".
                return getString(R.string.v6_photo_local_tab_title_new, String.valueOf(unbackupCount));
            } else {
                return getString(R.string.v6_photo_local_tab_title_all, String.valueOf(allCount));
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed whenever the adapter
            // reports a data change, so the pages are re-instantiated.
            return POSITION_NONE;
        }
    }

    @Override
    public boolean isNeedRemindDataTraffic() {
        // A network environment equal to 1 is what the code treats as Wi-Fi connected.
        int networkEnv = TaskCenterManager.getNetworkEnv(taskParams);
        boolean toastEnable = false;
        boolean isWifiConnected = networkEnv == 1;
        boolean isAutoBackup = SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC", false);
        // With auto backup on, the result is true only when both the Wi-Fi-only flag is set and
        // Wi-Fi is connected. With auto backup off, it is simply whether Wi-Fi is connected.
        if (isAutoBackup) {
            boolean isWifiBackupOnly = PhotoAutoBackupUtils.getBackupWifiOnlyFlag();
            if (isWifiBackupOnly && isWifiConnected)
                toastEnable = true;
        } else {
            toastEnable = isWifiConnected;
        }
        return toastEnable;
    }

    @Override
    public void refreshCloudSpace(ArrayList<ImageChooser> mImageChoosers, Album targetAlbum, int type, String title, String content) {

        throw new RuntimeException("refreshCloudSpace");
    }

    @Override
    public boolean checkTaskRunning() {
        // A running task held by this app and a task flagged in TaskStatusManager get different
        // toasts; either one returns true so the caller stops.
        if (TaskHoldersManager.isTaskRunning(getTaskMode())) {
            ToastUtil.showMessage(LocalPhotosActivityV6.this, R.string.onekey_running_msg, Toast.LENGTH_LONG);
            return true;
        } else if (TaskStatusManager.getTaskStatus(getTaskMode())) {
            ToastUtil.showMessage(LocalPhotosActivityV6.this, R.string.v54_task_is_running__by_others_tips, Toast.LENGTH_LONG);
            return true;
        }
        return false;
    }

    public void realBackup(List<ImageChooser> backupChooserList, Album targetAlbum, int type) {
        // If a task of the same mode is already running, the user is told, any open dialog is
        // dismissed and nothing starts.
        if (TaskStatusManager.getTaskStatus(4)) {
            ToastUtil.showMessage(getBaseContext(), getString(R.string.v54_task_is_running__by_others_tips));
            DialogUtil.dismissDialog();
            return;
        }

        TrackEvent event = new TrackEvent()
                .setParamSourcePN(pageNameReport())
                .setParamStatus("0");

        // The tab value and whether everything on the current page was selected ("0") or only part
        // of it ("1") go into the tracking event; a page other than 0 or 1 leaves them unset.
        if (mCurrentPagePosition == 0) {
            event.setParamTab(String.valueOf(7))
                    .setParamForm(photoNewFragment.getAdapter().isSelectedAll()?"0":"1");
        } else if (mCurrentPagePosition == 1) {
            event.setParamTab(String.valueOf(8))
                    .setParamForm(photoAllFragment.getAdapter().isSelectedAll()?"0":"1");
        }


        TaskParams parameter = new TaskParams.Default(this, event);
        parameter.setTaskType(TaskHolder.TaskType.BACK);
        parameter.setNetworkEnv(type);
        LogUtil.d(TAG, "networkEnv:" + type + ", targetAlbum = " + targetAlbum.toString());

        // The listener is also registered for this task's params, so the DEFAULT-holder events
        // handled in onTaskEvent come back for this backup.
        TaskCenterManager.registerListener(parameter, processListener);

        // A fresh UUID per backup is stored before the task starts, and onTaskEvent matches it
        // against info.extra to recognise tasks started from this screen.
        String taskUUID = UUID.randomUUID().toString();
        uuidSet.add(taskUUID);

        PhotoBackupPreTask task = new PhotoBackupPreTask(this, targetAlbum.albumId,
                                                        backupChooserList, null, taskUUID, 2);
        TaskCenterManagerDecorator.INSTANCE.startSync(parameter, task);
    }

    private int getTaskMode() {
        // The same mode value that realBackup passes directly to getTaskStatus.
        return 4;
    }

    public String pageNameReport() {
        return "PhotoAlbum_L";
    }

    /**
     * Shared by every registration in this activity; only onTaskEvent does any work, and its UI
     * changes are posted to the main thread.
     */
    private ProcessListener processListener = new ProcessListener() {

        @Override
        public void onStart(Bundle parameter) {
        }

        @Override
        public void onProcess(int percent, Bundle parameter) {
        }

        @Override
        public void onFinish(Bundle parameter) {
        }

        @Override
        public void onSubProcess(int percent, int subPercent, Bundle parameter) {
        }

        @Override
        public void onTaskEvent(final TaskInfo info) {
        LogUtil.d(TAG, "onTaskEvent " + info);
        // The result code may be absent, and both branches treat null as not successful.
        final ResultCode resultCode = (ResultCode) info.params.get("key_task_result");
        // DEFAULT-holder events report a whole backup task; only statuses 4 and 6 are acted on.
        if (info.holderType.equals(MessageCenter.HolderType.DEFAULT)) {
            switch (info.status) {
                case 4:
                case 6:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // only handle tasks started from this screen
                            if (uuidSet.remove(info.extra)) {
                                resetSelectionState();
                                DialogUtil.dismissDialog();

                                // The success toast appears only for status 4 with a successful
                                // result; status 6 or a failure just clears the selection and
                                // dismisses the dialog.
                                if (info.status == 4) {
                                    if (resultCode != null && resultCode.isSuccess()) {
                                        Toast.makeText(LocalPhotosActivityV6.this, R.string.v6_photo_manager_pre_backup_success, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                        }
                    });
                    break;
            }
        } else if (info.holderType.equals(MessageCenter.HolderType.PHOTO)
                    && info.taskType.ordinal() == TaskHolder.TaskType.BACK.ordinal()) {
            // PHOTO-holder backup events describe a single image; events without task info or an
            // image are dropped.
            PhotoTaskInfo photoTaskInfo = PhotoTaskInfo.getPhotoTaskInfo(info.extra);
            if (photoTaskInfo != null) {
                ImageInfo imageInfo = photoTaskInfo.getImageInfo();
                if (imageInfo != null) {
                    final ImageInfo image = imageInfo;
                    final int status = info.status;
                    // Status and result are copied into final locals because the Runnable runs
                    // later on the UI thread.
                    final boolean result = (resultCode == null) ? false : resultCode.isSuccess();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Status 1 marks the image as queued in both tabs, status 4 finishes
                            // it on success and cancels it on failure, and status 6 always cancels
                            // it.
                            switch (status) {
                            case 1:
                                photoNewFragment.onImageTaskAdd(image);
                                photoAllFragment.onImageTaskAdd(image);
                                break;
                            case 4:
                                if (result) {
                                    photoNewFragment.onImageTaskFinish(image);
                                    photoAllFragment.onImageTaskFinish(image);
                                } else {
                                    photoNewFragment.onImageTaskCancel(image);
                                    photoAllFragment.onImageTaskCancel(image);
                                }
                                break;
                            case 6:
                                photoNewFragment.onImageTaskCancel(image);
                                photoAllFragment.onImageTaskCancel(image);
                                break;
                            }
                        }
                    });
                }
            }
        }

    }
    };

    private void onGetRunningTasks(List<PhotoTaskInfo> taskInfoList) {
        // A null list means there is nothing to mark. Each running task's image is marked as
        // queued in both tabs, as a status-1 event would be.
        if (taskInfoList == null) return;
		for (PhotoTaskInfo taskInfo : taskInfoList) {
			ImageInfo imageInfo = taskInfo.getImageInfo();
			photoNewFragment.onImageTaskAdd(imageInfo);
			photoAllFragment.onImageTaskAdd(imageInfo);
		}
    }
}
