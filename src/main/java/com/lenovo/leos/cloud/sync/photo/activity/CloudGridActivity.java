/*
 * Shows the user's cloud photo albums in a grid and lets them open, create, rename or delete an
 * album. display() shows a loading view and asks the PhotoViewModel to load. Results come back
 * through LiveData observers that rebuild mAlbums and push it to the adapter. Each edit follows
 * the same chain: a grid click, context menu or edit result opens a dialog, its anchor routes the
 * button to a @DialogEvent handler, onConfirmed validates, startOperation calls the view model,
 * and a result observer updates the list and dismisses the loading dialog. Shared state is
 * mAlbums, the adapter's selected album, SettingTools reload flags and PreloadTask dirty marks.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.UIv5.util.V4InputDialogFragment;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.constants.AppConstants;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.model.PhotoRepository.CloudAlbum;
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.photo.util.checksum.AutoImageChecksumFactory;
import com.lenovo.leos.cloud.sync.photo.view.PhotoGridView;
import com.lenovo.leos.cloud.sync.photo.view.V6EditGridViewAdapter;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

/**
 * 云上文件相册
 */

public class CloudGridActivity extends BaseActivity implements ISupportPageReport {


    /**
     * Grid wrapper that also switches between the loading, empty, error and content views used by
     * display() and onGetCloudAlbums.
     */
    private PhotoGridView cloudGridView;
    /**
     * Besides rendering, the adapter holds the album picked for rename or delete (setCurAlbum and
     * getSelectedAlbum) and answers the duplicate-name check.
     */
    private V6EditGridViewAdapter adapter;
    private PhotoViewModel viewModel;

    /**
     * Local album list, null until the first non-empty load or the first created album. The result
     * handlers change it in place and then hand it back to the adapter.
     */
    private List<Album> mAlbums;

    /**
     * Request code for an edit screen whose result carries KEY_RETURN_TYPE;
     * REQUEST_CODE_CLICK_ALBUM marks a return from an opened album.
     */
    public static final int REQUEST_CODE_EDIT_ALBUM = 2;
    public static final int REQUEST_CODE_CLICK_ALBUM = 3;

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        // Cleared because display() at the end of this method loads fresh data; onRestart reloads
        // only if the flag has been set true again since.
        SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", false);
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(PhotoViewModel.class), null, null);
        // Observers are registered before display() runs, so the first load result reaches
        // onGetCloudAlbums.
        viewModel.getCloudAlbums().observe(this, result -> {
            onGetCloudAlbums(result);
        });
        viewModel.getCreateAlbum().observe(this, result -> {
            onCreateAlbumResult(result);
        });
        viewModel.getRenameAlbum().observe(this, result -> {
            onUpdateAlbumResult(result);
        });
        viewModel.getDeleteAlbum().observe(this, result -> {
            onDeleteAlbumResult(result);
        });
        ImageLoadTask imageLoadTask = TaskFactory.getCloudImageLoadTask(getBaseContext());
        setContentView(R.layout.v4_all_photo_cloud_layout);
        initTopBar();


        cloudGridView = (PhotoGridView) findViewById(R.id.cloud_gridLayout);
        cloudGridView.setGridAllHeight(false);
        // The clicked cell's ViewHolder comes from the view tag. The "add album" placeholder opens
        // the create dialog, a real album is opened, and a cell with no album is ignored.
        cloudGridView.getGridView().setOnItemClickListener((parent, view, position, id) -> {

            V6EditGridViewAdapter.ViewHolder holder = (V6EditGridViewAdapter.ViewHolder) view.getTag();
            if (holder.album != null) {
                if (V6EditGridViewAdapter.isAddAlbum(holder.album)) {
                    onCreateAlbum();
                } else {
                    onGridItemClickListener.onClickListener(holder.album);
                }
            }
        });
        // Long-pressing a grid cell opens the rename/delete menu built in onCreateContextMenu.
        registerForContextMenu(cloudGridView.getGridView());
        adjustPad();
        ViewGroup error = cloudGridView.getNetworkErrorLayout();
        TextView tv = (TextView) error.findViewById(R.id.network_set);
        tv.setOnClickListener(v -> NetworksUtil.opentNetworkSettingActivity(CloudGridActivity.this));

        TextView networkRefresh = (TextView) error.findViewById(R.id.network_refresh);
        // Retry from the error view marks the cloud photo preload dirty before loading again.
        networkRefresh.setOnClickListener(v -> {
            PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
            display();
        });

        // The adapter starts with an empty list and is filled once onGetCloudAlbums receives data.
        List<Album> albumList = new ArrayList<>();
        adapter = new V6EditGridViewAdapter(this, albumList, imageLoadTask, null, true);
        cloudGridView.setAdapter(adapter);

        cloudGridView.setQueryTask(null);
        display();
    }

    /**
     * Portrait uses 3 columns with no side margin; any other orientation uses 6 columns with the
     * margin from the dimension resource.
     */
    private void adjustPad() {
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            cloudGridView.setNumColumns(3);
            cloudGridView.setGridViewMarginHorizontal(0);
        } else {
            Resources resources = getResources();
            int gridViewMarginHor = resources.getDimensionPixelSize(R.dimen.photo_manager_content_grid_other_inner);
            cloudGridView.setNumColumns(6);
            cloudGridView.setGridViewMarginHorizontal(gridViewMarginHor);
        }
    }

    /**
     * Success with albums copies them into a new mAlbums (for example 4 albums make a 4-cell grid)
     * and shows the grid. Success with a null or empty list shows the empty view and leaves
     * mAlbums as it was. Any non-success result shows the error view.
     */
    private void onGetCloudAlbums(Result<CloudAlbum> result) {
        if (result instanceof Result.Success) {
            CloudAlbum cloudAlbum = ((Result.Success<CloudAlbum>) result).getData();
            if (cloudAlbum != null && cloudAlbum.getAlbums() != null && !cloudAlbum.getAlbums().isEmpty()) {
                mAlbums = new ArrayList<>();
                mAlbums.addAll(cloudAlbum.getAlbums());
                adapter.setAlbumList(mAlbums, true);
                cloudGridView.displayForDisappear();
            } else {
                cloudGridView.displayForNullPhotos();
            }

        } else {
            cloudGridView.displayForException();
        }
    }

    public void display() {
        cloudGridView.displayLoadingView();
        viewModel.loadCloudAlbums();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 1, 0, R.string.photo_album_rename);
        menu.add(0, 2, 1, R.string.photo_dialog_delete_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Both actions store the long-pressed cell's album as the adapter's current album before
        // opening a dialog; startOperation reads it back later through getSelectedAlbum.
        switch (item.getItemId()) {
            case 1:
                AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                V6EditGridViewAdapter.ViewHolder holder = (V6EditGridViewAdapter.ViewHolder) info1.targetView.getTag();
                adapter.setCurAlbum(holder.album);
                onRenameAlbum();
                break;
            case 2:
                AdapterView.AdapterContextMenuInfo info2 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                V6EditGridViewAdapter.ViewHolder holder2 = (V6EditGridViewAdapter.ViewHolder) info2.targetView.getTag();
                adapter.setCurAlbum(holder2.album);
                onDeleteAlbum();
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Albums with no images show a toast and are not opened. Otherwise the album is handed to
     * PhotoCloudActivity through the static CloudAlbumHolder rather than an intent extra, and
     * onActivityResult reads it back from there.
     */
    private V6EditGridViewAdapter.OnGridItemClickListener onGridItemClickListener = (Album album) -> {


        if (album.getImagesCount() == 0) {
            ToastUtil.showMessage(CloudGridActivity.this, R.string.photo_album_nodata);
            return;
        }
        // The label is string concatenation, so albumId "42" gives "-421".
        V5TraceEx.INSTANCE.clickEvent("__PHOTO__", "PhotoAlbum_N", "Click_Photo",
                "0", "-" + album.albumId + "1", null);
        // isDoubleClick guards against opening the album screen twice from quick repeated taps.
        if (!isDoubleClick()) {
            Intent intent = new Intent(CloudGridActivity.this, PhotoCloudActivity.class);
            CloudAlbumHolder.setCurrentAlbum(album);
            startActivityForResult(intent, REQUEST_CODE_CLICK_ALBUM);
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();

        // Each flag triggers its own reload and is then reset, so if both are set display() runs
        // twice.
        if (SettingTools.readBoolean("CHECK_RELOAD_CLOUD_PHOTO", false)) {
            display();
            SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", false);
        }
        if (SettingTools.readBoolean("CHECK_RELOAD_CLOUD_ALBUM", false)) {
            display();
            SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_ALBUM", false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, and so is a missing return type.
        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_CODE_EDIT_ALBUM) {
                // A return type of 3 deletes, 2 renames and 1 creates. Delete and rename act on
                // whatever album the adapter currently has selected; 0 or any other value does
                // nothing.
                int albumAction = data.getIntExtra("KEY_RETURN_TYPE", 0);
                switch (albumAction) {
                    case 3:
                        onDeleteAlbum();
                        break;
                    case 2:
                        onRenameAlbum();
                        break;
                    case 1:
                        onCreateAlbum();
                }
            } else if (requestCode == REQUEST_CODE_CLICK_ALBUM) {
                //用返回的当前相册替换列表中对应的相册
                Album album = CloudAlbumHolder.getCurrentAlbum();
                // The returned album replaces the entry at the same position, which relies on
                // Album equality to find it, so changes made inside the album screen show in the
                // grid.
                if (album != null && mAlbums != null) {
                    int index = mAlbums.indexOf(album);
                    mAlbums.remove(index);
                    mAlbums.add(index, album);
                    adapter.setAlbumList(mAlbums, true);
                }
            }
        }
    }

    private void initTopBar() {
        initZuiStyle();
        setTitle(R.string.v61_file_album);
        // Leaving through the top-left button marks the cloud photo preload dirty, just as
        // onBackPressed does.
        setOnClickTopLeftlistener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
                finish();
            }
        });
    }


    @Override
    protected void onV52LeftBtnClick() {
        onBackPressed();
    }

    @Override
    protected boolean needV52RightBtn() {
        return false;
    }

    @Override
    public void onBackPressed() {
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
        super.onBackPressed();
    }

    /**
     * 弹出 创建、重命名对话框
     */
    private void showInputDialog(int state, String defaultName) {
        // State 0 gets the create title and 1 the rename title; any other value leaves the title
        // empty.
        String title = "";
        switch (state) {
            case 0:
                title = getString(R.string.photo_create_title);
                break;
            case 1:
                title = getString(R.string.photo_album_rename);
                break;
        }
        // The "User_Input" anchor routes the dialog's buttons to onInputDialogConfirmed.
        Bundle bundle = new DialogHelper.ArgsBuilder()
                .title(title)
                .inputHint(getString(R.string.dialog_edit_hint))
                .inputDefault(defaultName)
                .positiveBtn(getString(R.string.exit_dialog_confirm))
                .negativeBtn(getString(R.string.exit_dialog_cancel))
                .cancelable(false)
                .anchor("User_Input")
                .build();
        // The state travels in the dialog arguments so the confirm handler knows whether to create
        // or rename.
        bundle.putInt("State", state);
        V4InputDialogFragment fragment = new V4InputDialogFragment();
        showDialog(fragment, bundle);
    }

    /**
     * 点击创建按钮
     */
    public void onCreateAlbum() {
        showInputDialog(0, null);
    }

    /**
     * 重命名已选相册
     */
    public void onRenameAlbum() {
        // The current name comes from the album selected through the context menu or the edit
        // screen and is used as the input's default.
        showInputDialog(1, adapter.getSelectedAlbum().albumName);
    }

    /**
     * 删除已选相册
     */
    public void onDeleteAlbum() {
        // The "DELETE" anchor routes this dialog's buttons to onDeleteConfirmed.
        Bundle args = new DialogHelper.ArgsBuilder()
                .title(getString(R.string.photo_album_delete))
                .message(Html.fromHtml(getString(R.string.v53_photo_album_delete_all)))
                .positiveBtn(this.getString(R.string.exit_dialog_confirm))
                .negativeBtn(this.getString(R.string.exit_dialog_cancel))
                .cancelable(false).gravity(Gravity.BOTTOM)
                .anchor("DELETE")
                .build();
        showTipDialog(args);
    }

    @DialogEvent(anchor = "DELETE")
    void onDeleteConfirmed(DialogFragment dialog, int confirm) {
        dialog.dismiss();
        if (confirm == Dialog.BUTTON_POSITIVE) {
            onConfirmed(2, null);
        }

    }

    @DialogEvent(anchor = "User_Input")
    void onInputDialogConfirmed(DialogFragment dialog, int confirm) {
        dialog.dismiss();
        if (confirm == Dialog.BUTTON_POSITIVE) {
            String content = dialog.requireArguments().getString("User_Input");
            int state = dialog.requireArguments().getInt("State");
            onConfirmed(state, content);
        }
    }


    private void onConfirmed(int state, String content) {
        // Names are checked in order: an exact empty string, then more than 20 characters (21 is
        // rejected, 20 accepted), then a name already in the adapter. A null name passes the first
        // two checks. Delete (state 2) skips all of them.
        if (state == 0 || state == 1) {//0是创建相册，1是重命名相册
            if ("".equals(content)) {
                ToastUtil.showMessage(this, R.string.photo_album_name_not_be_null);
                return;
            }
            if (!TextUtils.isEmpty(content) && content.length() > 20) {
                ToastUtil.showMessage(this, R.string.dialog_edit_hint);
                return;
            }

            if (adapter.findAlbum(content)) {
                ToastUtil.showMessage(this, R.string.photo_album_name_dup);
                return;
            }
        }
        startOperation(state, content);
    }


    /**
     * The loading dialog shown here is dismissed in the finally block of the matching result
     * handler.
     */
    private void startOperation(int operation, String name) {
        showLoadingDialog(getString(R.string.loading_dialog_text));
        // Rename and delete work on the adapter's selected album; if none is selected, neither
        // calls the view model.
        Album curAlbum = adapter.getSelectedAlbum();

        switch (operation) {
            case 0:
                Album album = new Album();
                album.albumName = name;
                viewModel.createAlbum(album);
                break;
            case 1:
                if (curAlbum != null) {
                    // Rename sends a renamed clone, so the listed album keeps its old name until
                    // onUpdateAlbumResult copies the new one in.
                    Album cloneAlbum = Album.clone(curAlbum);
                    cloneAlbum.albumName = name;
                    viewModel.updateAlbum(cloneAlbum);
                }
                break;
            case 2:
                if (curAlbum != null) {
                    V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum_N", "DP_Album",
                            null, String.valueOf(curAlbum.getTotalImageCount()), null);
                    viewModel.deleteAlbum(curAlbum.albumId);
                }
                break;
            default:
                break;
        }
        // Both the recycle and cloud photo preloads are marked dirty after any operation is
        // started, whatever it turns out to be.
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_RECYCLE_PHOTO");
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
    }

    private void delAlbumReloadChecksum(Context context) {
        // After a delete, the image checksum comparison is started again with its flag set to
        // true.
        AutoImageChecksumFactory.getInstance().startChecksumCompare(context, true);
    }

    /**
     * On success the returned album is appended, and the list is created first if nothing had been
     * loaded. Failure only shows a toast.
     */
    private void onCreateAlbumResult(Result<Album> result) {
        try {
            String createText = getString(R.string.photo_album_operate_create);

            if (result instanceof Result.Success) {
                Album data = ((Result.Success<Album>) result).getData();
                ToastUtil.showMessage(this, getString(R.string.photo_album_operate_success, createText));
                if (mAlbums == null) {
                    mAlbums = new ArrayList<>();
                }
                mAlbums.add(data);
                adapter.setAlbumList(mAlbums, true);
            } else {
                ToastUtil.showMessage(this, getString(R.string.photo_album_operate_failed, createText));
            }
        } finally {
            // Whatever the outcome, the loading dialog is dismissed, and the LiveData is cleared
            // with LiveDataKt.clear and observed again so later create results still reach this
            // handler.
            dismissDialog();
            LiveDataKt.clear(viewModel.getCreateAlbum(), this);
            viewModel.getCreateAlbum().observe(this, result1 -> {
                onCreateAlbumResult(result1);
            });
        }
    }

    private void onUpdateAlbumResult(Result<Album> result) {
        try {
            String renameText = getString(R.string.photo_album_operate_rename);
            if (result instanceof Result.Success) {
                Album data = ((Result.Success<Album>) result).getData();
                ToastUtil.showMessage(this, getString(R.string.photo_album_operate_success, renameText));
                // The renamed album is found through Album equality, and only its name is copied
                // onto the existing entry, which keeps its other fields.
                if (mAlbums.contains(data)) {
                    int index = mAlbums.indexOf(data);
                    mAlbums.get(index).albumName = data.albumName;
                    adapter.setAlbumList(mAlbums, true);
                }
            } else {
                ToastUtil.showMessage(this, getString(R.string.photo_album_operate_failed, renameText));
            }
        } finally {
            dismissDialog();
            LiveDataKt.clear(viewModel.getRenameAlbum(), this);
            viewModel.getRenameAlbum().observe(this, result1 -> {
                onUpdateAlbumResult(result1);
            });
        }
    }

    /**
     * On success the deleted id is removed from the list by way of an Album holding only that id,
     * so removal depends on Album equality matching by id. The list sizes before and after are
     * logged (for example 5 and 4). A cloud-changed broadcast is then sent and checksums are
     * reloaded. A failure shows the network-failure toast.
     */
    private void onDeleteAlbumResult(Result<String> result) {
        try {
            String text2 = null;
            if (result instanceof Result.Success) {
                String albumId = ((Result.Success<String>) result).getData();
                text2 = getString(R.string.batch_deleted_success);
                // If the deleted album is the one AlbumUtils holds as the normal album, that
                // stored album is cleared.
                if (albumId != null && albumId.equals(AlbumUtils.getNormalAlbum().albumId)) {
                    AlbumUtils.clearNormalAlbum();
                }
                Album album = new Album();
                album.albumId = albumId;
                int before = 0;
                if (mAlbums != null) before = mAlbums.size();
                if (mAlbums != null) {
                    mAlbums.remove(album);
                    adapter.setAlbumList(mAlbums, true);
                }

                int after = 0;
                if (mAlbums != null) after = mAlbums.size();
                LogUtil.d("PermissionActivity", "onDeleteAlbumResult " + result + " " + before + "  " + after);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(AppConstants.getPhotoCloudChangedAction(this)));
                delAlbumReloadChecksum(CloudGridActivity.this);
            } else {
                text2 = getString(R.string.batch_deleted_fail_network);
            }

            ToastUtil.showMessage(this, text2);

        } finally {
            dismissDialog();
            LiveDataKt.clear(viewModel.getDeleteAlbum(), this);
            viewModel.getDeleteAlbum().observe(this, result1 -> {
                onDeleteAlbumResult(result1);
            });
        }
    }

    @Override
    public String pageNameReport() {
        // Page name used for page reporting, the same name used in the click tracking in this
        // activity.
        return "PhotoAlbum_N";
    }
}
