/*
 * Lists the files of one local storage category and lets the user browse folders, search, sort,
 * multi-select and upload, with upload progress shown on the rows. Navigation goes through
 * fetchLocalList, which records the new path and asks the view model to load it. The result comes
 * back through the LiveData observer registered in onViewCreated and runs through
 * onLoadFilesResult into mAllLocalItems, then into mAllFiles and mCurrentFiles, then into
 * updateView and onPostFetchFileList. mAllFiles holds the full listing, while mCurrentFiles is the
 * visible and possibly filtered subset that FileAdapter renders. Thumbnails and folder captions
 * are fetched on the AsyncInfoFetcher background thread and cached in mThumbnailCache and
 * mPathCommentCache. Subclasses supply getStorageName and can override the update* row binders and
 * the hook methods.
 */
package com.lenovo.leos.cloud.sync.clouddisk;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.IProgressEvent;
import com.lenovo.leos.cloud.lcp.common.ProgressEvent;
import com.lenovo.leos.cloud.lcp.common.ProgressEventHelper;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.StorageFactory;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.VrtlPath;
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseActivity;
import com.lenovo.leos.cloud.sync.clouddisk.controller.DetailFragmentFactory;
import com.lenovo.leos.cloud.sync.clouddisk.controller.DirectoryInfo;
import com.lenovo.leos.cloud.sync.clouddisk.controller.FileIcon;
import com.lenovo.leos.cloud.sync.clouddisk.controller.OpenFile;
import com.lenovo.leos.cloud.sync.clouddisk.model.LeDiskViewModel;
import com.lenovo.leos.cloud.sync.clouddisk.utils.ConversionUtils;
import com.lenovo.leos.cloud.sync.clouddisk.utils.GetFilesThreadPool;
import com.lenovo.leos.cloud.sync.clouddisk.utils.SortHelper;
import com.lenovo.leos.cloud.sync.clouddisk.view.EditModeView;
import com.lenovo.leos.cloud.sync.clouddisk.view.SelectFileView;
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper;
import com.lenovo.leos.cloud.sync.common.util.HideApiUtils;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;
import com.lenovo.leos.cloud.sync.common.widget.FileStatusView;
import com.lenovo.leos.cloud.sync.common.widget.FmGridView;
import com.lenovo.leos.cloud.sync.common.widget.FmSearchView;
import com.lenovo.leos.cloud.sync.common.widget.InterceptLinearLayout;
import com.lenovo.leos.cloud.sync.common.widget.PathNaviBar;
import com.lenovo.leos.cloud.sync.common.widget.SectionView;
import com.lenovo.leos.cloud.v5track.V5TraceEx;
import com.syteza.filemanager.sync.LcgFile;
import com.syteza.filemanager.sync.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AStorageDetailFragment extends NStorageDetailFragment implements IProgressEvent, SelectFileView.Presenter, EditModeView.Presenter {
    public static final String Local_Change = "android.setStatus.action";
    /**
     * Argument keys. newInstance and onCreate write and read the same strings as literals, so
     * renaming one of these constants alone changes neither of them.
     */
    public static final String STORAGE_NAME = "com.syteza.filemanager.storage_name";
    public static final String BEGIN_PATH = "com.syteza.filemanager.begin_path";
    public static final String FOCUS_ITME = "com.syteza.filemanager.focus_item";
    public static final String NEED_UPLOAD = "com.syteza.filemanager.need_upload";
    public static final String NEED_BACKUP = "com.syteza.filemanager.need_backup";
    public static final String TARGET_DIR = "com.syteza.filemanager.target_dir";
    private static final String TAG = "AStorageDetailFragment";
    protected SelectFileView mSelectUploadView;
    protected String mShareType = "*/*";
    protected String mItemFocused = null;
    protected String mLastItemClicked = null;
    protected SortHelper.SortBy mSortBy = SortHelper.SortBy.Name;
    protected boolean mDescOrder = false;
    protected String mCurrentPath = null;
    /**
     * Full listing of the current folder. It is a CopyOnWriteArrayList so that the adapter filter
     * can read it on its worker thread while the UI thread replaces it, and so that
     * removeFileInfos can remove entries while iterating.
     */
    protected final CopyOnWriteArrayList<FileInfo> mAllFiles = new CopyOnWriteArrayList();
    /**
     * Rows currently shown. FileAdapter is built over this list and its getCount and getView read
     * it, so any change needs a notify call afterwards. Filtering, search close and load results
     * change it while holding mCurrentFilesLock.
     */
    protected final ArrayList<FileInfo> mCurrentFiles = new ArrayList();
    /**
     * Staging list. fetchLocalList clears it, and updateLocalData fills it from a load result;
     * updateAllData then copies it into both mAllFiles and mCurrentFiles.
     */
    protected List<FileInfo> mAllLocalItems = new ArrayList();
    protected final Object mCurrentFilesLock = new Object();
    protected IStorage mStorage = null;
    protected Menu mMenu;
    protected FmGridView mFileListView = null;
    protected View mListEmptyView = null;
    protected View mSearchEmptyView = null;
    protected View mSearchMask = null;
    protected PathNaviBar mPathNaviBar = null;
    protected View mPathNaviDivider;
    protected SectionView mPathNaviSection;
    protected Context mContext = null;
    protected FmSearchView mSearchView = null;
    protected View mLoadingBar = null;
    protected boolean mIsSearchMode = false;
    protected boolean mShowLoading = true;
    protected boolean mLocaleChanged = false;
    protected boolean mFontScaleChanged = false;
    protected boolean needUpload = false;
    protected boolean needGoBack = false;
    protected boolean isSelectMode = false;
    /**
     * Thumbnails keyed by file path, created once in onCreate. It is filled on the UI thread by
     * the fetcher's posted callbacks.
     */
    protected LruCache<String, Drawable> mThumbnailCache = null;
    /**
     * Folder captions keyed by path. It is synchronized because the fetcher thread writes to it. A
     * stored null means the lookup already ran and found no name, so updateFileComment will not
     * queue that path again.
     */
    protected Map<String, String> mPathCommentCache = Collections.synchronizedMap(new HashMap());
    protected AsyncInfoFetcher<View> mAsyncInfoThread;
    protected long start = System.currentTimeMillis();
    /**
     * mLastLevel, mLastPath and mFirstLogin drive the page-view tracking in updateView, onResume
     * and trackPageEnd. The level is the segment count from VrtlPath.toStringArray.
     */
    protected int mLastLevel = 0;
    protected String mLastPath = null;
    /**
     * When true, onResume skips both the reload and the tracking restart.
     */
    protected Boolean mIsClosePgae = false;
    protected Boolean mIsClearCache = false;
    protected Boolean mFirstLogin = true;
    private String beginString = "";
    private LcgFile mTargetDir = null;
    private EditModeView mEditModeView = null;
    private View permissionPage = null;
    private FileAdapter mFileAdapter;
    /**
     * Set by fetchLocalList and cleared when a result arrives. While it is true, updateView keeps
     * the empty view invisible so that "no files" does not flash during a load.
     */
    protected boolean mIsFetchingData = false;
    /**
     * Toggled by onResume and onPause; onContentDataChanged ignores notifications while it is
     * false.
     */
    private boolean mEnableProviderMonitor = true;
    /**
     * Maps a folder path to the list's first visible position at the moment that folder was
     * opened. scrollToPositionSpecified reads it to restore the scroll position after going back.
     */
    protected Map<String, Integer> posMap = new HashMap();

    /**
     * Time of the last immediate adapter refresh. It starts at 0, so the first progress event
     * refreshes right away.
     */
    private long lastTime;
    /**
     * Reads the list's current adapter at run time and posts the notify through runOnUiThread, so
     * it can run on any thread. It does nothing once checkActivity fails.
     */
    private Runnable pendingNotifyRunnable = () -> {
        LogUtil.d(TAG, " pendingNotifyRunnable start----------->");
        if (checkActivity()) {
            getActivity().runOnUiThread(((FileAdapter)mFileListView.getAdapter())::notifyDataSetChanged);
        }

    };
    protected Handler mHandler;
    private String mSearchKey;
    private long searchPageStartTimestamp = 0;
    private TextView mActionModeTitle = null;
    private TextView mActionModeSelectBtn = null;
    /**
     * True while selectAll changes many rows, so that the per-row callback does not refresh the
     * action bar for every single item.
     */
    protected boolean mCheckingAll = false;
    /**
     * Remembers that every row was checked. onPostFetchFileList uses it to check all rows again
     * after a reload.
     */
    private boolean mSelectedAll = false;

    /**
     * Protected; instances are built by newInstance through DetailFragmentFactory so that the
     * concrete subclass matches the storage name.
     */
    protected AStorageDetailFragment() {
    }

    private void updateLocalData(List<FileInfo> files) {
        this.mAllLocalItems.clear();
        this.mAllLocalItems.addAll(files);
    }

    /**
     * Replaces both lists with the staged items, then requests an immediate round of task events
     * from ProgressEventHelper.
     */
    private void updateAllData() {
        this.mAllFiles.clear();
        this.mCurrentFiles.clear();
        this.mAllFiles.addAll(this.mAllLocalItems);
        this.mCurrentFiles.addAll(this.mAllLocalItems);
        ProgressEventHelper.Companion.notifyTaskEventImmediately();
    }

    /**
     * A null storage name falls back to EMMC, and the factory chooses the subclass for that name.
     * The select-mode flag is stored under a key that has no constant here, and onCreate reads it
     * back with the same literal.
     */
    public static AStorageDetailFragment newInstance(IStorage.Name storageName, String beginPath, String focusItem, boolean needUpload, boolean needBackup, LcgFile targetDir, boolean isSelectMode) {
        Bundle bundle = new Bundle();
        if (storageName == null) {
            storageName = IStorage.Name.EMMC;
        }

        bundle.putSerializable("com.syteza.filemanager.storage_name", storageName);
        bundle.putString("com.syteza.filemanager.begin_path", beginPath);
        bundle.putString("com.syteza.filemanager.focus_item", focusItem);
        bundle.putBoolean("com.syteza.filemanager.need_upload", needUpload);
        bundle.putBoolean("com.syteza.filemanager.need_backup", needBackup);
        bundle.putParcelable("com.syteza.filemanager.target_dir", targetDir);
        bundle.putBoolean("com.syteza.filemanager.select_mode", isSelectMode);
        AStorageDetailFragment fragment = DetailFragmentFactory.getFragment(storageName);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Events are dropped until the list view exists and while the fragment's user-visible hint is
     * false. Only BACK task events reach the rows. A finished event is reported as 100 so the row
     * moves to IDLE, and the adapter refresh is throttled.
     */
    @Override
    public void onEvent(ProgressEvent event) {
        if (this.mFileListView == null ||  !getUserVisibleHint()) {
            LogUtil.d(TAG, " onEvent : " + event.toString() + "----ignored, , mFileListView : " + this.mFileListView + " , isVisible : " + getUserVisibleHint());
            return;
        }
        super.onEvent(event);
        ListAdapter adapter = this.mFileListView.getAdapter();

        if (adapter instanceof FileAdapter && event.getTaskType() == TaskHolder.TaskType.BACK) {
            LogUtil.d(TAG, event.toString() + ", isRunning : " + event.isRunning());
            ((FileAdapter)adapter).updateFileTransferProgress(event.getUuid(), event.isRunning() ? (double)event.getProgress() : 100.0D);
            this.pendingNotifyDataSetChanged();
        }

    }

    // Notifies the adapter at most once per second; later calls are deferred.
    private void pendingNotifyDataSetChanged() {
        // Example: with lastTime 0, a call at t=5000 runs at once and sets lastTime to 5000. Calls
        // at 5300 and 5800 each cancel the earlier post, so a single refresh runs at 6800. The
        // delayed run does not update lastTime, so a call at 6900 again runs immediately.
        if (System.currentTimeMillis() - this.lastTime > 1000L) {
            this.mHandler.removeCallbacks(this.pendingNotifyRunnable);
            this.pendingNotifyRunnable.run();
            this.lastTime = System.currentTimeMillis();
        } else {
            this.mHandler.removeCallbacks(this.pendingNotifyRunnable);
            this.mHandler.postDelayed(this.pendingNotifyRunnable, 1000L);
        }

    }

    /**
     * Arguments are required, and a missing bundle throws. Because the instance is retained, the
     * lists, caches and fetcher thread survive a configuration change while the views are rebuilt.
     */
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.i(TAG, "onCreate :: savedInstanceState = " + savedInstanceState);
        super.onCreate(savedInstanceState);
        this.mHandler = new Handler();
        this.setRetainInstance(true);
        if (this.getArguments() == null) {
            throw new RuntimeException("no arguments");
        } else {
            this.mItemFocused = this.getArguments().getString("com.syteza.filemanager.focus_item");
            this.needUpload = this.getArguments().getBoolean("com.syteza.filemanager.need_upload", false);
            this.needGoBack = this.getArguments().getBoolean("com.syteza.filemanager.need_backup", false);
            this.mTargetDir = (LcgFile)this.getArguments().getParcelable("com.syteza.filemanager.target_dir");
            this.isSelectMode = this.getArguments().getBoolean("com.syteza.filemanager.select_mode", false);
            // The response Handler is created here on the main thread, so results posted by the
            // fetcher run on the UI thread. getLooper blocks until the thread has its looper, but
            // the worker handler may still be unset at that point, so the queue methods create it
            // themselves when it is null.
            this.mAsyncInfoThread = new AsyncInfoFetcher(new Handler());
            this.mAsyncInfoThread.start();
            this.mAsyncInfoThread.getLooper();
            if (this.mThumbnailCache == null) {
                // The budget is 104857600 bytes, that is 100 MiB. sizeOf charges a bitmap its byte
                // count and any other drawable 10240. Example: a 1000x1000 ARGB_8888 bitmap costs
                // 4,000,000 bytes, so about 26 of them fit before the least recently used ones are
                // evicted.
                this.mThumbnailCache = new LruCache<String, Drawable>(104857600) {
                    protected int sizeOf(String key, Drawable value) {
                        return value instanceof BitmapDrawable ? ((BitmapDrawable)value).getBitmap().getByteCount() : 10240;
                    }
                };
            }
        }
    }

    /**
     * The observer is tied to the view lifecycle. Results are delivered only while a view exists,
     * and recreating the view of this retained fragment does not add a second observer.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel.getFileEntry().observe(getViewLifecycleOwner(), result -> onLoadFilesResult(result));
    }

    /**
     * The storage is resolved with the begin path. beginString falls back to the storage root when
     * the argument is missing or null. mCurrentPath is set only if it is still null, so a retained
     * instance keeps its place. The show-cached preference is removed each time, so cached items
     * start hidden.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        LogUtil.i(TAG, "onActivityCreated :: ");
        this.mContext = this.getActivity();
        this.mStorage = StorageFactory.getStorage(this.mContext, this.getStorageName(), this.getArguments().getString("com.syteza.filemanager.begin_path"));
        this.beginString = this.getArguments().getString("com.syteza.filemanager.begin_path", this.mStorage == null ? "" : this.mStorage.getRootPath());
        if (this.mCurrentPath == null && this.mStorage != null) {
            this.mCurrentPath = this.mStorage.getRootPath();
        }
        SharedPreferences.Editor editor = this.mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE).edit();
        editor.remove("Perference.Setting.ShowCached");
        editor.apply();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Removes every entry whose path equals one of the given paths, duplicates included. Iterating
     * the copy-on-write list walks a snapshot, so removing inside the loop is allowed.
     * mCurrentFiles is left as it is until the next copy or filter, and a null or empty list does
     * nothing.
     */
    public void removeFileInfos(ArrayList<String> paths) {
        LogUtil.i(TAG, "removeFileInfos :: paths = " + paths);
        if (paths != null && !paths.isEmpty()) {
            for (String path : paths) {
                for(FileInfo info : this.mAllFiles) {
                    LogUtil.d(TAG, "removeFileInfos :: info.filePath = " + info.filePath);
                    if (info.filePath.equals(path)) {
                        this.mAllFiles.remove(info);
                    }
                }
            }

        }
    }

    /**
     * mTargetDir comes from the "TargetDir" entry that onSaveInstanceState wrote, or from the
     * argument when there is no saved state. Queued thumbnail and caption requests are dropped
     * because they belonged to earlier views.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LogUtil.i(TAG, "onCreateView ::" + this);
        // Stored so that onPostFetchFileList keeps restored checked items instead of clearing
        // them.
        this.setMRestoreFromBundle(savedInstanceState != null);
        View view = inflater.inflate(R.layout.fragment_storage_detail, container, false);
        LcgFile targetDir;
        this.mSelectUploadView = new SelectFileView(this, this, view, false);
        if (null != savedInstanceState) {
            targetDir = (LcgFile)savedInstanceState.getParcelable("TargetDir");
        } else {
            targetDir = this.mTargetDir;
        }

        this.mTargetDir = targetDir;
        this.mSelectUploadView.updateSelectDir(targetDir);
        this.initListView(view);
        this.mPathNaviBar = (PathNaviBar)view.findViewById(R.id.path_navi_bar);
        this.mPathNaviBar.setHomeClickCallBack(() -> {
            LogUtil.d(TAG, "onClick :: Home back");
            this.backToParentActivity();
        });

        // Search is closed without a refetch because fetchLocalList follows. In select mode,
        // moving to a different folder clears the checked rows first, so a selection never mixes
        // folders.
        this.mPathNaviBar.setNavChangedCallback(path -> {

            this.closeSearch(false);
            this.mIsFetchingData = false;
            if (this.isSelectMode && this.mCurrentPath != null && !this.mCurrentPath.equals(path.getRealPath())) {
                this.mFileListView.clearChoices();
                this.refreshCheckedState();
            }
            LogUtil.d(TAG, " alexmorgan" + mCurrentPath + "--" + this.mPathNaviBar.getPath() + "--" + String.valueOf(path));
            this.fetchLocalList(path.getRealPath(), true, true);
        });
        this.mSearchEmptyView = view.findViewById(R.id.searchEmptyView);
        this.mSearchMask = view.findViewById(R.id.search_mask);
        // Tapping the dimmed mask closes search and refreshes the list.
        this.mSearchMask.setOnClickListener(v -> {
            this.closeSearch(true);
        });
        this.mLoadingBar = view.findViewById(R.id.loading_bar);
        this.permissionPage = view.findViewById(R.id.file_no_permision_layout);
        view.findViewById(R.id.get_file_permission).setOnClickListener(v -> this.showPermissionView());
        this.clearAllCurrentAsyncTasks();
        return view;
    }

    /**
     * Stores the current listing size under the storage name plus a suffix; for example, PIC
     * writes "PIC_last_total_count".
     */
    private void saveQueryCount() {
        SharedPreferences sharedPrf = this.mContext.getSharedPreferences("Perference.LastAccessTime", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor et = sharedPrf.edit();
        et.putLong(this.getStorageName().name() + "_last_total_count", (long)this.mAllFiles.size());
        LogUtil.d(TAG, "saveQueryCount :: mAllFiles.size " + this.mAllFiles.size());
        et.apply();
    }

    public void onStart() {
        LogUtil.i(TAG, "onStart :: ");
        super.onStart();
    }

    /**
     * Without storage permission it shows the permission page and stops there, with no reload.
     * Otherwise it records the visit time with a synchronous commit.
     */
    public void onResume() {
        LogUtil.i(TAG, "onResume ::");
        super.onResume();
        boolean hasPermission = ExternalStorageHelper.hasStoragePermissions(this.getActivity());
        this.showPermission(hasPermission);
        if (!hasPermission) {
            return;
        }
        mIsFetchingData = false;
        SharedPreferences sharedPrf = this.getActivity().getSharedPreferences("Perference.LastAccessTime", Context.MODE_PRIVATE);
        long lastTime = (new Date()).getTime();
        sharedPrf.edit().putLong(this.getStorageName().name(), lastTime).commit();
        this.mListEmptyView.setVisibility(View.GONE);
        this.mSearchEmptyView.setVisibility(View.GONE);
        LogUtil.i(TAG, "onResume : mLocaleChanged = " + this.mLocaleChanged);
        LogUtil.i(TAG, "onResume : mFontScaleChanged = " + this.mFontScaleChanged);
        // Runs once after a flagged locale or font-scale change. It rebuilds the adapter on a font
        // change, removes any stale "dialog_tag" dialog, reopens the search field, and then clears
        // both flags.
        if (this.mLocaleChanged || this.mFontScaleChanged) {
            FileAdapter adapter;
            if (this.mFontScaleChanged) {
                adapter = (FileAdapter)this.mFileListView.getAdapter();
                if (adapter != null) {
                    adapter.clear();
                    if (this.mCurrentFiles != null) {
                        this.mFileListView.setAdapter(new FileAdapter(this.mCurrentFiles));
                    }
                }
            }

            FragmentManager fm = this.getActivity().getFragmentManager();
            DialogFragment oldFragment = (DialogFragment)fm.findFragmentByTag("dialog_tag");
            if (oldFragment != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(oldFragment);
                ft.commit();
            }

            if (this.mIsSearchMode && this.mSearchView != null) {
                this.mSearchView.setIconified(false);
                if (this.mEditModeView.isInActionMode()) {
                    this.mHandler.postDelayed(() -> {
                        this.hideInputMethod();
                    }, 200L);
                }
            }

            this.mLocaleChanged = false;
            this.mFontScaleChanged = false;
        }

        LogUtil.d(TAG, "onResume :: mIsSearchMode = " + this.mIsSearchMode);
        VrtlPath vp;
        // The reload is skipped in edit mode, in search mode, or when mIsClosePgae is set, so that
        // checked rows and filter results are not wiped. In edit mode only the page-view tracking
        // restarts, using the current depth.
        if (this.mFileListView == null || this.mFileListView.isInEditMode() || this.mIsSearchMode || this.mIsClosePgae) {
            if (this.mFileListView != null && this.mFileListView.isInEditMode()) {
                vp = new VrtlPath(this.mContext, this.mCurrentPath, this.getStorageName());
                this.freshStart();
                String info = this.getPageInfo();
                V5TraceEx.INSTANCE.pageViewEvent(info == null ? "" : info, "2", "0", this.mCurrentPath);
                this.mLastLevel = vp.toStringArray().length;
                this.mLastPath = this.mCurrentPath;
                this.mFirstLogin = false;
            }
        } else {
            this.fetchList(this.mCurrentPath, false, false);
        }

        // Content-change handling resumes here after being disabled in onPause.
        this.enableContentDataChangeMonitor();
        ProgressEventHelper.Companion.notifyTaskEventImmediately();
    }

    /**
     * Hides the permission page when access is granted. Otherwise it shows the page and reports a
     * failure event for this page.
     */
    private void showPermission(boolean hasPermission) {
        if (hasPermission) {
            this.permissionPage.setVisibility(View.GONE);
        } else {
            V5TraceEx.INSTANCE.contentShowEvent(this.getPageInfo(), "", "", "Fail_Authority");
            this.permissionPage.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns on the first denied permission. When all are granted, or the array is empty, it
     * calls disPlay, whose body is empty in this class.
     */
    @Override
    public void onPermissionResult(String[] permissions, Boolean[] grandRusults) {
        for (Boolean grandRusult : grandRusults) {
            if (!grandRusult) {
                return;
            }
        }

        this.disPlay();
    }

    /**
     * True when a non-empty search key should filter a fresh listing. SEARCH storage is excluded
     * because its listing is already the search result.
     */
    private boolean isFilterFileListBySearchKey() {
        return this.getStorageName() != IStorage.Name.SEARCH && !TextUtils.isEmpty(this.mSearchKey);
    }

    @Override
    public void disPlay() {
    }

    /**
     * Disables content-change reloads while paused and stops any over-scroll effect on the list.
     */
    public void onPause() {
        LogUtil.i(TAG, "onPause :: ");
        this.disableContentDataChangeMonitor();
        this.mFileListView.cancelOverScroll();
        super.onPause();
    }

    public void onStop() {
        LogUtil.i(TAG, "onStop :: ");
        super.onStop();
    }

    public void onSaveInstanceState(Bundle outState) {
        LogUtil.i(TAG, "onSaveInstanceState :: ");
        super.onSaveInstanceState(outState);
        if (this.mTargetDir != null) {
            outState.putParcelable("TargetDir", this.mTargetDir);
        }

    }

    /**
     * The views are gone, so queued fetch requests and any delayed adapter refresh are cancelled.
     */
    public void onDestroyView() {
        LogUtil.i(TAG, "onDestroyView :: ");
        super.onDestroyView();
        this.clearAllCurrentAsyncTasks();
        this.mHandler.removeCallbacks(this.pendingNotifyRunnable);
    }

    /**
     * Tears down in this order: close the action mode and the menu, clear and quit the fetcher
     * thread, cancel moving on the storage, and cancel the shared file thread pool.
     */
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy ::");
        super.onDestroy();
        this.closeActionMode();
        if (this.mMenu != null) {
            this.mMenu.close();
        }

        this.mAsyncInfoThread.clearQueue();
        this.mAsyncInfoThread.quit();
        this.mStorage.cancelMovingOption();
        GetFilesThreadPool.getInstance().allCancelled();
    }

    /**
     * Inflates the search menu while searching and the options menu otherwise. The menu is rebuilt
     * through resetOptionsMenu whenever search mode changes.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.mMenu = menu;
        if (this.mIsSearchMode) {
            inflater.inflate(R.menu.fragment_storage_detail_search, menu);
        } else {
            inflater.inflate(R.menu.fragment_storage_detail_option, menu);
            MenuItem hiddenOption = menu.findItem(R.id.menu_item_hidden_items);
            if (hiddenOption != null) {
                hiddenOption.setTitle(this.mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE).getBoolean("Perference.Setting.ShowHidden", false) ? R.string.hide_hidden_items : R.string.show_hidden_items);
            }

            MenuItem item = menu.findItem(R.id.menu_item_cached_items);
            if (item != null) {
                item.setTitle(this.mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE).getBoolean("Perference.Setting.ShowCached", false) ? R.string.hide_cached_items : R.string.show_cached_items);
                // The cached-items toggle is visible only for PIC storage. The cast requires the
                // host to be a StorageDetailActivity.
                if (((StorageDetailActivity)this.getActivity()).getName() == IStorage.Name.PIC) {
                    item.setVisible(true);
                } else {
                    item.setVisible(false);
                }
            }
        }

        ImageView rightNavButton = null;
        final MenuItem pathNavOption = menu.findItem(R.id.menu_item_search1);
        if (null != pathNavOption) {
            rightNavButton = (ImageView)pathNavOption.getActionView();
            if (rightNavButton != null) {
                rightNavButton.setEnabled(true);
                rightNavButton.setImageResource(R.drawable.selector_action_search_bar);
                rightNavButton.setOnClickListener(v -> {
                    this.onOptionsItemSelected(pathNavOption);
                });
            }
        }

        // Both menus must contain menu_item_search, because its action view is used without a null
        // check on the item.
        MenuItem searchItem = menu.findItem(R.id.menu_item_search);
        this.mSearchView = (FmSearchView)searchItem.getActionView();
        this.setSearchViewHint();
        if (this.mSearchView != null) {
            this.mSearchView.setCancelText(this.getResources().getString(17039360));
            this.mSearchView.setPadding(0, 0, (int)this.mContext.getResources().getDimension(R.dimen.content_insert_end), 0);
            if (this.mIsSearchMode) {
                this.mSearchView.setIconified(false);
            }

            // Text changes are ignored until the search click handler below has set mIsSearchMode.
            this.mSearchView.setOnQueryTextListener(new FmSearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                public boolean onQueryTextChange(String newText) {
                    if (!AStorageDetailFragment.this.mIsSearchMode) {
                        return false;
                    } else {
                        AStorageDetailFragment.this.doQueryTextChange(newText);
                        return true;
                    }
                }
            });
            this.mSearchView.setOnCloseListener(() -> {
                LogUtil.i(TAG, "setOnCloseListener ::　onClose :: ");
                this.handleCloseSearchView();
                return false;
            });
            // Entering search hides the up button and invalidates the menu so that the search menu
            // is inflated. The empty view is hidden only when there are files to search.
            this.mSearchView.setOnSearchClickListener(v -> {
                LogUtil.i(TAG, "setOnSearchClickListener :: onClick :: ");
                this.mIsSearchMode = true;
                ((BaseActivity)this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                this.resetOptionsMenu();
                this.mSearchMask.setVisibility(View.VISIBLE);
                if (this.mAllFiles.size() > 0) {
                    this.mListEmptyView.setVisibility(View.GONE);
                }

                this.mSearchEmptyView.setVisibility(View.GONE);
            });
        }

        // With no files and no search open, the search button is shown pressed and disabled.
        // pathNavOption is used without a null check here.
        if (this.mAllFiles.size() <= 0 && !this.mIsSearchMode) {
            pathNavOption.setIcon(R.drawable.ic_action_search_pressed);
            if (null != rightNavButton) {
                rightNavButton.setEnabled(false);
            }
        }

    }

    /**
     * Trims the key and stores it for onPostFetchFileList. Example: "  ab " becomes "ab". SEARCH
     * storage runs a new storage query for every change, while other storages filter the loaded
     * list in memory.
     */
    private boolean doQueryTextChange(String text) {
        LogUtil.i(TAG, "doQueryTextChange :: newText = " + text);
        if (text != null) {
            text = text.trim();
        }

        this.mSearchKey = text;
        if (((StorageDetailActivity)this.getActivity()).getName() == IStorage.Name.SEARCH) {
            this.mShowLoading = true;
            if (TextUtils.isEmpty(text)) {
                this.mSearchMask.setVisibility(View.VISIBLE);
                this.mSearchEmptyView.setVisibility(View.GONE);
                this.mFileListView.setEmptyView(this.mListEmptyView);
                this.mListEmptyView.setVisibility(View.GONE);
                this.mPathNaviSection.setVisibility(View.GONE);
                // An empty key in SEARCH storage reloads with that empty key as the path and shows
                // the mask instead of results.
                this.fetchLocalList(text, true, false);
            } else {
                // Old results and the count are reset to 0 before the new query, so a stale result
                // never shows under the new key.
                this.mCurrentFiles.clear();
                this.mAllFiles.clear();
                this.mSearchMask.setVisibility(View.GONE);
                this.mListEmptyView.setVisibility(View.GONE);
                this.mFileListView.setEmptyView(this.mSearchEmptyView);
                this.mPathNaviSection.setText(this.getString(R.string.search_result_count, new Object[]{0}));
                this.mPathNaviSection.setVisibility(View.VISIBLE);
                this.fetchList(text, true, false);
            }

            return true;
        } else {
            // Outside SEARCH storage, an empty key ends the result-page timing and restores the
            // normal empty view; a non-empty key starts the timing and switches to the search
            // empty view.
            if (TextUtils.isEmpty(text)) {
                this.searchResultPageEnd();
                this.mSearchMask.setVisibility(View.VISIBLE);
                this.mSearchEmptyView.setVisibility(View.GONE);
                this.mFileListView.setEmptyView(this.mListEmptyView);
                this.mListEmptyView.setVisibility(View.GONE);
                this.mPathNaviSection.setVisibility(View.GONE);
            } else {
                this.searchResultPageStart();
                this.mSearchMask.setVisibility(View.GONE);
                this.mListEmptyView.setVisibility(View.GONE);
                this.mFileListView.setEmptyView(this.mSearchEmptyView);
                this.mPathNaviSection.setVisibility(View.VISIBLE);
            }

            return this.filterFileList(text);
        }
    }

    private void searchResultPageStart() {
        this.searchPageStartTimestamp = System.currentTimeMillis();
    }

    private void searchResultPageEnd() {
        this.searchPageStartTimestamp = 0L;
    }

    /**
     * Returns true on every path. An adapter that is not Filterable leaves the list unchanged.
     */
    protected boolean filterFileList(String query) {
        LogUtil.i(TAG, "filterFileList :: key = " + query);
        if (this.mAllFiles == null) {
            return true;
        } else {
            ListAdapter adapter = this.mFileListView.getAdapter();
            if (adapter instanceof Filterable) {
                Filterable searchableAdapter = (Filterable)adapter;
                Filter filter = searchableAdapter.getFilter();
                // An empty query restores the full list under the lock before calling
                // filter(null), so every file is visible even before publishResults runs.
                if (TextUtils.isEmpty(query)) {
                    synchronized(this.mCurrentFilesLock) {
                        this.mCurrentFiles.clear();
                        this.mCurrentFiles.addAll(this.mAllFiles);
                        filter.filter(null);
                    }
                } else {
                    String uuid = UUID.randomUUID().toString();
                    final long startTime = System.currentTimeMillis();
                    Filter.FilterListener listener = count -> LogUtil.d(TAG, "filter " + query + " " + count);
                    // A non-empty query is filtered asynchronously; publishResults then replaces
                    // mCurrentFiles and updates the result count.
                    filter.filter(query, listener);
                }

                return true;
            } else {
                return true;
            }
        }
    }

    /**
     * No-op unless search mode is on. DOC storage hands the refill to AddDocCurrentFiles, whose
     * body here is empty; other storages copy mAllFiles back. The original adapter is then
     * reattached.
     */
    protected void handleCloseSearchView() {
        if (!this.mIsSearchMode) {
            return;
        }
        this.mIsSearchMode = false;
        this.mSearchKey = null;
        ((BaseActivity)this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        synchronized(this.mCurrentFilesLock) {
            this.mCurrentFiles.clear();
            if (this.getStorageName().equals(IStorage.Name.DOC)){
                this.AddDocCurrentFiles();
            } else {
                this.mCurrentFiles.addAll(this.mAllFiles);
            }
            LogUtil.d(TAG, "handleCloseSearchView :: Update UI.");
            this.mFileListView.setAdapter(mFileAdapter);
        }

        if (this.mSearchView != null) {
            this.mSearchView.setQuery((CharSequence)null, false);
        }
        this.searchResultPageEnd();
        this.mSearchEmptyView.setVisibility(View.GONE);
        this.mSearchMask.setVisibility(View.GONE);
        this.mFileListView.setEmptyView(this.mListEmptyView);
        this.mPathNaviSection.setVisibility(View.GONE);
        this.mPathNaviBar.setVisibility(View.VISIBLE);
        this.mPathNaviDivider.setVisibility(View.GONE);
        this.hideInputMethod();
        this.resetOptionsMenu();
    }

    /**
     * Returns whether search was open, so callers such as onBackPressed know that the back action
     * was used up by closing it.
     */
    protected boolean closeSearch(boolean fetch) {
        if (this.mIsSearchMode) {
            this.handleCloseSearchView();
            if (fetch) {
                this.updateView(true);
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Flips the stored preference, forces the loading bar and reloads the current folder.
            // mIsClearCache is false only during the reload call.
            case R.id.menu_item_cached_items:
                LogUtil.i(TAG, "onOptionsItemSelected :: Click cached items");
                SharedPreferences settings1 = this.mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
                boolean showCache = !settings1.getBoolean("Perference.Setting.ShowCached", false);
                settings1.edit().putBoolean("Perference.Setting.ShowCached", showCache).apply();
                this.mShowLoading = true;
                this.mIsClearCache = false;
                this.fetchLocalList(this.mCurrentPath, true, true);
                this.mIsClearCache = true;
                return true;
            case R.id.menu_item_hidden_items:
                LogUtil.i(TAG, "onOptionsItemSelected :: Click hidden items");
                SharedPreferences settings = this.mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
                boolean showHidden = !settings.getBoolean("Perference.Setting.ShowHidden", false);
                settings.edit().putBoolean("Perference.Setting.ShowHidden", showHidden).apply();
                this.mShowLoading = true;
                this.mIsClearCache = false;
                this.fetchLocalList(this.mCurrentPath, true, true);
                this.mIsClearCache = true;
                return true;
            case R.id.menu_item_sort:
                // The array has length 4 and is indexed by ordinal, so each of the four SortBy
                // values must have an ordinal below 4.
                String[] sortbys = new String[4];
                sortbys[SortHelper.SortBy.Name.ordinal()] = this.getString(R.string.by_name);
                sortbys[SortHelper.SortBy.Size.ordinal()] = this.getString(R.string.by_size);
                sortbys[SortHelper.SortBy.Time.ordinal()] = this.getString(R.string.by_time);
                sortbys[SortHelper.SortBy.Type.ordinal()] = this.getString(R.string.by_type);
                CustomDialog dialog = new CustomDialog(this.getActivity());
                dialog.setTitle(R.string.sort);
                // Name and Type sort ascending, Size and Time descending. The current mSortBy is
                // preselected.
                dialog.setSingleChoiceItems((CharSequence[])sortbys, mSortBy.ordinal(), (dialog1, which) -> {
                    if (which == SortHelper.SortBy.Name.ordinal()) {
                        this.sort(SortHelper.SortBy.Name, false);
                    } else if (which == SortHelper.SortBy.Size.ordinal()) {
                        this.sort(SortHelper.SortBy.Size, true);
                    } else if (which == SortHelper.SortBy.Time.ordinal()) {
                        this.sort(SortHelper.SortBy.Time, true);
                    } else if (which == SortHelper.SortBy.Type.ordinal()) {
                        this.sort(SortHelper.SortBy.Type, false);
                    }

                    dialog1.dismiss();
                });
                dialog.setNegativeButton(17039360, null);
                // The dialog is shown only while the activity is resumed.
                if (null != this.getActivity() && HideApiUtils.isResumed(this.getActivity())){
                    dialog.show();
                }

                return true;
            case R.id.menu_item_search:
                this.mSearchView.setIconified(false);
                return true;
            // Does nothing on an empty list outside search, matching the disabled button set in
            // onCreateOptionsMenu. Otherwise it opens search and hides the path bar.
            case R.id.menu_item_search1:
                if (this.mAllFiles.size() <= 0 && !this.mIsSearchMode) {
                    return true;
                }
                this.mMenu.findItem(R.id.menu_item_search).setVisible(true);
                this.mSearchView.setIconified(false);
                this.mPathNaviBar.setVisibility(View.GONE);
                this.mPathNaviDivider.setVisibility(View.GONE);
                this.setSearchViewHint();
                return true;
            case android.R.id.home:
                this.onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "onActivityResult :: resultCode: " + resultCode);
        if (this.mSelectUploadView != null) {
            this.mSelectUploadView.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Clears the selection before the normal back handling so that checked rows do not carry over.
     */
    public void onKeyUpBackPressed() {
        this.mFileListView.clearChoices();
        this.refreshCheckedState();
        this.onBackPressed();
    }

    /**
     * Consumes the menu key, both down and up, while searching; every other key passes through.
     */
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        LogUtil.i(TAG, "onKeyEvent :: " + keyCode + " " + event.getAction());
        return this.mIsSearchMode && keyCode == KeyEvent.KEYCODE_MENU && (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP);
    }

    /**
     * Checked in order: with needGoBack set at the begin path, the activity finishes. Otherwise
     * back first closes search with a refetch, then moves to the parent folder, and at the top it
     * leaves through backToParentActivity. mCurrentPath must be non-null here.
     */
    public void onBackPressed() {
        LogUtil.i(TAG, "onBackPressed :: ");
        if (this.needGoBack && this.mCurrentPath.equalsIgnoreCase(this.beginString) && this.getActivity() != null && !this.getActivity().isFinishing()) {
            this.getActivity().finish();
        } else {
            if (!this.closeSearch(true)) {
                VrtlPath vp = new VrtlPath(this.mContext, this.mCurrentPath, this.getStorageName());
                if (!vp.backToParentDir()) {
                    this.backToParentActivity();
                } else {
                    // The folder being left becomes the focused item, so that
                    // scrollToPositionSpecified can restore the parent list's scroll position from
                    // posMap.
                    this.mLastItemClicked = this.mItemFocused = this.mCurrentPath;
                    LogUtil.d(TAG, "onBackPressed ::  mCurrentPath : " + this.mCurrentPath);
                    this.mIsFetchingData = false;
                    LogUtil.d(TAG, "onBackPressed :: vp.getRealPath() : " + vp.getRealPath());
                    this.mFileListView.clearChoices();
                    this.onItemClickCheckedStateChanged(0, 0L);
                    this.fetchLocalList(vp.getRealPath(), true, true);
                }
            }

        }
    }

    /**
     * In upload mode it hands over to the upload flow instead of just finishing the activity.
     */
    protected void backToParentActivity() {
        if (this.needUpload) {
            LogUtil.d(TAG, "backToParentActivity NSimpleActivity");
            NSimpleActivity.Companion.uploadFiles(this.getActivity(), true, null);
        } else {
            this.getActivity().finish();
        }

    }

    protected void enableContentDataChangeMonitor() {
        this.mEnableProviderMonitor = true;
    }

    protected void disableContentDataChangeMonitor() {
        this.mEnableProviderMonitor = false;
    }

    /**
     * Reloads the current folder without the loading bar. Changes are ignored while paused, while
     * searching and in action mode, so that filter results and checked rows are kept.
     */
    public void onContentDataChanged() {
        if (this.mEnableProviderMonitor) {
            if (this.mIsSearchMode) {
                LogUtil.w(TAG, "onContentDataChanged :: In search mode, lost it!");
            } else if (this.mEditModeView.isInActionMode()) {
                LogUtil.w(TAG, "onContentDataChanged :: In action mode, lost it!");
            } else {
                LogUtil.d(TAG, "onContentDataChanged :: fetch file list " + this.mEnableProviderMonitor);
                this.fetchLocalList(this.mCurrentPath, false, false);
            }
        }
    }

    /**
     * Folders get the local folder icon; files get the icon that FileIcon picks from the name.
     */
    protected int getDefaultIcon(boolean isDir, String name) {
        return isDir ? R.drawable.ic_file_dir_local : FileIcon.getIconId(new File(name));
    }

    /**
     * Outside action mode the box is also unchecked, so that a recycled row cannot show a stale
     * check.
     */
    protected void updateFileCheckbox(CheckBox checkBox, int position) {
        if (checkBox != null) {
            if (this.mEditModeView.isInActionMode()) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(this.mFileListView.isItemChecked(position));
            } else {
                checkBox.setChecked(false);
                checkBox.setVisibility(View.GONE);
            }
        }

    }

    /**
     * In action mode the selection layout stays visible and is faded to alpha 0 for unchecked
     * rows, with the checked state stored in its tag. Outside action mode everything is hidden and
     * the grid item's clicked tag is reset to false.
     */
    protected void updateGridCheckbox(View gridView, CheckBox checkBox, View selectedLayout, int position) {
        boolean checked;
        if (checkBox != null && selectedLayout != null) {
            if (this.mEditModeView.isInActionMode()) {
                selectedLayout.setVisibility(View.VISIBLE);
                checked = this.mFileListView.isItemChecked(position);
                selectedLayout.setTag(checked);
                LogUtil.d(TAG, "onGetItemView :: " + position + " checked = " + checked);
                if (checked) {
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked(this.mFileListView.isItemChecked(position));
                    selectedLayout.setAlpha(1.0F);
                } else {
                    checkBox.setChecked(false);
                    checkBox.setVisibility(View.GONE);
                    selectedLayout.setAlpha(0.0F);
                }
            } else {
                checkBox.setChecked(false);
                checkBox.setVisibility(View.GONE);
                selectedLayout.setVisibility(View.INVISIBLE);
                checked = false;
                gridView.setTag(R.id.gridview_clicked_tag, checked);
            }
        }

    }

    protected void updateFileIcon(ImageView icon, FileInfo info) {
        this.updateFileIcon(icon, info, R.drawable.ic_image);
    }

    /**
     * Folders get the folder icon. Files with thumbnails use a cached drawable when there is one,
     * and cancel any pending request for this view so that a late result cannot overwrite it;
     * otherwise they show defResId and queue a fetch. Other files get the default icon.
     */
    protected void updateFileIcon(ImageView icon, FileInfo info, int defResId) {
        if(icon != null) {
            if(info.isDir) {
                icon.setImageResource(R.drawable.ic_file_dir_local);
            } else if(info.hasThumb) {
                icon.setImageResource(defResId);
                Drawable thumb = this.mThumbnailCache.get(info.filePath);
                if(thumb != null) {
                    icon.setImageDrawable(thumb);
                    this.mAsyncInfoThread.removeRequest(icon);
                } else {
                    icon.setImageResource(defResId);
                    this.mAsyncInfoThread.queueThumbnail(icon, info.filePath);
                }
            } else {
                icon.setImageResource(this.getDefaultIcon(info.isDir, info.filePath));
            }
        }

    }

    /**
     * Checked in priority order: action mode overrides everything, then folders, then
     * waiting-to-upload, then uploading. Any other state gets -1.
     */
    protected void updateListFileStatus(FileStatusView statusView, FileInfo info) {
        if (statusView != null) {
            if (this.mEditModeView.isInActionMode()) {
                statusView.setFileStatus(3);
            } else if (info.isDir) {
                statusView.setFileStatus(0);
            } else if (info.getStatus() == LcgFile.FileStatus.WAIT_UP) {
                statusView.setFileStatus(1);
            } else if (info.getStatus() == LcgFile.FileStatus.UPLOADING) {
                statusView.setFileStatus(4);
            } else {
                statusView.setFileStatus(-1);
            }
        }

    }

    /**
     * Applies to files only; the progress value itself is written by
     * FileAdapter.updateFileTransferProgress.
     */
    protected void updateFileTransferProgress(FileStatusView statusView, FileInfo info) {
        if (info != null && !info.isDir) {
            if (statusView != null && statusView.getProgressView() != null) {
                statusView.getProgressView().setProgress(info.getProgress());
            }
        }

    }

    /**
     * The name is left untouched for APK storage. Rows are marked selected only when they are
     * checked during action mode.
     */
    protected void updateFileName(TextView tv, FileInfo info, int position) {
        if(tv != null) {
            if(this.getStorageName() != IStorage.Name.APK) {
                tv.setText(info.fileName);
            }
            tv.setSelected(this.mEditModeView.isInActionMode() && this.mFileListView.isItemChecked(position));
        }
    }

    /**
     * Folders show a count: 1 uses the singular string, while 0 or 5 use the plural string with
     * that number. Files show their formatted size.
     */
    protected void updateFileInfo(TextView tv, FileInfo info) {
        if(tv != null) {
            if(info.isDir) {
                if(info.fileCount == 1) {
                    tv.setText(this.getString(R.string.contains_file));
                } else {
                    tv.setText(this.getString(R.string.contains_files, new Object[]{Integer.valueOf(info.fileCount)}));
                }
            } else {
                tv.setText(ConversionUtils.formatFileSize(this.mContext, info.fileSize, 1));
            }
        }

    }

    /**
     * Captions appear only under the Simplified Chinese locale. The view is hidden first and its
     * pending request dropped, so a recycled row cannot keep an old caption. Only folders in EMMC
     * or PIC storage look up a name, either from the cache or through the fetcher.
     */
    protected void updateFileComment(TextView tv, final FileInfo info) {
        if (tv != null) {
            Locale locale = this.getResources().getConfiguration().locale;
            if (Locale.SIMPLIFIED_CHINESE.equals(locale)) {
                tv.setVisibility(View.GONE);
                this.mAsyncInfoThread.removeRequest(tv);
                if (info.isDir && (this.getStorageName() == IStorage.Name.EMMC || this.getStorageName() == IStorage.Name.PIC)) {
                    if (this.mPathCommentCache.containsKey(info.filePath)) {
                        String dirComment = this.mPathCommentCache.get(info.filePath);
                        if (dirComment != null) {
                            tv.setText(dirComment);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        this.mAsyncInfoThread.queueDirName(tv, info.filePath);
                    }
                }
            }
        }

    }

    protected void updateFileModifiedTime(TextView tv, FileInfo info) {
        if(tv != null) {
            tv.setText(ConversionUtils.millisToUTCDate(info.modifiedTimeMillis));
        }

    }

    /**
     * Visibility depends only on action mode; the file info is not consulted.
     */
    protected void updateFileDirArrow(ImageView nextArrow, FileInfo info) {
        if(nextArrow != null) {
            if(!this.mEditModeView.isInActionMode()) {
                nextArrow.setVisibility(View.VISIBLE);
            } else {
                nextArrow.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Disables the up button and the path bar, the path bar only when not in select mode. It
     * resets the select-all flags and shows the upload target picker in upload mode.
     */
    @Override
    public void onCreateActionMode(ViewGroup editbar, int position) {
        if (this.checkActivity()) {
            ((BaseActivity)this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        if (getMIFragmentInteractionListener() != null) {
            getMIFragmentInteractionListener().setEditMode(true);
        }

        this.hideInputMethod();
        this.mCheckingAll = false;
        this.mSelectedAll = false;
        if (this.mPathNaviBar != null && !this.isSelectMode) {
            this.mPathNaviBar.setIsEnabled(false);
        }

        if (this.needUpload &&  this.mSelectUploadView != null) {
            this.mSelectUploadView.show();
        }

    }

    /**
     * In select mode, leaving edit mode ends the screen with result code -1. Otherwise it restores
     * the up button and tells the listener that edit mode is off.
     */
    @Override
    public void onDestroyActionMode(ViewGroup editbar) {
        if (this.isSelectMode) {
            this.getActivity().setResult(-1);
            this.getActivity().finish();
        } else {
            if (this.checkActivity() && this.getActivity() instanceof BaseActivity) {
                ((BaseActivity) this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            if (getMIFragmentInteractionListener() != null) {
                getMIFragmentInteractionListener().setEditMode(false);
            }
        }


    }

    /**
     * The position indexes mCurrentFiles, which must be the same list the adapter shows.
     */
    protected void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        LogUtil.d(TAG, "onListItemClick :: ");
        this.openFile(this.mCurrentFiles.get(position));
    }

    /**
     * Records the current scroll position under the opened folder's path for later restore. A
     * folder closes search and navigates; a file goes to doOpenFile.
     */
    private void openFile(FileInfo info) {
        this.posMap.put(info.filePath, this.mFileListView.getFirstVisiblePosition());
        if (info.isDir) {
            this.closeSearch(false);
            this.fetchLocalList(info.filePath, true, true);
            ProgressEventHelper.Companion.notifyTaskEventImmediately();
        } else {
            this.doOpenFile(info);
        }

    }

    /**
     * Remembers the clicked path, which clearLastItemClicked later resets. Image MIME types return
     * true without calling OpenFile. For other files, a failed start or a cancelled store dialog
     * clears the remembered path.
     */
    protected boolean doOpenFile(FileInfo info) {
        this.mLastItemClicked = info.filePath;
        if(this.mIsSearchMode) {
            this.hideInputMethod();
        }

        if(this.getActivity() == null) {
            return false;
        } else {
            boolean isImageType = FileUtils.getMIMEType(new File(info.filePath)).contains("image");
            if (isImageType) {
                return true;
            }else {
                boolean result = OpenFile.getInstance().start(this.getActivity(), info.filePath, new OpenFile.OpenFileCallback() {
                    @Override
                    public void onOpenStoreCanceled() {
                        clearLastItemClicked();
                    }
                });
                if(!result) {
                    this.clearLastItemClicked();
                }
                return result;
            }
        }
    }

    /**
     * Stops if the layout has no list. The adapter is attached before EditModeView wraps the list,
     * and multiple choice mode lets checked positions be tracked during action mode.
     */
    private void initListView(View root) {
        this.mFileListView = (FmGridView)root.findViewById(R.id.fileListView);
        if (this.mFileListView == null) {
            return;
        }
        FileAdapter adapter = this.mFileAdapter = new FileAdapter(this.mCurrentFiles);
        this.mFileListView.setAdapter(adapter);
        this.mListEmptyView = root.findViewById(R.id.fileEmptyView);
        this.mListEmptyView.setVisibility(View.GONE);
        this.mFileListView.setEmptyView(this.mListEmptyView);
        this.mEditModeView = new EditModeView(this.mFileListView, this);
        this.mPathNaviSection = (SectionView)root.findViewById(R.id.path_navi_section);
        this.mPathNaviSection.setVisibility(View.GONE);
        this.mPathNaviDivider = root.findViewById(R.id.path_navi_divider);
        this.mPathNaviDivider.setVisibility(View.GONE);
        this.mFileListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        this.mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside action mode a tap opens the item; inside it, a tap toggles the row's
                // check.
                if (!AStorageDetailFragment.this.mEditModeView.isInActionMode()) {
                    AStorageDetailFragment.this.onListItemClick(parent, view, position, id);
                } else {
                    // In select mode, a tap on a folder's start region only toggles its check. A
                    // tap elsewhere clears all checks and opens the folder, then still toggles the
                    // tapped position.
                    if (AStorageDetailFragment.this.isSelectMode && AStorageDetailFragment.this.mCurrentFiles.get(position).isDir) {
                        if (view instanceof InterceptLinearLayout && ((InterceptLinearLayout)view).isClickStartRegion()) {
                            AStorageDetailFragment.this.onItemClickCheckedStateChanged(position, id);
                            return;
                        }

                        AStorageDetailFragment.this.mFileListView.clearChoices();
                        AStorageDetailFragment.this.refreshCheckedState();
                        AStorageDetailFragment.this.onListItemClick(parent, view, position, id);
                    }

                    AStorageDetailFragment.this.onItemClickCheckedStateChanged(position, id);
                }

            }
        });
        this.mFileListView.setFmMultiChoiceModeListener(new FmGridView.FmMultiChoiceModeListener() {
            public void onItemCheckedStateChanged(int position, long id, boolean checked) {
                AStorageDetailFragment.this.onItemClickCheckedStateChanged(position, id);
            }
        });
        // A long press starts action mode on the pressed row, but only when the listener provides
        // an edit view; it always consumes the event.
        this.mFileListView.setOnItemLongClickListener((parent, view, position, id) -> {
            LogUtil.d(TAG, "mFileListView setOnItemLongClickListener " + position);
            if (!this.mEditModeView.isInActionMode()) {
                if(AStorageDetailFragment.this.getMIFragmentInteractionListener() != null && AStorageDetailFragment.this.getMIFragmentInteractionListener().getEditView() != null) {
                    AStorageDetailFragment.this.mEditModeView.onCreateActionMode(AStorageDetailFragment.this.getMIFragmentInteractionListener().getEditView(), position, true);
                }
            }

            return true;
        });
    }

    private void onItemClickCheckedStateChanged(int position, long id) {
        if (this.mEditModeView.isInActionMode()) {
            // The position is passed in place of the row id.
            this.mEditModeView.onItemCheckedStateChanged(this.mFileListView, position, Long.valueOf(position));
        }

    }

    /**
     * Collects rows whose positions are checked, limited to positions below the adapter's current
     * count.
     */
    private List<FileInfo> getCheckedFileInfoList() {
        List<FileInfo> checkedFileInfoList = new ArrayList();
        SparseBooleanArray positions = this.mFileListView.getCheckedItemPositions();
        FileAdapter adapter = (FileAdapter)this.mFileListView.getAdapter();

        for(int i = 0; i < adapter.getCount(); ++i) {
            if(positions.get(i)) {
                FileInfo fi = adapter.getItem(i);
                LogUtil.i(TAG, "singleCheckedFileInfo.filePath: " + fi.filePath);
                checkedFileInfoList.add(fi);
            }
        }

        return checkedFileInfoList;
    }

    /**
     * With checkUnChecked set, all choices are cleared before every row is set to checked.
     * mCheckingAll suppresses per-row refreshes, and the action bar is updated once at the end.
     */
    private void selectAll(boolean checked, boolean checkUnChecked) {
        int itemCount = ((FileAdapter)this.mFileListView.getAdapter()).getCount();
        this.mCheckingAll = true;
        if (checkUnChecked) {
            this.mFileListView.clearChoices();
        }

        for(int i = 0; i < itemCount; ++i) {
            this.mFileListView.setItemChecked(i, checked);
        }

        this.mCheckingAll = false;
        this.updateActionBar();
    }

    protected void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        if (!this.mCheckingAll) {
            LogUtil.i(TAG, "onItemCheckedStateChanged :: (" + id + ", " + position + ") => " + checked);
            this.refreshCheckedState();
        }

    }

    /**
     * mSelectedAll is computed after the action bar update, by comparing the checked count with
     * the row count; an empty list counts as all selected.
     */
    protected void refreshCheckedState() {
        this.updateActionBar();
        ((FileAdapter)this.mFileListView.getAdapter()).notifyDataSetChanged();
        this.mSelectedAll = this.mFileListView.getCheckedItemCount() == this.mFileAdapter.getCount();
        LogUtil.d(TAG, "refreshCheckedState :: checkedItemCount = " + this.mFileListView.getCheckedItemCount() + ">>>" + this.mSelectedAll);

    }

    private void updateActionBar() {
        LogUtil.i(TAG, "updateActionBar :: ");
        int checkedItemCount = this.mFileListView.getCheckedItemCount();
        String title;
        // Example: 1 checked uses the singular title, 3 uses the plural title with 3, and 0 asks
        // the user to check items.
        if (checkedItemCount == 1) {
            title = this.getString(R.string.item_checked);
        } else if (checkedItemCount > 1) {
            title = this.getString(R.string.items_checked, checkedItemCount);
        } else {
            title = this.getString(R.string.check_item);
        }

        if (null != this.mActionModeTitle) {
            this.mActionModeTitle.setText(title);
        }

        if (null != this.mActionModeSelectBtn) {
            this.mActionModeSelectBtn.setText(this.mSelectedAll ? R.string.deselect_all : R.string.select_all);
        }

    }

    /**
     * The new order is stored even when the list is empty, so the next load uses it. Both lists
     * are sorted so that closing search keeps the order.
     */
    protected void sort(SortHelper.SortBy sortBy, boolean desc) {
        LogUtil.d(TAG, "sort :: SortBy: " + this.mSortBy + " | DescOrder: " + this.mDescOrder);
        this.mSortBy = sortBy;
        this.mDescOrder = desc;
        if (this.mCurrentFiles != null && this.mCurrentFiles.size() != 0) {
            SortHelper.sortFiles(this.mCurrentFiles, this.mSortBy, this.mDescOrder);
            SortHelper.sortFiles(this.mAllFiles, this.mSortBy, this.mDescOrder);
            this.updateView(true);
        }
    }

    /**
     * The query must already be lowercased, as the filter does. Folders match on name alone; files
     * must also be larger than 30720 bytes. Example: "Photo.JPG" of 20000 bytes does not match
     * "photo".
     */
    protected boolean filterMatch(FileInfo info, CharSequence query) {
        return info.fileName.toLowerCase(Locale.ENGLISH).contains(query) && (info.isDir || info.fileSize > 30720L);
    }

    /**
     * Reuses the holder stored in the view's tag; a fresh view gets a new holder.
     */
    protected View onGetItemView(Activity context, int position, View convertView, ViewGroup parent) {
        LocalViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_cloud_scan_list_item, parent, false);
            viewHolder = new LocalViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LocalViewHolder)convertView.getTag();
        }

        View itemView = convertView;
        // Clears a pressed state that is still set 100 ms after binding, so a recycled row does
        // not stay highlighted.
        convertView.postDelayed(() -> {
            if (itemView.isPressed()) {
                LogUtil.d(TAG, "onGetItemView :: Reset pressed status");

                itemView.setPressed(false);
            }

        }, 100L);
        if (this.mCurrentFiles != null && !this.mCurrentFiles.isEmpty()) {
            FileInfo info = this.mCurrentFiles.get(position);
            // Marks whether this recycled view now shows a different file than before.
            viewHolder.contentChanged = !info.filePath.equals(viewHolder.filePath);
            viewHolder.filePath = info.filePath;
            viewHolder.bindFileInfo(info, position);
        }
        return convertView;
    }

    /**
     * fetchLocalList has just cleared mAllLocalItems, so updateAllData empties both lists until
     * the load result arrives.
     */
    protected void fetchList(String path, boolean invalidateListView, boolean clearHighLight) {
        this.fetchLocalList(path, invalidateListView, clearHighLight);
        this.updateAllData();
    }

    protected void fetchLocalList(String path, boolean invalidateListView, boolean clearHighLight) {
        LogUtil.i(TAG, "fetchLocalList :: path = " + path + ", invalidateListView = " + invalidateListView + ", clearHighLight = " + clearHighLight );
        this.mAllLocalItems.clear();
        // For OTG or TF card storage, a missing path means the media is gone, so the screen
        // closes.
        if (!FileUtils.exists(path) && (this.getStorageName() == IStorage.Name.OTG || this.getStorageName() == IStorage.Name.TFCARD)) {
            LogUtil.w(TAG, "fetchLocalList :: path: " + path + " is not exist, so finish current activity.");
            this.getActivity().finish();
        } else {
            this.mIsFetchingData = true;
            // The loading bar shows when a load was forced or the path changes, provided the bar
            // exists. Example: refreshing the same folder with mShowLoading false stays silent.
            if ((this.mShowLoading || !Objects.equals(this.mCurrentPath, path)) && this.mLoadingBar != null) {
                this.mShowLoading = true;
            } else {
                this.mShowLoading = false;
            }

            if (this.mShowLoading) {
                if (this.getStorageName() == IStorage.Name.SEARCH) {
                    ((TextView)((ViewGroup)this.mSearchEmptyView).getChildAt(0)).setText(R.string.searching);
                }
                this.mLoadingBar.setVisibility(View.VISIBLE);
            }

            VrtlPath vPath = new VrtlPath(this.mContext, path, this.getStorageName());
            LogUtil.d(TAG, "fetchLocalList :: vPath = " + vPath.toString());
            if (this.mPathNaviBar != null) {
                this.mPathNaviBar.setCurrentPath(vPath);
            }

            // The title is the last visible segment of the virtual path.
            if (this.getActivity() != null && vPath.getShowLength() > 0) {
                this.getActivity().setTitle(vPath.toStringArray()[vPath.getShowLength() - 1]);
            }

            // When the path changes, the old rows are dropped so they do not show under the new
            // folder. SEARCH storage keeps its rows because its path is the query.
            if ((path == null && this.mCurrentPath != null || path != null && !path.equals(this.mCurrentPath)) && this.getStorageName() != IStorage.Name.SEARCH) {
                this.mCurrentFiles.clear();
                this.mAllFiles.clear();
                FileAdapter adapter = (FileAdapter)this.mFileListView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetInvalidated();
                }

                this.mListEmptyView.setVisibility(View.INVISIBLE);
            }

            this.mCurrentPath = path;
            // The storage is resolved again for each path before the load is requested.
            this.mStorage = StorageFactory.getStorage(this.getActivity(), this.getStorageName(), path);
            this.getItemListCallback(invalidateListView);
            LogUtil.d(TAG, "fetchLocalList :: ");
        }

    }

    /**
     * Without a storage and without a path, nothing is requested. The view model loads with the
     * current sort settings, and its answer reaches onLoadFilesResult through the observer.
     */
    private void getItemListCallback(boolean invalidateListView) {
        LogUtil.i(TAG, "getItemListCallback :: ");
        if (mStorage == null) {
            if (TextUtils.isEmpty(mCurrentPath)) {
                return;
            }
            mStorage = StorageFactory.getStorage(getActivity(), getStorageName(), mCurrentPath);
        }
        if (mStorage == null) {
            return;
        }
        viewModel.loadLocalFileByPath(mCurrentPath, getStorageName(), invalidateListView, mSortBy, mDescOrder);
    }

    /**
     * Success stores and shows the files; Progress updates the running result count for SEARCH
     * storage; any other result is only logged.
     */
    private void onLoadFilesResult(Result<LeDiskViewModel.FileEntry> result){
        this.mIsFetchingData = false;
        if(result instanceof Result.Success) {
            if(this.mLoadingBar != null) {
                this.mLoadingBar.setVisibility(View.GONE);
                ((TextView)((ViewGroup)this.mSearchEmptyView).getChildAt(0)).setText(R.string.search_no_result);
            }
            List<FileInfo> files = null;
            LeDiskViewModel.FileEntry entry = (LeDiskViewModel.FileEntry)((Result.Success)result).getData();
            if (entry != null){
                files = entry.getFiles();
            }
            synchronized(this.mCurrentFilesLock) {
                LogUtil.i(TAG, "onItemListGot :: synchronized (mCurrentFilesLock)");
                if (files == null) {
                    files = new ArrayList();
                }
                // Re-sorts when the entry was built with different sort settings, for example
                // after the user changed the sort during the load, or when there is no entry at
                // all.
                if (entry == null || entry.getMDescOrder() != mDescOrder || entry.getMSortBy() != mSortBy) {
                    LogUtil.w(TAG, "sortFiles onLoadFilesResult");
                    SortHelper.sortFiles((List)files, this.mSortBy, this.mDescOrder);
                }

                LogUtil.i(TAG, "onItemListGot :: onItemListGot :: files size = " + files.size());
                this.updateLocalData((List)files);
                this.updateAllData();
                this.updateView(entry != null && entry.getInvalidateListView());
                if (!this.mIsSearchMode) {
                    this.resetOptionsMenu();
                }

                LogUtil.e(TAG, "onItemListGot :: synchronized (mCurrentFilesLock)");
            }
            // PIC storage saves the count only at the top level, where mCurrentPath is null; other
            // storages save it after every load.
            if(mStorage.getStorageName().ordinal() == IStorage.Name.PIC.ordinal()){
                if(this.mCurrentPath == null){
                    saveQueryCount();
                }
            }else{
                saveQueryCount();
            }
            this.onPostFetchFileList();
        } else if (result instanceof Result.Progress){
            if(this.getStorageName() == IStorage.Name.SEARCH) {
                mPathNaviSection.setText(getString(R.string.search_result_count, ((Result.Progress)result).getProgress()));
            }
        } else {
            LogUtil.e(TAG, "onLoadFilesResult " + result);
        }
    }

    private void CreateObserver() {
    }

    /**
     * Hook used when search closes in DOC storage, in place of copying mAllFiles.
     */
    protected void AddDocCurrentFiles() {
    }

    /**
     * Reapplies an active search key to the new listing. An empty result ends action mode.
     */
    protected void onPostFetchFileList() {
        LogUtil.i(TAG, "onPostFetchFileList :: ");
        if (this.isFilterFileListBySearchKey()) {
            this.filterFileList(this.mSearchKey);
        }

        if (((FileAdapter)this.mFileListView.getAdapter()).getCount() == 0) {
            this.closeActionMode();
            return;
        }

        LogUtil.d(TAG, "onPostFetchFileList :: checkedItemCount = " + mFileListView.getCheckedItemCount());

        // A reload after select-all checks every new row again.
        if (mSelectedAll) {
            this.selectAll(mSelectedAll, true);
            return;
        }

        // In select mode, action mode is entered automatically. Checks are cleared unless the view
        // was restored from saved state.
        if (this.isSelectMode && !mEditModeView.isInActionMode()) {
            if (!this.getMRestoreFromBundle()) {
                mFileListView.clearChoices();
            }
            if (getMIFragmentInteractionListener() != null) {
                mEditModeView.onCreateActionMode(getMIFragmentInteractionListener().getEditView(), -1, true);
            }
            this.refreshCheckedState();
        }

    }

    @Override
    public void trackPageStart() {
    }

    /**
     * Drops queued thumbnail and caption requests because every row will be bound again.
     */
    protected void updateView(boolean invalidateListView) {
        if (this.getActivity() == null) {
            LogUtil.e(TAG, "update View activity is null");
        } else {
            this.clearAllCurrentAsyncTasks();
            VrtlPath vp = new VrtlPath(this.mContext, this.mCurrentPath, this.getStorageName());
            if (this.mPathNaviBar != null) {
                this.mPathNaviBar.setCurrentPath(vp);
            }

            if (this.getActivity() != null && vp.getShowLength() > 0) {
                this.getActivity().setTitle(vp.toStringArray()[vp.getShowLength() - 1]);
            }

            String temp;
            // At the same depth only mLastPath moves. At a new depth, an exit event for mLastPath
            // is sent (skipped on the first page), then an entry event for the current path, and
            // the depth is recorded.
            if (vp.toStringArray().length == this.mLastLevel) {
                this.mLastPath = this.mCurrentPath;
            } else {
                if (!this.mFirstLogin) {
                    temp = this.getPageInfo();
                    V5TraceEx.INSTANCE.pageViewEvent(temp == null ? "" : temp, "3", this.getCost(), this.mLastPath);
                }

                this.freshStart();
                temp = this.getPageInfo();
                V5TraceEx.INSTANCE.pageViewEvent(temp == null ? "" : temp, "2", "0", this.mCurrentPath);
                this.mLastLevel = vp.toStringArray().length;
                this.mLastPath = this.mCurrentPath;
                this.mFirstLogin = false;
            }

            // If no adapter is attached, a new one is built over mCurrentFiles.
            FileAdapter adapter = (FileAdapter)this.mFileListView.getAdapter();
            if (adapter != null) {
                LogUtil.d(TAG, "updateView :: invalidateListView: " + invalidateListView);
                if (invalidateListView) {
                    adapter.notifyDataSetInvalidated();
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                LogUtil.d(TAG, "updateView :: FileAdapter adapter : null ");
                adapter = new FileAdapter(this.mCurrentFiles);
                this.mFileListView.setAdapter(adapter);
            }

            this.scrollToPositionSpecified();
            this.clearLastItemClicked();
            // The empty view stays invisible while a fetch is still running.
            if (this.mIsFetchingData) {
                this.mListEmptyView.setVisibility(View.INVISIBLE);
            }

            this.mFileListView.scrollTo(0, 0);
        }
    }

    /**
     * Clears the remembered click 200 ms later and refreshes. The nested updateView call finds it
     * null, so this does not loop.
     */
    protected void clearLastItemClicked() {
        if (this.mLastItemClicked != null) {
            this.mHandler.postDelayed(new Runnable() {
                public void run() {
                    AStorageDetailFragment.this.mLastItemClicked = null;
                    AStorageDetailFragment.this.updateView(false);
                }
            }, 200L);
        }

    }

    /**
     * Looks up the position stored by openFile for the focused folder, provided that folder
     * appears in the current list. The focus is consumed either way.
     */
    protected void scrollToPositionSpecified() {
        if (this.mItemFocused != null) {
            int position = 0;

            try {
                for(FileInfo info : this.mCurrentFiles) {
                    if (this.mItemFocused.equals(info.filePath)) {
                        Object object = this.posMap.get(this.mItemFocused);
                        if (null != object && object instanceof Integer) {
                            position = (Integer)object;
                        } else {
                            LogUtil.w(TAG, "scrollToPositionSpecified :: object = " + object);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.d(TAG, " scrollToPositionSpecified :: posMap" + this.posMap);

            // Example: a folder opened while row 5 was first visible restores selection 5;
            // positions 0 and 1 leave the list where it is.
            if (position > 1 && position < this.mCurrentFiles.size()) {
                this.mFileListView.setSelection(position);
            }

            LogUtil.d(TAG, "scrollToPositionSpecified :: mItemFocused: " + this.mItemFocused + ", position: " + position);
            this.mItemFocused = null;
        }

    }

    public void clearAllCurrentAsyncTasks() {
        this.mAsyncInfoThread.clearQueue();
    }

    protected void resetOptionsMenu() {
        if (this.getActivity() != null) {
            this.getActivity().invalidateOptionsMenu();
        }

    }

    /**
     * Uploads checked rows as file URIs to the chosen target. With nothing checked it shows a
     * toast instead. The click is tracked in both cases.
     */
    @Override
    public void upload(LcgFile target) {
        ArrayList<Uri> fileUris = new ArrayList<>();
        SparseBooleanArray positions = this.mFileListView.getCheckedItemPositions();
        FileAdapter adapter = (FileAdapter)this.mFileListView.getAdapter();
        for(int i = 0; i < adapter.getCount(); ++i) {
            if(positions.get(i)) {
                FileInfo fi = adapter.getItem(i);
                LogUtil.i(TAG, "upload.filePath: " + fi.filePath);
                fileUris.add(Uri.fromFile(new File(fi.filePath)));
            }
        }

        String temp = this.getPageInfo();
        V5TraceEx.INSTANCE.clickEventPage(temp == null ? "" : temp, "Upload", null, null, null);
        if (fileUris.size() <= 0) {
            LogUtil.e(TAG, "upload nothing");
            if (checkActivity()) {
                ToastUtil.showMessage((Context)this.getActivity(),  R.string.choose_upload_empty);
            }

        } else {
            this.startBackupWithSpaceCheck(target, fileUris, -1);
        }
    }

    @Override
    public String getPageInfo() {
        return this.getPageName(this.getStorageName());
    }

    /**
     * Sends the exit event once and sets mFirstLogin, so the next updateView does not send a
     * second exit for the same page.
     */
    @Override
    public void trackPageEnd() {
        if (!this.mFirstLogin) {
            String temp = this.getPageInfo();
            V5TraceEx.INSTANCE.pageViewEvent(temp == null ? "" : temp, "3", this.getCost(), this.mCurrentPath);
            this.mFirstLogin = true;
        }
    }

    /**
     * When a BACK task finishes, it opens the manager page and closes this screen.
     */
    @Override
    public void onActionDone(TaskHolder.TaskType type) {
        super.onActionDone(type);
        if (this.checkActivity() && type == TaskHolder.TaskType.BACK) {
            this.goManagerPage(MessageCenter.HolderType.FILE, type);
            LogUtil.d(TAG, "onActionDone :: Create new MainActivity");
            if (this.getActivity() != null) {
                this.getActivity().finish();
            }
        }
    }

    @Override
    public AbsListView getContentView() {
        return this.mFileListView;
    }

    @Override
    public String getPnSource() {
        return this.getPageInfo();
    }

    @Override
    public String getPageSource() {
        return this.getSource(this.getStorageName());
    }

    /**
     * An explicit "KEY_EXTRA" argument wins. Otherwise each storage maps to a fixed source code,
     * and unlisted storages use the parent's value.
     */
    protected String getSource(IStorage.Name name) {
        String source;
        if (this.getArguments() != null && this.getArguments().getString("KEY_EXTRA") != null) {
            source = this.getArguments().getString("KEY_EXTRA");
        } else {
            switch (name) {
                case EMMC:
                    source = "4";
                    break;
                case PIC:
                    source = "5";
                    break;
                case AUDIO:
                    source = "6";
                    break;
                case VIDEO:
                    source = "7";
                    break;
                case DOC:
                    source = "8";
                    break;
                case APK:
                    source = "9";
                    break;
                case ZIP:
                    source = "10";
                    break;
                case OTG:
                    source = "15_USB";
                    break;
                default:
                    source = super.getPageSource();
                    break;
            }
        }
        return source;
    }

    /**
     * EMMC is named from the inherited source: four known codes map to names, any other code is
     * used as the name, and a null source gives "". Other storages have fixed names, and unlisted
     * ones give "".
     */
    protected String getPageName(IStorage.Name name) {
        String pageName = "";
        switch (name) {
            case EMMC:
                if (this.getSource() == null) {
                    return "";
                }
                switch (this.getSource()) {
                    case "1":
                        pageName = "Quick_Entrance";
                        break;
                    case "2":
                        pageName = "Quick_View";
                        break;
                    case "4":
                        pageName = "LeD_LocalAll";
                        break;
                    case "15_USB":
                        pageName = "LeD_LocalAll_USB";
                        break;
                    default:
                        pageName = this.getSource();
                        break;
                }
                break;
            case PIC:
                pageName = "Local_Picture";
                break;
            case AUDIO:
                pageName = "Local_Music";
                break;
            case VIDEO:
                pageName = "Local_Video";
                break;
            case DOC:
                pageName = "Local_Document";
                break;
            case APK:
                pageName = "Local_Package";
                break;
            case ZIP:
                pageName = "Local_Zip";
                break;
            case TFCARD:
                pageName = "Local_TfCard";
                break;
            default:
                break;
        }
        return pageName;
    }

    /**
     * The tests run in order: folder, audio, then the video family (any "video" type plus three
     * listed application types), then documents, images, packages and archives. The document and
     * archive tests check whether the MIME type appears inside the slash-joined string. Example:
     * "application/pdf" gives Document and "image/png" gives Picture.
     */
    protected String getType(FileInfo info) {
        if (info.isDir) {
            return "Folder";
        }
        String mimeType = FileUtils.getMIMEType(new File(info.filePath));
        if (mimeType.contains("audio")) {
            return "Music";
        }
        if (!mimeType.contains("video") && !mimeType.equals("application/vnd.rn-realmedia")
                && !mimeType.equals("application/x-shockwave-flash") && !mimeType.equals("application/octet-stream")) {
            if ("text/htm/lapplication/epub+zip/application/x-mobipocket-ebook/application/pdf/text/plain/application/msword/application/vnd.openxmlformats-officedocument.wordprocessingml.document/application/vnd.ms-powerpoint/application/vnd.openxmlformats-officedocument.presentationml.presentation/application/vnd.ms-excel/application/vnd.openxmlformats-officedocument.spreadsheetml.sheet/application/rss+xml/application/x-mspublisher/text/csv"
                    .contains(mimeType)) {
                return "Document";
            }
            if (mimeType.contains("image")) {
                return "Picture";
            }
            if (mimeType.equals("application/vnd.android.package-archive")) {
                return "Package";
            }
            if ("application/zip/application/x-rar-compressed/application/x-7z-compressed/application/x-ace-compressed/application/x-tar"
                    .contains(mimeType)) {
                return "Zip";
            }
            return "";
        }
        return "Video";
    }

    // "1" = files only, "2" = folders only, "3" = both, "" = empty list
    protected String isDir(List<FileInfo> list) {
        if (list.size() == 0) {
            return "";
        }
        if (list.size() == 1) {
            if (list.get(0).isDir) {
                return "2";
            }
            return "1";
        }
        // A single pass sets a flag for each kind found; both flags together mean mixed content.
        boolean hasDir = false;
        boolean hasFile = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isDir) {
                hasDir = true;
            } else {
                hasFile = true;
            }
        }
        if (hasDir && hasFile) {
            return "3";
        }
        if (hasDir) {
            return "2";
        }
        return "1";
    }

    /**
     * Counts the visible rows, which after filtering are the matches.
     */
    protected int getSearchCount() {
        if (this.mCurrentFiles == null) {
            return 0;
        }
        return this.mCurrentFiles.size();
    }

    protected void setSearchViewHint() {
        if (this.mSearchView != null) {
            this.mSearchView.setQueryHint(this.mContext.getText(R.string.searchview_hint));
        }
    }

    /**
     * Drives storage lookup, tracking names and every per-storage branch in this class.
     */
    protected abstract IStorage.Name getStorageName();

    @Override
    public int getTitle() {
        return 0;
    }

    @Override
    public void updateBottomToolBar() {
    }

    /**
     * Backed by mCurrentFiles itself. Counts and ids are read from that list, so it must be
     * changed under the lock and followed by a notify.
     */
    protected class FileAdapter extends ArrayAdapter<FileInfo> {
        private Filter filter = null;
        /**
         * Last published filter results; publishResults copies them into mCurrentFiles.
         */
        protected ArrayList<FileInfo> mSearchFiles = new ArrayList();

        public FileAdapter(ArrayList<FileInfo> fi) {
            super(AStorageDetailFragment.this.getActivity(), 0, fi);
        }

        /**
         * Created lazily and reused, so calls on the same adapter share one Filter.
         */
        public Filter getFilter() {
            if(this.filter == null) {
                this.filter = new Filter() {
                    // Runs on the Filter's worker thread and reads mAllFiles, which is safe to
                    // iterate while it is being replaced.
                    protected Filter.FilterResults performFiltering(CharSequence constraint) {
                        LogUtil.i(TAG, "FileAdapter :: getFilter :: performFiltering :: constraint = " + constraint);
                        LogUtil.d(TAG, "FileAdapter :: getFilter :: performFiltering :: mAllFiles size when performFiltering is " + AStorageDetailFragment.this.mAllFiles.size());
                        Filter.FilterResults results = new Filter.FilterResults();
                        if(constraint != null && constraint.toString().length() > 0) {
                            String prefix = constraint.toString().toLowerCase(Locale.ENGLISH);
                            CopyOnWriteArrayList<FileInfo> allFiles = AStorageDetailFragment.this.mAllFiles;
                            CopyOnWriteArrayList<FileInfo> mSearchFiles = new CopyOnWriteArrayList();
                            int count = allFiles.size();
                            for(int i = 0; i < count; ++i) {
                                FileInfo fi = AStorageDetailFragment.this.mAllFiles.get(i);
                                if(AStorageDetailFragment.this.filterMatch(fi, prefix)) {
                                    mSearchFiles.add(fi);
                                }
                            }

                            results.count = mSearchFiles.size();
                            results.values = mSearchFiles;
                        } else {
                            // A null or empty constraint restores the full list under the lock and
                            // returns mAllFiles itself, which is also a CopyOnWriteArrayList, so
                            // the cast in publishResults holds.
                            synchronized(AStorageDetailFragment.this.mCurrentFilesLock) {
                                AStorageDetailFragment.this.mCurrentFiles.clear();
                                AStorageDetailFragment.this.mCurrentFiles.addAll(AStorageDetailFragment.this.mAllFiles);
                                results.values = AStorageDetailFragment.this.mAllFiles;
                                results.count = AStorageDetailFragment.this.mAllFiles.size();
                            }
                        }

                        return results;
                    }

                    // Runs on the UI thread. Results replace the visible rows, the list refreshes,
                    // and the count label updates while the fragment is still attached.
                    protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                        synchronized(AStorageDetailFragment.this.mCurrentFilesLock) {
                            CopyOnWriteArrayList<FileInfo> fiList = (CopyOnWriteArrayList<FileInfo>)results.values;
                            if(fiList != null) {
                                FileAdapter.this.mSearchFiles.clear();
                                FileAdapter.this.mSearchFiles.addAll(fiList);
                            }

                            AStorageDetailFragment.this.mCurrentFiles.clear();
                            AStorageDetailFragment.this.mCurrentFiles.addAll(FileAdapter.this.mSearchFiles);
                            AStorageDetailFragment.this.updateView(false);
                            if(AStorageDetailFragment.this.isAdded()) {
                                String resultStr;
                                if(AStorageDetailFragment.this.mCurrentFiles.size() == 0) {
                                    resultStr = AStorageDetailFragment.this.getString(R.string.search_result_count, new Object[]{Integer.valueOf(0)});
                                } else {
                                    resultStr = AStorageDetailFragment.this.getString(R.string.search_result_count, new Object[]{Integer.valueOf(AStorageDetailFragment.this.getSearchCount())});
                                }

                                AStorageDetailFragment.this.mPathNaviSection.setText(resultStr);
                            }

                        }
                    }
                };
            }

            return this.filter;
        }

        /**
         * The count comes from mCurrentFiles, not from ArrayAdapter's own bookkeeping.
         */
        public int getCount() {
            return AStorageDetailFragment.this.mCurrentFiles.size();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return AStorageDetailFragment.this.onGetItemView(AStorageDetailFragment.this.getActivity(), position, convertView, parent);
        }

        /**
         * Returns the file's id, or -1 for an empty list or an out-of-range position.
         */
        public long getItemId(int position) {
            if(!AStorageDetailFragment.this.mCurrentFiles.isEmpty()) {
                return position >= AStorageDetailFragment.this.mCurrentFiles.size()?-1L:AStorageDetailFragment.this.mCurrentFiles.get(position).id;
            } else {
                return -1L;
            }
        }

        /**
         * Ids come from FileInfo.id, so checked state follows files rather than positions.
         */
        public boolean hasStableIds() {
            return true;
        }

        public synchronized void updateFileTransferProgress(String uuid, Double progress) {
            if (!TextUtils.isEmpty(uuid) && AStorageDetailFragment.this.mCurrentFiles.size() != 0) {
                for (int i = 0; i < AStorageDetailFragment.this.mCurrentFiles.size(); ++i) {
                    if (String.valueOf(Uri.fromFile(new File(AStorageDetailFragment.this.mCurrentFiles.get(i).filePath))).equals(uuid)) {
                        AStorageDetailFragment.this.mCurrentFiles.get(i).setProgress(progress);
                        if (progress >= (double) 100.0F) {
                            AStorageDetailFragment.this.mCurrentFiles.get(i).setStatus(LcgFile.FileStatus.IDLE);
                        } else {
                            AStorageDetailFragment.this.mCurrentFiles.get(i).setStatus(LcgFile.FileStatus.UPLOADING);
                        }
                    }
                }

            }
        }
    }

    /**
     * Background thread that loads thumbnails and folder captions for row views. Messages carry
     * only the view token, and the path is read from requestMap when the message is handled, so a
     * rebound view gets its latest path.
     */
    protected class AsyncInfoFetcher<Token> extends HandlerThread {
        private static final String TAG = "ThumbnailFetcher";
        private static final int MESSAGE_FETCH_THUMB = 0;
        private static final int MESSAGE_FETCH_DIRNAME = 1;
        private Handler mResponseHandler;
        private volatile Handler mHandler;
        private static final int TYPE_IMAGE = 0;
        private static final int TYPE_PIC_LIST = 1;
        /**
         * The latest path requested for each view; removing an entry cancels delivery to that
         * view.
         */
        private Map<Token, String> requestMap = Collections.synchronizedMap(new HashMap<>());

        public AsyncInfoFetcher(Handler responseHandler) {
            super(TAG);
            this.mResponseHandler = responseHandler;
        }

        /**
         * Synchronized with a null check because both the thread and the queue methods may call
         * it, and only one worker handler may be created.
         */
        protected synchronized void onLooperPrepared() {
            if (this.mHandler != null) return;
            this.mHandler = new Handler(getLooper()) {
                public void handleMessage(Message msg) {
                    if(msg.what == 0) {
                        Token token = (Token) msg.obj;
                        int type = msg.arg1;
                        AsyncInfoFetcher.this.handleRequestThumbnail(token, type);
                    } else if(msg.what == 1) {
                        Token token = (Token) msg.obj;
                        AsyncInfoFetcher.this.handleRequestDirName(token);
                    }

                }
            };
        }

        public void queueThumbnail(Token token, String path) {
            this.queueThumbnail(token, path, false);
        }

        /**
         * Any earlier path for this token is replaced before the message is sent.
         */
        public void queueThumbnail(Token token, String path, boolean isPicList) {
            this.requestMap.put(token, path);
            if (this.mHandler == null) this.onLooperPrepared();
            Message msg = this.mHandler.obtainMessage(0, token);
            msg.arg1 = TYPE_IMAGE;
            if(isPicList) {
                msg.arg1 = TYPE_PIC_LIST;
            }

            msg.sendToTarget();
        }

        public void queueDirName(Token token, String path) {
            this.requestMap.put(token, path);
            if (this.mHandler == null) this.onLooperPrepared();
            this.mHandler.obtainMessage(MESSAGE_FETCH_DIRNAME, token).sendToTarget();
        }

        public void removeRequest(Token token) {
            this.requestMap.remove(token);
        }

        /**
         * Drops pending messages of both kinds and forgets all tokens, so results already in
         * flight are discarded by the checks below.
         */
        public void clearQueue() {
            if (null != this.mHandler) {
                this.mHandler.removeMessages(MESSAGE_FETCH_THUMB);
                this.mHandler.removeMessages(MESSAGE_FETCH_DIRNAME);
            }
            this.requestMap.clear();
        }

        /**
         * Runs on the fetcher thread. A missing entry means the request was cancelled, and a null
         * drawable leaves the default icon in place.
         */
        private void handleRequestThumbnail(final Token token, int type) {
            final String path = this.requestMap.get(token);
            if(path != null) {
                try {
                    final Drawable drawable = AStorageDetailFragment.this.mStorage.getItemThumb(path);
                    if(drawable == null) {
                        return;
                    }

                    this.mResponseHandler.post(new Runnable() {
                        public void run() {
                            // Skip if the view has since been bound to another path
                            if(AsyncInfoFetcher.this.requestMap.get(token) != path) {
                                return;
                            }

                            // Cached only when delivered, and applied on the UI thread through the
                            // response handler.
                            AStorageDetailFragment.this.mThumbnailCache.put(path, drawable);
                            AsyncInfoFetcher.this.requestMap.remove(token);
                            ((ImageView)token).setImageDrawable(drawable);

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Runs on the fetcher thread. The name is cached even when it is null, and only a non-null
         * name is posted back to the view.
         */
        private void handleRequestDirName(final Token token) {
            final String path = this.requestMap.get(token);
            if(path != null) {
                final String dirName = DirectoryInfo.getDirectoryName(AStorageDetailFragment.this.mContext, path, AStorageDetailFragment.this.getStorageName());
                AStorageDetailFragment.this.mPathCommentCache.put(path, dirName);
                if(dirName != null) {
                    this.mResponseHandler.post(new Runnable() {
                        public void run() {
                            // Skips views that were rebound to another path while the lookup ran.
                            if(AsyncInfoFetcher.this.requestMap.get(token) != path) {
                                return;
                            }

                            AsyncInfoFetcher.this.requestMap.remove(token);
                            if(token instanceof TextView) {
                                ((TextView)token).setVisibility(View.VISIBLE);
                                ((TextView)token).setText(dirName);
                            }

                        }
                    });
                }

            }
        }
    }

    /**
     * Holds one row's child views plus the path last bound to it. Any child missing from the
     * layout stays null, and the update methods skip null views.
     */
    class LocalViewHolder {
        boolean contentChanged = false;
        TextView fileName;
        TextView fileComment;
        TextView modifiedTime;
        TextView fileInfo;
        ImageView fileIcon;
        FileStatusView fileStatusView;
        CheckBox checkBox;
        TextView installedStatus;
        String filePath;

        LocalViewHolder(View root) {
            this.fileIcon = (ImageView)root.findViewById(R.id.file_icon);
            this.fileName = (TextView)root.findViewById(R.id.file_name);
            this.fileComment = (TextView)root.findViewById(R.id.file_comment);
            this.modifiedTime = (TextView)root.findViewById(R.id.file_modified_time);
            this.fileInfo = (TextView)root.findViewById(R.id.file_info);
            this.fileStatusView = (FileStatusView)root.findViewById(R.id.file_list_status);
            this.checkBox = (CheckBox)root.findViewById(R.id.file_checkbox);
            this.installedStatus = (TextView)root.findViewById(R.id.file_installed_status);
        }

        /**
         * The checkbox is bound first and the progress last; each binder may consult action mode
         * and the list's checked state.
         */
        public void bindFileInfo(FileInfo info, int position) {
            AStorageDetailFragment.this.updateFileCheckbox(this.checkBox, position);
            AStorageDetailFragment.this.updateFileIcon(this.fileIcon, info);
            AStorageDetailFragment.this.updateFileName(this.fileName, info, position);
            AStorageDetailFragment.this.updateFileComment(this.fileComment, info);
            AStorageDetailFragment.this.updateFileInfo(this.fileInfo, info);
            AStorageDetailFragment.this.updateFileModifiedTime(this.modifiedTime, info);
            AStorageDetailFragment.this.updateListFileStatus(this.fileStatusView, info);
            AStorageDetailFragment.this.updateFileTransferProgress(this.fileStatusView, info);
        }
    }
}
