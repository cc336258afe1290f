/*
 * Shows one cloud album's photos in a selectable grid and passes the chosen ones on to a restore
 * screen. onCreateBody builds the cloud image-load and media-query tasks, wires the network-error
 * buttons and calls display. display reads the album from CloudAlbumHolder, fills the shared
 * PhotoGridAdapter and switches between the loading, empty and content views. Selection changes
 * come back through the adapter listener to setCheckCount, which keeps the bottom button label and
 * the select-all state in step. The bottom button checks selection and storage permission, then
 * DoRestoreTask tests whether the server is reachable; on Wi-Fi, or after the user accepts mobile
 * data, restore hands the adapter's choosers on and closes this screen.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lenovo.base.lib.ex.AsyncTaskEx;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v3.PhotoSyncStateActivity;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.LenovoExpandableListAdapter;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;
import com.lenovo.leos.cloud.sync.photo.view.PhotoGridAdapter;
import com.lenovo.leos.cloud.sync.photo.view.RecycleViewCompnentV52;

/**
 * The bottom restore button is registered with this class through initBottomBtn, and the grid
 * adapter reports load failure through LoadingListener.
 */
public class PhotosRestoreActivityV2 extends BaseActivity implements View.OnClickListener, PagedPhotoHelper.LoadingListener {

    public static final String TAG = "PhotosRestoreActivityV2";
    private ImageLoadTask imageLoadTask;
    private MediaQueryTask mediaQueryTask;
    /**
     * Created by the first display call that finds photos and reused after that; it stays null
     * while the album is missing or empty, which onClick checks for.
     */
    private PhotoGridAdapter imagesAdapter;
    private RecycleViewCompnentV52 photoComponent;
    private Album album;

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v52_photo_restore_main);
        // Both tasks are handed to the adapter when display creates it, so they must exist before
        // the first display call.
        imageLoadTask = TaskFactory.getCloudImageLoadTask(this.getBaseContext());
        mediaQueryTask = TaskFactory.getCloudMediaQueryTask(getBaseContext());
        initBottomBtn(getString(R.string.action_restore), this);
        initTopBar();
        photoComponent = (RecycleViewCompnentV52) findViewById(R.id.photo_backup_compnent);
        // The network-error layout's two buttons either open the system network settings or rerun
        // the whole display.
        ViewGroup networkLayout = photoComponent.getNetworkErrorLayout();
        TextView networkSet = (TextView) networkLayout.findViewById(R.id.network_set);
        networkSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NetworksUtil.opentNetworkSettingActivity(PhotosRestoreActivityV2.this);
            }
        });
        TextView networkRefresh = (TextView) networkLayout.findViewById(R.id.network_refresh);
        networkRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                display();
            }
        });
        display();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads only when the stored "CHECK_RELOAD_CLOUD_PHOTO" flag is true; with the default
        // false, returning to the screen keeps the current grid.
        if (SettingTools.readBoolean("CHECK_RELOAD_CLOUD_PHOTO", false)) {
            display();
        }
    }

    /**
     * Needs imagesAdapter to be non-null. With 3 of 3 photos selected it shows the counted restore
     * label and checks select-all; with 0 selected it falls back to the plain restore label and
     * unchecks, without asking isCheckAll.
     */
    private void setCheckCount() {
        if (imagesAdapter.getSelectedCount() != 0) {
            setBottomLeftBtnText(getString(R.string.regain_app_button_text, imagesAdapter.getSelectedCount()));
            if (imagesAdapter.isCheckAll()) {
                setChecked(true);
            } else {
                setChecked(false);
            }
        } else {
            setBottomLeftBtnText(getString(R.string.action_restore));
            setChecked(false);
        }
    }

    /**
     * The top-right and bottom controls are hidden and the loading view is shown first, so they
     * stay hidden on the empty path; only the full path turns them back on.
     */
    protected void display() {
        showTopRightImageBtn(false);
        showBottomLayout(false);
        photoComponent.displayLoadingView();
        album = getAlbum();
        // A null album, which includes an exception from the holder, or an album with zero images
        // shows the empty view and its note, and returns before the adapter is touched.
        if(album == null || album.getImagesCount() == 0){
            photoComponent.displayForNullPhotos();
            final TextView noterror = (TextView) findViewById(R.id.note_error);
            noterror.setText(R.string.photo_album_nodata);
            return;
        }
        this.setTitle(album.albumName);
        album.cleanAlbum();
        // The adapter and its listeners are built only once; later calls only give it the new
        // album.
        if (imagesAdapter == null) {
            imagesAdapter = new PhotoGridAdapter(getBaseContext(), mediaQueryTask, imageLoadTask, false);
            imagesAdapter.setLoadingListener(this);

            imagesAdapter.setOnCheckNumberChangeListener(new PhotoGridAdapter.OnCheckNumberChangedListener() {
                @Override
                public void change() {
                    setCheckCount();
                    // setCheckCount has already set the checked state; this sets it again straight
                    // from isCheckAll, whatever the count is.
                    setChecked(imagesAdapter.isCheckAll());
                }
            });
        }
        imagesAdapter.setAlbum(album);
        photoComponent.setListAdapter(imagesAdapter);
        // The intent carries only the album id, the position and a cloud flag; the album object
        // itself goes into CloudAlbumHolder just before the viewer starts.
        imagesAdapter.setOnImageLongClickListener(new LenovoExpandableListAdapter.OnImageLongClicklistener() {

            @Override
            public void onImageLongClick(Album group, ImageInfo child, int position) {
                Intent intent = new Intent(PhotosRestoreActivityV2.this, CloudPhotosSingleActivity.class);
                intent.putExtra("album_id", group.albumId);
                intent.putExtra("touch_photo_position", position);
                intent.putExtra("is_cloud", true);
                CloudAlbumHolder.setCurrentAlbum(group);
                startActivity(intent);
            }
        });
        photoComponent.displayForHasPhotos();
        this.showBottomLayout(true);
        showTopRightImageBtn(true);
        // Brings the bottom label and the select-all state in line with the adapter's current
        // selection.
        setCheckCount();
    }
    /**
     * Any exception from the holder is printed and turned into null, so display treats it as an
     * empty album.
     */
    private Album getAlbum(){
        Album album = null;
        try{
            album = CloudAlbumHolder.getCurrentAlbum();
        } catch (Exception e){
            e.printStackTrace();
        }
        return album;
    }

    /**
     * When every photo is selected, this clears them all; otherwise it selects them all. The
     * button only becomes visible after display has created the adapter.
     */
    private void initTopBar() {
        setOnClickTopRightImagelistener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                imagesAdapter.checkAll(!imagesAdapter.isCheckAll());
                setCheckCount();
            }
        });
    }

    /**
     * Checks run in this order: no selection shows a toast and stops, a missing write-storage
     * permission shows the permission tip, and only then does the network check start.
     */
    @Override
    public void onClick(View view) {
        if (imagesAdapter == null || imagesAdapter.getSelectedCount() <= 0) {
            ToastUtil.showMessage(this, getString(R.string.photo_backup_select_tip));
            return;
        }
        if (!PermissionUtil.checkPermissionGranted(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionTip(getString(R.string.restore_picture));
        } else {
            new DoRestoreTask().execute();
        }
    }

    /**
     * Shows a progress dialog first, checks reachability off the UI thread, then picks restore, a
     * mobile-data prompt or a no-network dialog from the result.
     */
    private class DoRestoreTask extends AsyncTaskEx<Void, Void, Boolean> {
        /**
         * Holds the reachability result, which is also returned so that onPostExecute receives the
         * same value.
         */
        boolean isCoon = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogUtil.showProgressDialog(PhotosRestoreActivityV2.this, "", getString(R.string.loading_dialog_text), null, null, true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any exception counts as unreachable, so a failed check ends in the no-network
                // dialog.
                isCoon = NetWorkUtil.isServerReachable();
            }catch (Exception e){
                isCoon = false;
            }
            return isCoon;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean){
                // When the server is reachable and the device is on Wi-Fi, restore runs at once;
                // otherwise the user is asked about using mobile data.
                if (Networks.isWIFI(PhotosRestoreActivityV2.this)) {
                    restore();
                } else {
                    DialogUtil.showTipDialog(PhotosRestoreActivityV2.this,
                            getString(R.string.v6_data_flow_consumption_tips_title),
                            getString(R.string.v6_data_flow_consumption_tips_content),
                            getString(R.string.exit_dialog_continue),
                            getString(R.string.exit_dialog_cancel),
                            true, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Continue replaces the tip with a progress dialog, turns off
                                    // the Wi-Fi-only rule for photos and then restores; cancel
                                    // only dismisses the dialog and tracks a click with value 1.
                                    if(DialogInterface.BUTTON_POSITIVE == which) {
                                        DialogUtil.dismissDialog();
                                        DialogUtil.showProgressDialog(
                                                PhotosRestoreActivityV2.this, "",
                                                getString(R.string.loading_dialog_text),
                                                null, null, true);
                                        UploadRuleUtil.setJustWifi(UploadRuleUtil.PHOTO, false);
                                        restore();
                                    } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                                        DialogUtil.dismissDialog();
                                        LcpConfigHub.init().getTrackService().trackClickEvent(
                                                "V1_PHOTO_RESTORE_MAINPAGE_CLICK",
                                                1);
                                    }
                                }
                            }, true);
                }
            } else {
                // The dialog is shown only while the activity is not finishing, because showing a
                // dialog on a finishing activity can fail; the tracked click with value 5 is
                // recorded either way.
                if (!isFinishing()){
                    DialogUtil.showTipDialog(PhotosRestoreActivityV2.this,
                            getString(R.string.net_title),
                            getString(R.string.net_not_connect),
                            getString(R.string.netsetting),
                            getString(R.string.cancel),
                            false, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The positive button also opens the network settings; both
                                    // buttons dismiss the dialog.
                                    if(DialogInterface.BUTTON_POSITIVE == which){
                                        NetworksUtil.opentNetworkSettingActivity(PhotosRestoreActivityV2.this);
                                    }
                                    DialogUtil.dismissDialog();
                                }
                            }, false);
                }
                LcpConfigHub.init().getTrackService().trackClickEvent(
                        "V1_PHOTO_RESTORE_MAINPAGE_CLICK",
                        5);
            }
        }
    }

    /**
     * The selection travels through ChooserUtils rather than the intent, so it must be set before
     * startActivity. RESULT_OK goes to the caller and this screen finishes, so it is not kept
     * behind the sync-state screen.
     */
    private void restore(){
        Intent intent = new Intent(PhotosRestoreActivityV2.this, PhotoSyncStateActivity.class);
        // false marks the restore direction; the two track strings name the events the next screen
        // reports.
        intent.putExtra("data_is_backup", false);
        intent.putExtra("PROBLEM_RESOVLER_TRACK_TYPE", "V1_PHOTO_RESTORE_MAINPAGE_FINISH");
        intent.putExtra("TRACK_CLICK_EVENT", "V1_PHOTO_RESTORE_MAINPAGE_CLICK");
        ChooserUtils.setPassChooser(imagesAdapter.getChoosers());
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onFailed() {
        ToastUtil.showMessage(this, R.string.lenovouser_forget_failure);
        SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_ALBUM", true);
        photoComponent.displayForException();
        showBottomLayout(false);
        showTopRightImageBtn(false);
    }

    /**
     * A successful load needs nothing more here; display has already shown the grid and the
     * controls.
     */
    @Override
    public void onSuccess() {
    }

}
