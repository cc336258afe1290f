/*
 * Shows the current cloud album, read from CloudAlbumHolder, as a selectable photo grid and lets
 * the user batch-delete selected photos. display() is the central refresh: it reads the album,
 * builds the PhotoGridAdapter once and reuses it, and switches the component between loading,
 * photos and empty views; it runs on create, from the network-error refresh button, on restart
 * when a reload flag is set, and after deletions. Deletion goes through a confirm dialog, then
 * ImageQueryTask, whose callback updates album counts on the UI thread. isTaskRunning blocks
 * leaving during deletion, and mIsClickDel decides whether leaving reports RESULT_OK with an
 * updated album.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.constants.AppConstants;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.LenovoExpandableListAdapter;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;
import com.lenovo.leos.cloud.sync.photo.view.PhotoGridAdapter;
import com.lenovo.leos.cloud.sync.photo.view.RecycleViewCompnentV52;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.Map;

public class CloudPhotosActivity extends BaseActivity implements
        ExpandableListView.OnGroupClickListener,
        LenovoExpandableListAdapter.OnImageClicklistener,
        PagedPhotoHelper.LoadingListener,
        DialogInterface.OnClickListener {

    public static final String TAG = "CloudPhotosActivity";

    /**
     * Bundle key for the serialized album, restored into CloudAlbumHolder when the activity is
     * re-created.
     */
    public static final String RELOAD_ALBUM_ID = "RELOAD_ALBUM_ID";

    private ImageQueryTask imageQueryTask;
    private MediaQueryTask mediaQueryTask;
    private ImageLoadTask imageLoadTask;

    private PhotoGridAdapter imagesAdapter;
    private Album album;

    private RecycleViewCompnentV52 photoComponent;

    /**
     * True while a batch delete is in flight; back navigation is ignored meanwhile.
     */
    private boolean isTaskRunning;

    /**
     * Set once a delete is confirmed; only then does setResultOK report a result and push the
     * album back to the holder.
     */
    private boolean mIsClickDel;

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        // Must run before display(), which reads the album from CloudAlbumHolder, so a re-created
        // activity shows the saved album.
        resetInstanceState(savedInstanceState);
        setContentView(R.layout.v4_photo_cloud_items);

        // The adapter uses the media query and image load tasks; the image query task is only used
        // here for batch deletion.
        imageLoadTask = TaskFactory.getCloudImageLoadTask(getBaseContext());
        imageQueryTask = TaskFactory.getCloudImageQueryTask(getBaseContext());
        mediaQueryTask = TaskFactory.getCloudMediaQueryTask(getBaseContext());
        mIsClickDel = false;
        initTopBar();

        photoComponent = (RecycleViewCompnentV52) findViewById(R.id.photo_backup_compnent);
        ViewGroup networkErrorLayout = photoComponent.getNetworkErrorLayout();
        ((TextView) networkErrorLayout.findViewById(R.id.network_set))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        NetworksUtil
                                .opentNetworkSettingActivity(CloudPhotosActivity.this);
                    }
                });

        ((TextView) networkErrorLayout.findViewById(R.id.network_refresh))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        display();
                    }
                });

        display();

    }

    /**
     * Does nothing on a fresh start, and a null saved album leaves the holder unchanged.
     */
    private void resetInstanceState(Bundle savedInstanceState) {
        if (null == savedInstanceState) {
            return;
        }
        Album recoverAlbum = (Album) savedInstanceState.getSerializable(RELOAD_ALBUM_ID);
        if (null != recoverAlbum) {
            CloudAlbumHolder.setCurrentAlbum(recoverAlbum);
        }
    }

    @Override
    public void onBackPressed() {
        // While a delete runs, back does nothing; otherwise the result is set before leaving.
        if (!isTaskRunning) {
            setResultOK();
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // This flag is set to true after a delete refresh; when it is true, returning to this
        // screen rebuilds the grid.
        if (SettingTools.readBoolean("CHECK_RELOAD_CLOUD_PHOTO", false)) {
            display();
        }
    }

    /**
     * Labels the delete button with the selection size and syncs the check-all toggle. Example: 3
     * of 5 selected gives the delete label with "(3)" and unchecked; 5 of 5 gives "(5)" and
     * checked; 0 restores the plain label, unchecked.
     */
    private void setCheckCount() {
        if (imagesAdapter.getSelectedCount() != 0) {
            setBottomLeftBtnText(getString(R.string.photo_album_operate_delete) + "(" + imagesAdapter.getSelectedCount() + ")");
            if (imagesAdapter.isCheckAll()) {
                setChecked(true);
            } else {
                setChecked(false);
            }
        } else {
            setBottomLeftBtnText(getString(R.string.deleted));
            setChecked(false);
        }
    }

    protected void display() {
        // The bottom bar and top-right button stay hidden until an album with images is shown, so
        // neither is usable while loading or empty.
        photoComponent.displayLoadingView();
        showBottomLayout(false);
        showTopRightImageBtn(false);
        album = getAlbum();

        if (album != null && album.getImagesCount() != 0) {
            setTitle(album.albumName);
            album.cleanAlbum();
            // The adapter is created once and kept; later calls only hand it the album, so its
            // loading and check-count listeners are registered a single time.
            if (imagesAdapter == null) {

                imagesAdapter = new PhotoGridAdapter(getBaseContext(), mediaQueryTask, imageLoadTask, true);
                imagesAdapter.setLoadingListener(this);
                imagesAdapter.setOnCheckNumberChangeListener(new PhotoGridAdapter.OnCheckNumberChangedListener() {
                    @Override
                    public void change() {
                        setCheckCount();
                        setChecked(imagesAdapter.isCheckAll());
                    }
                });
            }
            imagesAdapter.setAlbum(album);

            photoComponent.setListAdapter(imagesAdapter);

            imagesAdapter.setOnImageClickListener(this);

            // Long-clicking a photo logs a click event with the image id and opens the
            // single-photo screen at that position, like a plain click but with an extra
            // type_photo value.
            imagesAdapter.setOnImageLongClickListener(new LenovoExpandableListAdapter.OnImageLongClicklistener() {

                @Override
                public void onImageLongClick(Album album, ImageInfo imageInfo, int position) {

                    String id = String.valueOf(imageInfo._id);
                    V5TraceEx.INSTANCE.clickEvent("__PHOTO__", "PhotoAlbum_N", "Click_Photo", null, id, null);

                    Intent intent = new Intent(CloudPhotosActivity.this,
                            CloudPhotosSingleActivity.class);
                    intent.putExtra("album_id", album.albumId);
                    intent.putExtra("touch_photo_position", position);
                    intent.putExtra("is_cloud", true);
                    intent.putExtra("type_photo", 3);
                    CloudAlbumHolder.setCurrentAlbum(album);
                    startActivity(intent);
                }
            });
            photoComponent.displayForHasPhotos();
            showBottomLayout(true);
            setCheckCount();
            showTopRightImageBtn(true);
        } else {
            // Covers a null album, an album with zero images, or a failed holder lookup.
            photoComponent.displayForNullPhotos();
            TextView errorView = ((TextView) findViewById(R.id.errorMsg));
            errorView.setText(R.string.photo_album_nodata);
        }
    }

    /**
     * Any exception from the holder is printed and treated as no album, which display() shows as
     * the empty state.
     */
    private Album getAlbum() {
        Album album = null;
        try {
            album = CloudAlbumHolder.getCurrentAlbum();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return album;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the album so resetInstanceState can restore it; nothing is saved if no album was
        // read yet.
        if (album != null) {
            outState.putSerializable(RELOAD_ALBUM_ID, album);
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                long id) {
        // Returning true marks group clicks handled, so ExpandableListView does not expand or
        // collapse groups.
        return true;
    }

    @Override
    protected void doClickBack() {
        if (!isTaskRunning) {
            setResultOK();
            super.doClickBack();
        }
    }

    private void initTopBar() {
        initZuiStyle();
        setTitle(R.string.cloud_pictrue);

        setOnClickTopRightImagelistener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips between selecting all and none, then refreshes the delete label.
                imagesAdapter.checkAll(!imagesAdapter.isCheckAll());
                setCheckCount();
            }
        });

        initBottomBtn(getString(R.string.deleted), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                batchDelete();
            }
        });
    }

    @Override
    protected boolean initV52RightChecked() {
        return false;
    }

    /**
     * Flips the adapter's check-all state the same way as the top-right button and always returns
     * false; with no adapter yet (no album shown) it does nothing.
     */
    @Override
    protected boolean onV52RightCheckChange(boolean isChecked) {
        if (imagesAdapter == null) {
            return false;
        }
        imagesAdapter.checkAll(!imagesAdapter.isCheckAll());
        setCheckCount();
        return false;
    }

    @Override
    protected boolean needV52RightBtn() {
        return true;
    }

    @Override
    public void onImageClick(Album album, int position) {
        Intent intent = new Intent(this, CloudPhotosSingleActivity.class);
        intent.putExtra("album_id", album.albumId);
        intent.putExtra("touch_photo_position", position);
        intent.putExtra("is_cloud", true);
        CloudAlbumHolder.setCurrentAlbum(album);
        startActivity(intent);
    }

    /**
     * With nothing selected a hint replaces the dialog. This activity is the dialog's click
     * listener, so the answer arrives in onClick(DialogInterface, int).
     */
    private void batchDelete() {
        if (imagesAdapter.getSelectedCount() == 0) {
            ToastUtil.showMessage(this, R.string.photo_backup_select_tip);
            return;
        }
        V5TraceEx.INSTANCE.clickEvent("__Page__", "PhotoAlbum_N", "Delete", null, null, null == album ? "" : album.albumId);
        DialogUtil.showTipDialog(this, getString(R.string.action_operate),
                Html.fromHtml(getString(R.string.operate_batch_delete_message)),
                getString(R.string.exit_dialog_confirm), getString(R.string.exit_dialog_cancel),
                false, this, false);
    }

    @Override
    public void onClick(DialogInterface dialog, int witch) {
        // Only the positive button starts deletion; every button press still dismisses the dialog
        // at the end.
        if (witch == DialogInterface.BUTTON_POSITIVE) {
            mIsClickDel = true;
            DialogUtil.showProgressDialog(this, null,
                    getString(R.string.photo_deleting), null, null, true);
            // Marked running before the request so back stays blocked until the callback clears
            // it.
            setTaskStatus(true);
            imageQueryTask.batchDeleteImage(imagesAdapter.getChoosers(), new ImageQueryTask.QueryCallBack() {

                @Override
                public void onCallBack(final Map<String, Object> result) {

                    // The result is handled on the UI thread because it dismisses the progress
                    // dialog, shows toasts and redraws the grid.
                    CloudPhotosActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.dismissDialog();

                            // result holds the status code, where 0 is success. Network errors and
                            // status 4 show the network message without refreshing; any other code
                            // is shown in the failure message and still refreshes.
                            int statusCode = (Integer) result.get("result");

                            setTaskStatus(false);
                            if (statusCode == 0) {
                                ToastUtil
                                        .showMessage(CloudPhotosActivity.this,
                                                getString(R.string.batch_deleted_success));
                                refresh();
                                // Listeners for the local broadcast action are told that cloud
                                // photos changed.
                                Intent intent = new Intent(AppConstants.getPhotoCloudChangedAction(CloudPhotosActivity.this));
                                LocalBroadcastManager.getInstance(CloudPhotosActivity.this).sendBroadcast(intent);
                            } else if (ResultCodeUtil.isResultNetErr(statusCode) || 4 == statusCode) {
                                ToastUtil.showMessage(CloudPhotosActivity.this, R.string.batch_deleted_fail_network);
                            } else {
                                ToastUtil
                                        .showMessage(
                                                CloudPhotosActivity.this,
                                                getString(R.string.batch_deleted_fail_unknow,
                                                        String.valueOf(statusCode)));
                                refresh();
                            }
                        }

                        // Adjusts counts, sets the reload flag read in onRestart, marks both photo
                        // preload caches dirty and redraws. When the album is left empty the
                        // activity reports its result and finishes.
                        private void refresh() {
                            updateImageCount(result);
                            SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", true);

                            if (album.getImagesCount() == 0) {
                                setResultOK();
                                finish();
                            }
                            PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_PHOTO");
                            PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");

                            display();
                        }

                        // data holds the number of deleted photos and is subtracted from both
                        // counts; an album with 10 images and data 3 is left with 7.
                        private void updateImageCount(Map<String, Object> result) {
                            int rs = (Integer) result.get("data");
                            album.setTotalImageCount(album.getTotalImageCount()
                                    - rs);
                            album.setImagesCount(album.getImagesCount() - rs);
                        }
                    });

                }

            });
        }
        dialog.dismiss();
    }

    /**
     * Only after a confirmed delete: sets RESULT_OK, sets the album cover to the adapter's first
     * thumbnail (or null if the grid is empty) and republishes the album to the holder.
     */
    private void setResultOK() {
        if (mIsClickDel) {
            setResult(RESULT_OK);
            if (imagesAdapter != null) {
                if (imagesAdapter.getItemCount() == 0) {
                    album.indexImagePath = null;
                } else {
                    album.indexImagePath = imagesAdapter.getFirstImageThumb();
                }
            }
            CloudAlbumHolder.setCurrentAlbum(album);
        }
    }

    @Override
    public void onSuccess() {
    }

    /**
     * On a paging failure, shows a failure toast, flags the album list for reload and switches to
     * the exception view with the selection controls hidden.
     */
    @Override
    public void onFailed() {
        ToastUtil.showMessage(this, R.string.lenovouser_forget_failure);
        SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_ALBUM", true);
        photoComponent.displayForException();
        showBottomLayout(false);
        showTopRightImageBtn(false);
    }

    private void setTaskStatus(boolean isRunning) {
        this.isTaskRunning = isRunning;
    }
}
