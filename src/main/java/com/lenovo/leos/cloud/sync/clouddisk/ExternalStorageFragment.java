/*
 * Shows one storage volume (the device's built-in storage by default) as a browsable file list on
 * top of a shared storage-detail base class. On startup it picks the first folder to show and sets
 * a fixed name sort. While the fragment is resumed, a receiver watches for media unmount, eject
 * and remove broadcasts and leaves the screen when the event concerns this volume's root. The
 * storage name and the list's first visible row are saved with the instance state. After each
 * file-list fetch, a pending path or the saved row is scrolled into view once and then cleared.
 */
package com.lenovo.leos.cloud.sync.clouddisk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;
import com.lenovo.leos.cloud.sync.clouddisk.utils.SortHelper;

import java.io.File;

/**
 * Runs only while attached to an activity and with arguments set, since onActivityCreated and
 * onResume call getArguments() and getActivity() without null checks.
 */
public class ExternalStorageFragment extends AStorageDetailFragment {

    public ExternalStorageFragment(IStorage.Name name){
        super();
        mStorageName = name;
        mShareType = "*/*";
    }

    public ExternalStorageFragment() {
        this(IStorage.Name.EMMC);
    }

    private static final String TAG = "ExternalStorageFragment";

    /**
     * Restored from saved state in onCreate, so a recreated fragment keeps the volume it was built
     * for.
     */
    private IStorage.Name mStorageName = null;
    /**
     * Row to scroll to after the next list fetch; -1 means there is nothing to restore.
     */
    private int restorePosition = -1;
    /**
     * When non-null, the next list fetch scrolls to the entry with this exact path and then clears
     * it.
     */
    private String scrollPath = null;
    private BroadcastReceiver mOnRemovableStorageChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getDataString();
            // A plain substring test: an event whose data URI has the root path anywhere inside it
            // closes the screen, and an empty URI or root is ignored.
            if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(mStorage.getRootPath())
                    && data.contains(mStorage.getRootPath())) {
                backToParentActivity();
            }
        }
    };

    @Override
    protected IStorage.Name getStorageName() {
        return mStorageName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restored before super.onCreate runs, because getStorageName returns this field.
        if (savedInstanceState != null && savedInstanceState.containsKey("StorageName")) {
            mStorageName = (IStorage.Name) savedInstanceState.getSerializable("StorageName");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order of checks: a path already under this volume's root is used as given. An existing
        // "/sdcard/..." path has its first "/sdcard" swapped for the root, so
        // "/sdcard/Download/a.txt" becomes root + "/Download/a.txt". Otherwise the root is used.
        String beginPath = getArguments().getString("com.syteza.filemanager.begin_path");
        // The existence test uses the path as given, before any "/sdcard" rewrite.
        if (beginPath != null && beginPath.startsWith(mStorage.getRootPath()) && new File(beginPath).exists()) {
            mCurrentPath = beginPath;
        } else if (beginPath != null && beginPath.startsWith("/sdcard/") && new File(beginPath).exists()) {
            beginPath = beginPath.replaceFirst("/sdcard",mStorage.getRootPath());
            mCurrentPath = beginPath;
        } else if (!mLocaleChanged && !mFontScaleChanged){
            mCurrentPath = mStorage.getRootPath();
        }
        // Sorting is reset to ascending by name each time the activity is created.
        mSortBy = SortHelper.SortBy.Name;
        mDescOrder = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.i(TAG, "onCreateView :: ");
        if (savedInstanceState != null) {
            // getInt gives 0 when the key is missing, so a saved state without a position scrolls
            // to the top.
            restorePosition = savedInstanceState.getInt("RestorePosition");
        } else {
            restorePosition = -1;
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // mStorageName must be non-null here, because a switch on a null enum throws. Other volume
        // names keep the base class's home label.
        switch(mStorageName) {
            case EMMC:
                mPathNaviBar.setHome(getString(R.string.local));
                break;
            case OTG:
                mPathNaviBar.setHome(getString(R.string.usb_storage));
                break;
            default:
                break;
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // New-folder is offered only while browsing. It is added before super so it comes before
        // the base class's items.
        if (!mIsSearchMode) {
            menu.add(0, R.id.menu_item_new_folder, 0, R.string.new_folder);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file: URI, and a filter without a data scheme would not match
        // intents that carry data.
        filter.addDataScheme("file");
        getActivity().registerReceiver(mOnRemovableStorageChanged, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so the receiver is only live while the
        // fragment is resumed.
        getActivity().unregisterReceiver(mOnRemovableStorageChanged);
    }

    @Override
    protected void onItemCheckedStateChanged(ActionMode mode, int pos, long id, boolean checked) {
        // Individual callbacks are skipped while a select-all is in progress.
        if (mCheckingAll) return;
        super.onItemCheckedStateChanged(mode, pos, id, checked);
        if (mFileListView.getCheckedItemCount() == 1) {
            SparseBooleanArray checkedItemPositions = mFileListView.getCheckedItemPositions();

            FileAdapter adapter = (FileAdapter) mFileListView.getAdapter();

            for (int i = 0; i < adapter.getCount(); i++) {
                if (checkedItemPositions.get(i)) {
                    FileInfo file = adapter.getItem(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("StorageName", mStorageName);
        if (mFileListView != null) {
            // Read back in onCreateView and applied in onPostFetchFileList after the list is
            // refilled.
            outState.putInt("RestorePosition", mFileListView.getFirstVisiblePosition());
        }
    }

    @Override
    protected void onPostFetchFileList() {
        // A pending path is used only once, whether or not it is found.
        if (scrollPath != null) {
            int position = getPosition(scrollPath);
            scrollPath = null;
            if (position == -1) return;
            scrollToPosition(position);
        }
        if (restorePosition >= 0) {
            scrollToPosition(restorePosition);
            // Reset so that later fetches, such as after sorting or a refresh, do not jump back to
            // the old row.
            restorePosition = -1;
        }
        super.onPostFetchFileList();
    }

    /**
     * Linear scan by filePath equality. It returns the first match's index, or -1 when no entry
     * matches. The path must be non-null.
     */
    protected int getPosition(String path){
        for (FileInfo file: mCurrentFiles){
            if (path.equals(file.filePath)){
                return mCurrentFiles.indexOf(file);
            }
        }
        return -1;
    }

    protected void scrollToPosition(int position){
        mFileListView.setSelection(position);
    }
}
