/*
 * Lets the user pick local photos to back up on two pages, timeline and album, held in a ViewPager
 * kept in step with a TopSlidebar tab bar. With the disk-upload extra set, it first sets the disk
 * upload path from the intent. A ProcessListener registered in onCreate and removed in onDestroy
 * forwards photo task events to the album page on the UI thread, and running tasks from the view
 * model go to the same page. refreshCloudSpace runs a background task that compares the timeline
 * page's chosen size with free cloud space, then either opens the sync screen or offers more
 * space.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lenovo.base.lib.ex.AsyncTaskEx;
import com.lenovo.base.lib.ui.StatusBarUtil;
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.ResultCode;
import com.lenovo.leos.cloud.lcp.TaskCenterManager;
import com.lenovo.leos.cloud.lcp.common.ProcessListener;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v3.PhotoSyncStateActivity;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.compnent.v4.TopSlidebar;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.view.v54.BottomWebViewDialogFragment;
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack;
import com.lenovo.leos.cloud.sync.disk.session.ExploreStack;
import com.lenovo.leos.cloud.sync.disk.util.DiskStorageUtil;
import com.lenovo.leos.cloud.sync.photo.fragment.BaseFragment;
import com.lenovo.leos.cloud.sync.photo.fragment.PhotoAlbumFragment;
import com.lenovo.leos.cloud.sync.photo.fragment.PhotoTimeFragment;
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel;
import com.lenovo.leos.cloud.sync.photo.task.StatisticsChooseSizeTask;
import com.lenovo.leos.cloud.sync.photo.util.checksum.AutoImageChecksumFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

/**
 * 照片备份界面
 */
public class PhotosBackupActivity extends BaseActivity implements ISupportPageReport {
    public static final String TAG = "PhotosBackupActivity";
    /**
     * Boolean intent extra, false when absent, that switches the screen to disk-upload mode: the
     * upload path is set from the intent, the title changes, and both pages are told through
     * setDiskUpload.
     */
    public static final String EXTRA_IS_DISK_UPLOAD = "RELOAD_ALBUM_ID";
    /**
     * Request code whose RESULT_OK return makes onActivityResult close this screen.
     */
    protected static final int REQ_CODE_BACKUP = 0;
    private ViewPager viewPager;
    /**
     * 相机、相册切换标签
     */
    protected TopSlidebar mToggleButton;
    /**
     * Set from the intent in onCreateBody before the pages are built, so each page receives it
     * through setDiskUpload.
     */
    private boolean isDiskUpload;
    private PhotoAlbumFragment photoAlbumFragment;
    /** The camera (timeline) page, first of the two tabs. */
    private PhotoTimeFragment photoTimeFragment;
    /**
     * Holds the two pages in tab order, timeline at index 0 and album at index 1; tab indexes,
     * pager positions and the top-right button all index into it.
     */
    private List<BaseFragment> fragments;
    /**
     * Kept so that onDestroy unregisters with the same parameters that onCreate registered with.
     */
    private TaskParams.Photo taskParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskParams = new TaskParams.Photo(this, TaskHolder.TaskType.BACK);
        // Listens to photo backup tasks for the lifetime of this screen; onDestroy undoes the
        // registration.
        TaskCenterManager.registerListener(taskParams, processListener);
        // PhotoViewModel comes from Koin, scoped to this activity, so the observation below
        // follows this activity's lifecycle.
        PhotoViewModel viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(PhotoViewModel.class), null, null);
        viewModel.getBackupRunningTasks().observe(this, this::onGetRunningTasks);
        // Each list that is delivered marks its photos as in progress on the album page through
        // onGetRunningTasks.
        viewModel.queryBackupRunningTasks();
    }

    @Override
    protected void onDestroy() {
        TaskCenterManager.unRegisterListener(taskParams, processListener);
        super.onDestroy();
    }

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_photo_backup_layout);
        // The path setup in init runs only in disk-upload mode, and it runs before the pages are
        // created with the flag.
        isDiskUpload = getIntent().getBooleanExtra(EXTRA_IS_DISK_UPLOAD, false);
        if (isDiskUpload) {
            init();
        }
        initZuiStyle();
        // initView must run before initFragment, because initFragment sets the adapter on the
        // pager that initView finds.
        initView();
        initFragment();
        initTopBar();
        StatusBarUtil.setStatusBarColor(getWindow(), getResources().getColor(R.color.pt_bg_color), true);
    }

    private void init() {
        // The session path arrives as a serialized ExploreStack and is turned into a real path
        // string for DiskStorageUtil; when it is absent, the upload path falls back to
        // initUploadPath.
        String uploadPath = getIntent().getStringExtra("explore_session_content_name");
        //将路径放进杂货铺中
        if (uploadPath != null) {
            ExploreStack stack = ExploreStack.readFromString(uploadPath);
            uploadPath = stack.toRealPathString(true);
            DiskStorageUtil.setUploadPath(uploadPath);
        } else {
            DiskStorageUtil.initUploadPath();
        }
    }

    private void initTopBar() {
        if (isDiskUpload)
            this.setTitle(R.string.disk_backup_photo);
        else
            this.setTitle(R.string.action_backup);
        // Leaving through the top-left button does the same work as onBackPressed: it starts a
        // checksum compare and marks the local photo preload dirty before finishing.
        this.setOnClickTopLeftlistener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AutoImageChecksumFactory.getInstance().startChecksumCompare(ApplicationUtil.getAppContext(), true);
                PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_PHOTO");
                finish();
            }
        });

        this.setOnClickTopRightImagelistener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles selection on whichever page is showing, found by using the pager's
                // current index into fragments.
                BaseFragment fragment = fragments.get(viewPager.getCurrentItem());
                fragment.toggleChecked();
            }
        });
    }

    /**
     * 点击后退按钮时
     */
    @Override
    public void onBackPressed() {
        // Mirrors the top-left button's handler, so both ways out behave alike.
        AutoImageChecksumFactory.getInstance().startChecksumCompare(ApplicationUtil.getAppContext(), true);
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_PHOTO");
        super.onBackPressed();
    }

    public void initView() {
        viewPager = (ViewPager) findViewById(R.id.photo_view_pager);
        mToggleButton = (TopSlidebar) findViewById(R.id.photo_tab);

        // Tab 0 is the camera (timeline) tab and tab 1 the album tab, matching the order in which
        // initFragment adds the pages.
        mToggleButton.initInflater(getString(R.string.photo_backup_tab_camera), getString(R.string.photo_backup_tab_album));
        // Tab taps move the pager and page changes update the tab, so the two stay in step either
        // way.
        mToggleButton.setOnSlideBarChangeListener(new TopSlidebar.OnSlideBarChangeListener() {
            @Override
            public void onSlideBarChanged(int which) {
                viewPager.setCurrentItem(which);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mToggleButton.clickTabState(position);
                BaseFragment fragment = fragments.get(position);
                // Only an attached page is asked to show its check-all button; a page the adapter
                // has not added yet is skipped.
                if (fragment.isAdded()) {
                    fragment.showCheckAllButton();
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from REQ_CODE_BACKUP closes this screen; any other result
        // leaves it open.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_CODE_BACKUP) {
                finish();
            }
        }
    }

    public void initFragment() {
        // The list is built once; later calls reuse the same fragment instances and only set a new
        // adapter.
        if (fragments == null) {
            fragments = new ArrayList<BaseFragment>();
            photoTimeFragment = new PhotoTimeFragment();
            photoTimeFragment.setDiskUpload(isDiskUpload);
            fragments.add(photoTimeFragment);
            photoAlbumFragment = new PhotoAlbumFragment();
            photoAlbumFragment.setDiskUpload(isDiskUpload);
            fragments.add(photoAlbumFragment);
        }
        viewPager.setAdapter(new PhotoFragmentPagerAdapter(getSupportFragmentManager(), fragments));
    }

    /**
     * Pager adapter over the shared fragments list: positions map straight to list indexes, and
     * the count is the list size.
     */
    class PhotoFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private List<BaseFragment> fragments;

        public PhotoFragmentPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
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

        /**
         * Returning POSITION_NONE for every item makes the pager drop and rebuild its pages
         * whenever notifyDataSetChanged is called.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Only onTaskEvent acts; the start, progress and finish callbacks are ignored.
     */
    private ProcessListener processListener = new ProcessListener() {
        @Override
        public void onStart(Bundle bundle) {

        }

        @Override
        public void onProcess(int i, Bundle bundle) {

        }

        @Override
        public void onSubProcess(int i, int i1, Bundle bundle) {

        }

        @Override
        public void onFinish(Bundle bundle) {

        }

        @Override
        public void onTaskEvent(TaskInfo info) {
            LogUtil.d(TAG, "onTaskEvent " + info);
            // Events for other holder types, and photo events without an ImageInfo, are ignored.
            if (info.holderType.equals(MessageCenter.HolderType.PHOTO)) {
                PhotoTaskInfo photoTaskInfo = PhotoTaskInfo.getPhotoTaskInfo(info.extra);
                if (photoTaskInfo.getImageInfo() == null)
                    return;
                final ImageInfo imageInfo = photoTaskInfo.getImageInfo();
                final int status = info.status;
                // A missing task result counts as failure, so a finished task with no result code
                // is treated like a cancel.
                ResultCode code = (ResultCode) info.params.get("key_task_result");
                final boolean result = code == null ? false : code.isSuccess();
                // The values are copied into finals and the album page is updated only on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 1: 任务添加, 4: 任务结束, 6: 任务取消
                        switch (status) {
                            case 1:
                                photoAlbumFragment.onImageTaskAdd(imageInfo);
                                break;
                            case 6:
                                photoAlbumFragment.onImageTaskCancel(imageInfo);
                                break;
                            case 4:
                                // A finished task that failed is handed to the album page as a
                                // cancel, not a finish.
                                if (result) {
                                    photoAlbumFragment.onImageTaskFinish(imageInfo);
                                } else {
                                    photoAlbumFragment.onImageTaskCancel(imageInfo);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

            }
        }
    };

    /**
     * Marks each running task's photo as added on the album page; a null list, a null entry or an
     * entry without an ImageInfo is skipped.
     */
    private void onGetRunningTasks(List<PhotoTaskInfo> taskInfoList) {
        if (taskInfoList==null)
            return;
        for (PhotoTaskInfo photoTaskInfo : taskInfoList) {
            if (photoTaskInfo == null || photoTaskInfo.getImageInfo() == null)
                continue;
            ImageInfo imageInfo = photoTaskInfo.getImageInfo();
            photoAlbumFragment.onImageTaskAdd(imageInfo);
        }
    }

    /**
     * Asked by the timeline page once signed in: the size of its chosen photos is checked against
     * the free cloud space. When isBackup and they fit, they are backed up into the page's album
     * on PhotoSyncStateActivity; otherwise the space offer is shown. uiEvent and taskEvent name
     * the click and the finish that the sync screen tracks.
     */
    public void refreshCloudSpace(boolean isBackup, String uiEvent, String taskEvent) {
        // Each call starts a new task; the re-check after payment also goes through here.
        new CloudSpaceTask(uiEvent, taskEvent).execute(isBackup);
    }

    /**
     * The only parameter is a single Boolean isBackup; the result is {total, available} cloud
     * sizes, or {-1, -1} when anything in the work throws.
     */
    private class CloudSpaceTask extends AsyncTaskEx<Boolean, Void, long[]> {
        private final String uiEvent;
        private final String taskEvent;
        private boolean isBackup;
        /**
         * Size of the timeline page's chosen photos; it stays 0 when isBackup is false and is
         * compared with available space in onPostExecute.
         */
        private long possibleSize;

        CloudSpaceTask(String uiEvent, String taskEvent) {
            this.uiEvent = uiEvent;
            this.taskEvent = taskEvent;
        }

        @Override
        protected long[] doInBackground(Boolean... isBackups) {
            long[] result = new long[2];
            // Only the first argument is read.
            isBackup = isBackups[0];
            try {
                if (isBackup) {
                    possibleSize = new StatisticsChooseSizeTask(getApplicationContext(),
                            photoTimeFragment.getBackupChoosers()).getAllChoosesSize();
                }
                // {total, available}
                result = UserSpaceUtil.getCloudSize();
            } catch (Exception e) {
                LogUtil.w(e);
                // On failure both sizes are set to -1; onPostExecute clamps them to 0, which leads
                // to the space offer rather than the sync screen.
                result[0] = -1;
                result[1] = -1;
            }
            return result;
        }

        @Override
        protected void onPostExecute(long[] result) {
            super.onPostExecute(result);
            // Non-positive sizes become 0, so a failed query can never pass the fit check below.
            long total = result[0] > 0 ? result[0] : 0;
            long available = result[1] > 0 ? result[1] : 0;
            // A plain refresh (isBackup false) or a closing screen stops here, before the dialog
            // is dismissed.
            if (!isBackup || isFinishing()) {
                return;
            }
            DialogUtil.dismissDialog();
            // Backup goes ahead only when space is known and positive and the chosen size is
            // strictly under what is free; for example, total 100, available 50 and chosen 30
            // opens the sync screen, while chosen 50 or 60 shows the offer.
            if (total > 0 && available > 0 && possibleSize < available) {
                Intent intent = new Intent(PhotosBackupActivity.this, PhotoSyncStateActivity.class);
                intent.putExtra("data_is_backup", true);
                intent.putExtra("PROBLEM_RESOVLER_TRACK_TYPE", taskEvent);
                intent.putExtra("TRACK_CLICK_EVENT", uiEvent);
                intent.putExtra("extra_key_album", (Serializable) photoTimeFragment.getBackupAlbum());
                // The sync screen reads the choosers from this holder.
                ChooserUtils.setPassChooser(photoTimeFragment.getBackupChoosers());
                startActivity(intent);
                // This screen closes once the sync screen has been started.
                finish();
            } else {
                // The offer receives the chosen size and the free space.
                new BottomWebViewDialogFragment().setSpaceInfo(possibleSize, available)
                        .setPageFrom("PhotoAlbum")
                        .setPayFinishCallBack(new PayFinishCallBack() {
                            @Override
                            public void onPayFinish(int code, String info, Object extra) {
                                // Paid: check again, which backs up if the space now fits.
                                if (code == 0) {
                                    refreshCloudSpace(true, uiEvent, taskEvent);
                                }
                            }
                        })
                        .show(getSupportFragmentManager(), BottomWebViewDialogFragment.class.getSimpleName());
            }
        }
    }

    @Override
    public String pageNameReport() {
        // Fixed page name reported through ISupportPageReport.
        return "PhotoAlbum_L";
    }
}
