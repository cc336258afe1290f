/*
 * Pages through cloud images full-screen. It starts from the file passed in the launch intent and
 * fills the pager with the image list the view model returns for queryChildFiles. Every result
 * arrives through view-model LiveData observed in initData: image lists, refreshed file details,
 * delete outcomes and download pre-task results. Three of the handlers clear and re-register their
 * observer when done. Toolbar buttons act on the single file at mCurrentIndex, which page
 * selection keeps in step with the title. A download passes a storage-permission check, then a
 * network check where mobile data may raise an hourly traffic warning, then a restore pre-task
 * whose result starts the actual sync or opens the storage-space page.
 */
package com.lenovo.leos.cloud.sync.clouddisk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.task.filetasks.FilesRestorePreTask;
import com.lenovo.leos.cloud.lcp.task.filetasks.SyncData;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionDialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.util.StandardDialogFragment;
import com.lenovo.leos.cloud.sync.clouddisk.controller.LcgFileOperationDialogFragment;
import com.lenovo.leos.cloud.sync.clouddisk.model.LeDiskViewModel;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack;
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment;
import com.lenovo.leos.cloud.v5track.V5TraceEx;
import com.syteza.filemanager.sync.LcgFS;
import com.syteza.filemanager.sync.LcgFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class CloudPhotoViewActivity extends PhotoViewActivity implements PayFinishCallBack {


    public static final String COM_ZUI_FILEMANAGER_PHOTOVIEW_CLOUD = "com.syteza.filemanager.photoview.cloud";
    private final static String TAG = "CloudPhotoViewActivity";

    /**
     * Backs the pager adapter, and mCurrentIndex indexes into it. It holds just the launch file
     * until the queried list replaces it.
     */
    protected List<LcgFile> mFileList = new ArrayList<LcgFile>();

    /**
     * Page name from the KEY_EXTRA intent extra, sent only with the content-show tracking event.
     */
    protected String pn;
    private LeDiskViewModel viewModel;

    /**
     * Replaces the list while keeping the same file on screen. The file at mCurrentIndex is
     * captured before clearing, then found again in the new list with indexOf, which relies on
     * LcgFile equality. For example, if that file sits at position 7 of the returned list, the
     * pager jumps there without animation and mCurrentIndex becomes 7. If the old index lay
     * outside the list, or the file is absent from the new one, the index is left as it was.
     * Non-success results are only logged.
     */
    private void onGetImages(Result<List<LcgFile>> imagesResult) {
        if (imagesResult instanceof Result.Success) {
            List<LcgFile> imageList = ((Result.Success<List<LcgFile>>)imagesResult).getData();
            if (imageList != null) {
                LcgFile currentFile = null;
                if (mCurrentIndex < mFileList.size() && mCurrentIndex >= 0) {
                    currentFile = mFileList.get(mCurrentIndex);
                }
                mFileList.clear();
                mFileList.addAll(imageList);
                mPhotoPagerAdapter.refresh(mFileList);
                if (currentFile != null) {
                    int index = imageList.indexOf(currentFile);
                    if (index >= 0) {
                        mViewPager.setCurrentItem(index, false);
                        mCurrentIndex = index;
                    }
                }
            }
        } else {
            LogUtil.e(TAG, "onGetImages " + imagesResult);
        }
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Obtains the activity-scoped LeDiskViewModel through Koin, so a recreated activity gets
        // the same view model and its LiveData.
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(LeDiskViewModel.class), null, null);
        viewModel.getPreTaskResult().observe(this, this::onRestorePreTaskResult);
        viewModel.getOpLiveData().observe(this, this::onDeleteResult);
        viewModel.getSubFiles().observe(this, this::onGetImages);
        viewModel.getLcgFileLiveData().observe(this, this::onLcgFileFresh);

        // The index defaults to 0. The launch file is required, and without it this method throws
        // at once.
        mCurrentIndex = getIntent().getIntExtra("com.lenovo.leos.cloud.sync.photoview.list.index", 0);
        LcgFile originFile = getIntent().getParcelableExtra(COM_ZUI_FILEMANAGER_PHOTOVIEW_CLOUD);
        if (originFile == null) {
            throw new IllegalArgumentException("CloudPhotoViewActivity must have LcgFile");
        }
        pn = getIntent().getStringExtra("KEY_EXTRA");
        Collections.addAll(mFileList, originFile);
        V5TraceEx.INSTANCE.contentShowEvent("__CONTENT__",pn,"CloudFile",null,
                StringUtils.getFileExtension(originFile.getName()),null);
        // Child files are queried only on a fresh start. After recreation, LiveData hands its
        // latest list to the newly registered onGetImages observer.
        if (savedInstanceState == null) {
            viewModel.queryChildFiles(originFile);
        }
    }

    @Override
    public void initToolbar() {
        mToolBar = findViewById(R.id.view_toolbar);
        // The collect action is hidden for cloud files.
        findViewById(R.id.rl_collect).setVisibility(View.GONE);

        int[] items = new int[] {
                R.id.item_share_parent,
                R.id.item_detail_parent,
                R.id.item_download_parent,
                R.id.item_delete_parent
        };

        // Delete and download stop when currentNetworkEnv returns -1, which has already shown the
        // no-network toast. Detail asks the view model to refresh the file, and the answer arrives
        // in onLcgFileFresh.
        View.OnClickListener onClickListener = view -> {
            switch (view.getId()) {
                case R.id.item_delete_parent:
                    if (currentNetworkEnv() == -1) {
                        return;
                    }
                    delete(getCurrentFiles());
                    break;
                case R.id.item_detail_parent:
                    LcgFile currentFile = getCurrentFile();
                    if (currentFile != null) {
                        viewModel.refreshFile(currentFile);
                    } else {
                        LogUtil.e(TAG, "detail current file is null");
                    }
                    break;
                case R.id.item_download_parent:
                    if (currentNetworkEnv() == -1) {
                        return;
                    }
                    startDownLoad(getCurrentFiles(), currentNetworkEnv());
                    break;
                case R.id.item_share_parent:
                    share(getCurrentFiles());
                    break;
            }
        };

        for (int item : items) {
            findViewById(item).setOnClickListener(onClickListener);
        }
    }

    /**
     * Shows the details dialog for the refreshed file. In finally it clears the LiveData through
     * LiveDataKt.clear and registers this observer again, so re-registration happens even if
     * showing the dialog throws.
     */
    private void onLcgFileFresh(LcgFile lcgFile) {
        try {
            showDetailDialog(lcgFile);
        } finally {
            LiveDataKt.clear(viewModel.getLcgFileLiveData(), this);
            viewModel.getLcgFileLiveData().observe(this, this::onLcgFileFresh);
        }
    }

    private void showDetailDialog(LcgFile lcgFile) {
        showDialog(LcgFileOperationDialogFragment.newInstance(18, lcgFile));
    }

    private void share(List<LcgFile> lcgFiles) {
        showDialog(new ShareFragment(), new DialogHelper.ArgsBuilder()
                .title(getString(R.string.share))
                .negativeBtn(getString(R.string.cloud_share_cancel_share))
                .positiveBtn(getString(R.string.cloud_share_confirm_share))
                .parcelable(new ShareEntry(lcgFiles, false, -1L, null))
                .build());
    }

    /**
     * Wraps the shown file in a one-element list, or returns an empty list when mCurrentIndex is
     * outside mFileList.
     */
    private List<LcgFile> getCurrentFiles() {
        LcgFile currentFile = getCurrentFile();
        if (currentFile == null) {
            return Collections.emptyList();
        }
        List<LcgFile> list = new ArrayList<LcgFile>();
        list.add(currentFile);
        return list;
    }

    private LcgFile getCurrentFile() {
        if (mCurrentIndex < mFileList.size() && mCurrentIndex >= 0) {
            return mFileList.get(mCurrentIndex);
        }
        return null;
    }

    /**
     * Called on page selection and after deletes. It stores the index even when it is out of
     * range, but updates the title only for a valid index.
     */
    private void selected(int newIndex) {
        mCurrentIndex = newIndex;
        if (mCurrentIndex >= 0 && mCurrentIndex < mFileList.size()) {
            LcgFile current = mFileList.get(newIndex);
            mActionbarTitle.setText(current.getName());
        } else {
            LogUtil.e(TAG, "selected out position " + newIndex);
        }
    }

    @Override
    public void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.vp_pager);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mPhotoPagerAdapter = new PhotoPagerAdapter(this, mFileList);
        mViewPager.setAdapter(mPhotoPagerAdapter);
        // Keeps two pages on each side of the current one loaded.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setCurrentItem(mCurrentIndex);
    }

    @Override
    public void initActionbar() {
        mActionBar = findViewById(R.id.view_actionbar);
        mActionbarBack = findViewById(R.id.view_actionbar_back);
        mActionbarBack.setOnClickListener(view -> onBackPressed());
        mActionbarTitle = (TextView) findViewById(R.id.view_actionbar_title);
        LcgFile current = mFileList.get(mCurrentIndex);
        mActionbarTitle.setText(current.getName());
    }

    @Override
    public int getResId() {
        return R.layout.activity_cloud_photo_view;
    }

    @Override
    public void onPermissionCancel(String[] permissions) {
        super.onPermissionCancel(permissions);
        V5TraceEx.INSTANCE.clickEventWindow(getPageInfo(), "Give_Up", "LeDrive",
                "NO_Authority",null);
    }

    /**
     * Downloads only if every requested permission was granted, and tracks the outcome as
     * authorize or give up either way. The network environment is read afresh at this point.
     */
    @Override
    public void onPermissionResult(String[] permissions, Boolean[] results) {
        boolean result = true;
        for (Boolean b : results) {
            result = result && b == true;
        }
        if(result){
            V5TraceEx.INSTANCE.clickEventWindow(getPageInfo(), "To_Authorize", "LeDrive",
                    "NO_Authority",null);
            startDownLoadHasPermission(getCurrentFiles(), currentNetworkEnv());
        }else {
            V5TraceEx.INSTANCE.clickEventWindow(getPageInfo(), "Give_Up", "LeDrive",
                    "NO_Authority",null);
        }
    }

    /**
     * First gate of the download path. Without storage permission it shows the permission dialog
     * and stops, leaving onPermissionResult to continue. Otherwise it goes straight to the network
     * check.
     */
    protected void startDownLoad(List<LcgFile> files, int networkEnv) {
        //打开存储空间权限
        if (!ExternalStorageHelper.hasStoragePermissions(this)) {
            showDialog(new PermissionDialogFragment(),
                    new DialogHelper.ArgsBuilder()
                            .title(getResources().getString(R.string.cloud_disk_file_permission_dialog_title))
                            .message(getResources().getString(R.string.cloud_disk_file_download))
                            .permissionType(6)
                            .build());
            V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__",getPageInfo(), "NO_Authority",
                    "LeDrive", null);
            return;
        }
        startDownLoadHasPermission(files, networkEnv);
    }

    /**
     * Answers the mobile-data warning tagged "Traffic". Confirming downloads the current file with
     * environment 0. Any other answer clears the stored warning time, so the warning appears again
     * on the next attempt.
     */
    @DialogEvent(anchor = "Traffic")
    void onTrafficDialogClick(DialogFragment dialogFragment, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            downloadFile(getCurrentFiles(), 0);
        }else{
            resetTrafficDuration();
        }
        dialogFragment.dismiss();
    }

    /**
     * Wi-Fi (1) downloads directly. Mobile data (0) shows the traffic warning at most once an
     * hour, as decided by checkShowTrafficDuration, and within that hour downloads without asking.
     * Any other value, such as -1, does nothing.
     */
    private void startDownLoadHasPermission(List<LcgFile> files, int networkEnv) {
        if (networkEnv == 1) {
            downloadFile(files, networkEnv);
        } else if (networkEnv == 0) {
            if(checkShowTrafficDuration()) {
                String download = getString(R.string.download);
                showDialog(new StandardDialogFragment(),
                        new DialogHelper.ArgsBuilder()
                                .title(getString(R.string.net_work_warning_title))
                                .message(getString(R.string.net_work_warning_content, download))
                                .positiveBtn(getString(R.string.continue_download, download))
                                .negativeBtn(getString(android.R.string.cancel))
                                .anchor("Traffic")
                                .build());
            }else {
                downloadFile(files, networkEnv);
            }
        }
    }

    /**
     * Handles the restore pre-task reply. Action 2 is the download started by downloadFile, so a
     * success there launches the sync and shows a toast. An error with result code 11 opens the
     * storage-space page, and other outcomes are dropped. The loading dialog is dismissed first,
     * and the observer is cleared and re-registered in finally.
     */
    private void onRestorePreTaskResult(LeDiskViewModel.PreTaskEntry<LcgFile, String> preTaskEntry) {
        dismissDialog();
        try {
            Result<Collection<SyncData<LcgFile, String>>> result = preTaskEntry.getResult();
            if (result instanceof Result.Success) {
                if (preTaskEntry.getAction() == 2) {
                    realStartDownLoad(((Result.Success<Collection<SyncData<LcgFile, String>>>)result).getData(), preTaskEntry.getNetworkEnv());
                    ToastUtil.showMessage(this, R.string.download_toast);
                }
            } else {
                if (result instanceof Result.Error) {
                    Result.Error error = (Result.Error) result;
                    if(error.getResultCode() == 11){
                        goSpaceTipsPage();
                    }
                }
            }
        } finally {
            LiveDataKt.clear(viewModel.getPreTaskResult(), this);
            viewModel.getPreTaskResult().observe(this, this::onRestorePreTaskResult);
        }
    }

    /**
     * Only prepares the download. The view model runs the restore pre-task against the root
     * directory and reports back through onRestorePreTaskResult.
     */
    private void downloadFile(List<LcgFile> lcgFiles, int networkEnv) {
        viewModel.startRestorePreTask(2, lcgFiles, getRootDirectory(), networkEnv);
    }

    /**
     * Source files are collected from the tasks only to build the tracking info sent with the
     * sync.
     */
    private void realStartDownLoad(Collection<SyncData<LcgFile, String>> tasks, int networkEnv) {
        List<LcgFile> lcgFiles = new ArrayList<LcgFile>();
        for (SyncData<LcgFile, String> task : tasks) {
            lcgFiles.add(task.source);
        }
        FilesRestorePreTask.startSync(this, tasks, networkEnv,
                new TrackEvent().setParamSourcePN(getPageInfo())
                        .setParamForm(NStorageDetailFragment.Companion.generateInfo(lcgFiles)));
    }

    /**
     * A payment result code of 0 restarts the whole download path for the current file, permission
     * check included.
     */
    @Override
    public void onPayFinish(int resultCode, String msg, Object data) {
        if (resultCode == 0) {
            startDownLoad(getCurrentFiles(), currentNetworkEnv());
        }
    }

    /**
     * Passes the size needed and the space available from the disk instance to the storage-space
     * page.
     */
    private void goSpaceTipsPage() {
        new SpaceWebViewDialogFragment()
                .setSpaceInfo(LcgFS.diskInstance.needSize,LcgFS.diskInstance.available())
                .setEventType(3)
                .setPageFrom(getPageInfo())
                .show(getSupportFragmentManager(), SpaceWebViewDialogFragment.class.getSimpleName());
    }

    /**
     * Returns true and stamps the current time when more than an hour (1000 × 60 × 60 = 3,600,000
     * ms) has passed since the stored stamp, and returns false otherwise. With no stamp stored,
     * the default 0 makes the first call true. The stamp is written before the user answers, which
     * is why declining the warning resets it.
     */
    private Boolean checkShowTrafficDuration(){
        SharedPreferences setting = getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
        long traffic_duration = setting.getLong("traffic_duration",0L);
        if ((System.currentTimeMillis() - traffic_duration)> 1000L * 60 * 60) {
            setting.edit().putLong("traffic_duration",System.currentTimeMillis()).apply();
            return true;
        }
        return false;
    }

    private void resetTrafficDuration(){
        SharedPreferences setting = getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
        setting.edit().putLong("traffic_duration",0L).apply();
    }

    /**
     * Returns 1 on Wi-Fi, 0 on any other connection, and -1 with a toast when no network is
     * available.
     */
    protected int currentNetworkEnv() {
        if (NetworksUtil.isNetworkAvailable(this)) {
            if (Networks.isWIFI(this)){
                return 1;
            }else{
                return 0;
            }

        } else {
            Toast.makeText(this, R.string.network_unavaible, Toast.LENGTH_SHORT).show();
        }
        return -1;
    }

    /**
     * Confirming the dialog tagged "DELETE" deletes the file shown at the moment of confirming.
     */
    @DialogEvent(anchor = "DELETE")
    void onDeleteWarningDialogClick(DialogFragment dialogFragment, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            deleteAnyway(getCurrentFiles());
        }
        dialogFragment.dismiss();
    }

    /**
     * Asks for confirmation only when the list is non-null. The deletion itself runs from
     * onDeleteWarningDialogClick.
     */
    public void delete(List<LcgFile> lcgFiles) {
        if (lcgFiles == null){
            LogHelper.d(TAG, "delete empty");
            return;
        }

        String title = getString(R.string.delete_file);
        showDialog(new StandardDialogFragment(),
                new DialogHelper.ArgsBuilder()
                        .title(title)
                        .positiveBtn(getString(R.string.delete))
                        .negativeBtn(getString(android.R.string.cancel))
                        .anchor("DELETE")
                        .build());
    }

    /**
     * Handles only op 11 results as deletes. On success it sets RESULT_OK for the caller, removes
     * the deleted files in the extra from mFileList, refreshes the pager and updates the title for
     * the same index. If the list is now empty, the activity finishes. For example, deleting the
     * last of three images at index 2 leaves two, so selected(2) finds no file and logs.
     */
    private void onDeleteResult(LeDiskViewModel.OpEntry opEntry) {
        dismissDialog();
        try {
            if (opEntry.getOp() == 11) {
                if (opEntry.getResult().isSuccess()) {
                    setResult(RESULT_OK);
                    if (opEntry.getExtra() != null) {
                        mFileList.removeAll((List<LcgFile>)opEntry.getExtra());
                        mPhotoPagerAdapter.refresh(mFileList);
                        selected(mCurrentIndex);
                    }

                    if (mFileList.isEmpty()) {
                        finish();
                    }
                }
            } else {
                LogUtil.w(TAG, "onDeleteResult " + opEntry.getOp());
            }
        } finally {
            LiveDataKt.clear(viewModel.getOpLiveData(), this);
            viewModel.getOpLiveData().observe(this, this::onDeleteResult);
        }
    }

    /**
     * Shows a loading dialog, which onDeleteResult dismisses, then asks the view model to delete.
     */
    private void deleteAnyway(List<LcgFile> lcgFiles) {
        if (lcgFiles == null) {
            LogHelper.d(TAG, "delete empty");
            return;
        }
        showLoadingDialog(getString(R.string.loading));
        viewModel.deleteAnyway(lcgFiles);
    }

    protected String getRootDirectory() {
        return viewModel.getRootDirectory();
    }
}
