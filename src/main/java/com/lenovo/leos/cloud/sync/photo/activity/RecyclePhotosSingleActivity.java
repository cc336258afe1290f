/*
 * Shows the photos of a cloud recycle bin one at a time in a full-screen gallery and lets the user
 * restore or permanently delete the photo on screen. onCreate rebuilds state from the saved
 * bundle, creates the tasks, copies the current album from CloudAlbumHolder, and wires the gallery
 * view to an adapter over that copy. Delete goes straight to imageQueryTask. Restore first runs
 * DoRestoreTask to check the server and the network type, then RefreshCloudSpaceTask to compare
 * the photo size with free cloud space, and only then calls imageQueryTask. Both server callbacks
 * move to the UI thread and edit the local album copy and the holder's album through
 * changeImageList.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.lenovo.base.lib.ex.AsyncTaskEx;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.v54.BottomWebViewDialogFragment;
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack;
import com.lenovo.leos.cloud.sync.photo.task.ImageDownloadTask;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;
import com.lenovo.leos.cloud.sync.photo.view.PhotoRecycleGalleryView;
import com.lenovo.leos.cloud.sync.photo.view.RecycleGalleryAdapter;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Shows single photos from the cloud recycle bin and lets the user restore or delete them.
 */
public class RecyclePhotosSingleActivity extends SyncReaperActivity {
    protected ImageLoadTask imageLoadTask;
    protected MediaQueryTask mediaQueryTask;
    protected RecycleGalleryAdapter adapter;
    protected PhotoRecycleGalleryView photoGalleryView;
    /**
     * Recycle copy of CloudAlbumHolder's current album, made in getIntentBundle; it is passed to
     * the adapter and changeImageList edits its list and counts.
     */
    protected Album album;
    protected ImageQueryTask imageQueryTask;
    private ImageDownloadTask imageDownloadTask;
    public static final String TAG = "PhotosSingleActivity";
    /**
     * Replaced in getIntentBundle by the "type_photo" extra, or by -1 when extras exist but lack
     * that key; stays 4 only when the intent has no extras.
     */
    protected int photoType = 4;
    /**
     * Index of the photo to show; set by resetInstanceState or the intent, and 0 if neither
     * supplies it.
     */
    protected int position;
    /**
     * Written by RefreshCloudSpaceTask.onPostExecute with negative results clamped to 0; the
     * restore check and the space dialog read it.
     */
    private long availableCloudSpace = 0L;
    private long totalCloudSpace = 0L;
    /**
     * Bundle keys shared by onSaveInstanceState and resetInstanceState, so the album and position
     * survive recreation.
     */
    public static final String RELOAD_ALBUM_ID = "RELOAD_ALBUM_ID";
    public static final String RELOAD_POSITION_ID = "RELOAD_POSITION_ID";

    private View.OnClickListener onBackButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private PhotoRecycleGalleryView.OnDeleteButtonClickListener onDeleteButtonClickListener = new PhotoRecycleGalleryView.OnDeleteButtonClickListener() {
        @Override
        public void onClickDelete(View v, ImageInfo image, int position) {
            if (image == null)
                return;

            // The null check comes first, so a tap without an image records no event and sends no
            // request.
            V5TraceEx.INSTANCE.clickEventPage("PhotoRecybin","Delete","2","1",null);

            // remove the delay for delete a photo
            Handler handler = photoGalleryView.getHandler();
            if (handler != null)
                handler.removeCallbacks(adapter.getRun());
            // The recycle id is the image's _id; the server call takes a list even for one photo.
            List<Long> recycleIds = new ArrayList<Long>();
            recycleIds.add(image._id);
            deleteRecyclePhotoSingle(recycleIds, v, image, position);
        }
    };

    private PhotoRecycleGalleryView.OnRestoreButtonClickListener onRestoreButtonClickListener = new PhotoRecycleGalleryView.OnRestoreButtonClickListener() {

        @Override
        public void onClick(View v, ImageInfo image, int position) {
            V5TraceEx.INSTANCE.clickEventPage("PhotoRecybin","Restore","2","1",null);
            // No server request happens here; DoRestoreTask checks reachability and network type
            // first and then starts the space check.
            new DoRestoreTask(v, image, position).execute();
        }
    };

    /**
     * The album is cloned even with no extras, and it is cloned after resetInstanceState, so a
     * saved album replaces the holder's album before this copy is taken. A non-negative
     * "touch_photo_position" overrides any position restored from saved state.
     */
    protected void getIntentBundle(Bundle savedInstanceState) {
        album = Album.cloneRecycle(CloudAlbumHolder.getCurrentAlbum());
        Bundle bundle = getIntent().getExtras();
        if (bundle == null)
            return;
        int intentPosition = bundle.getInt("touch_photo_position", -1);
        photoType = bundle.getInt("type_photo", -1);
        if (intentPosition >= 0)
            position = intentPosition;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position is saved only together with the album; resetInstanceState reads it only
        // when the album is present.
        if (album != null) {
            outState.putSerializable(RELOAD_ALBUM_ID, album);
            outState.putInt(RELOAD_POSITION_ID, position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before getIntentBundle, which clones whatever album CloudAlbumHolder holds at
        // that point.
        resetInstanceState(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Tasks must exist before getGalleryAdapter, which passes mediaQueryTask and imageLoadTask
        // into the adapter.
        initTask();
        getIntentBundle(savedInstanceState);
        // Android requires requestWindowFeature before any content is set, so this call precedes
        // setContentView.
        setNoTitleBar();

        setContentView(R.layout.v5_cloud_recycle_query_single);

        // initView assigns photoGalleryView, which the adapter setup and setSelection below use.
        initView();
        adapter = getGalleryAdapter();
        adapter.setLoadingListener(new PagedPhotoHelper.LoadingListener() {

            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailed() {
                // A failed page load leaves nothing to show, so the activity closes after the
                // toast.
                ToastUtil.showMessage(RecyclePhotosSingleActivity.this, R.string.lenovouser_forget_failure);
                RecyclePhotosSingleActivity.this.finish();
            }
        });
        photoGalleryView.setAdapter(adapter);
        // Selection is set after setAdapter so the gallery can reach the requested index.
        photoGalleryView.setSelection(position);

    }

    private void setNoTitleBar() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置全屏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Reads fields filled by initTask and getIntentBundle, so it is only valid after both in
     * onCreate; being protected, subclasses can supply another adapter.
     */
    protected RecycleGalleryAdapter getGalleryAdapter() {
        return new RecycleGalleryAdapter(getApplicationContext(), mediaQueryTask, imageLoadTask, album, position,
                photoType);
    }

    protected void resetInstanceState(Bundle savedInstanceState) {

        if (savedInstanceState == null)
            return;
        // When the bundle has no saved album, the position is left unchanged; otherwise a missing
        // position key gives -1.
        Album reloadAlbum = (Album) savedInstanceState.getSerializable(RELOAD_ALBUM_ID);
        if (reloadAlbum != null) {
            CloudAlbumHolder.setCurrentAlbum(reloadAlbum);
            position = savedInstanceState.getInt(RELOAD_POSITION_ID, -1);
        }
    }

    /**
     * The three query and load tasks come from protected factory methods that a subclass can
     * override; the download task always comes from TaskFactory.
     */
    protected void initTask() {
        imageLoadTask = getImageLoadTask();
        imageQueryTask = getImageQueryTask();
        mediaQueryTask = getMediaQueryTask();

        imageDownloadTask = TaskFactory.getImageDownloadTask(getBaseContext());
    }

    protected void initView() {
        photoGalleryView = (PhotoRecycleGalleryView) findViewById(R.id.cloud_query_main);
        photoGalleryView.setPhotoType(2);
        photoGalleryView.setOnDownButtonClickListener(onRestoreButtonClickListener);
        photoGalleryView.setOnDeleteButtonClickListener(onDeleteButtonClickListener);
        photoGalleryView.setOnBackButtonClickListener(onBackButtonClickListener);
        photoGalleryView.setImageLoadTask(imageLoadTask);
    }

    /**
     * Shared success path for delete and restore: it drops the image from the local album, lowers
     * both counts by one, copies only imagesCount to the holder's album, refreshes the adapter and
     * the counter, and flags the cloud photos for reload. It returns the "all gone" message and
     * finishes when no images remain, otherwise the single-success message.
     */
    private String changeImageList(View v, ImageInfo image, int position, int deleteAllSuccess, int deleteSingleSuccess) {
        // Re-enables the button view passed in by the gallery listener.
        v.setEnabled(true);
        album.imagesList.remove(image);
        album.setImagesCount(album.getImagesCount() - 1);
        album.setTotalImageCount(album.getTotalImageCount() - 1);
        CloudAlbumHolder.getCurrentAlbum().setImagesCount(album.getImagesCount());
        adapter.notifyDataSetChanged();
        photoGalleryView.updateCount(position);
        SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", true);
        String msg = "";
        if (album.getImagesCount() <= 0) {
            msg = this.getString(deleteAllSuccess);
            finish();
        } else {
            // With 5 images, removing position 4 leaves 4, so 4 >= 4 selects 3, the new last
            // photo. Removing position 2 keeps 2 selected, which now holds the photo that
            // followed.
            if (position >= album.getImagesCount()) {
                photoGalleryView.setSelection(position - 1);
            } else {
                photoGalleryView.setSelection(position);
            }
            msg = this.getString(deleteSingleSuccess);
        }
        return msg;
    }

    protected ImageQueryTask getImageQueryTask() {
        return TaskFactory.getCloudImageQueryTask(getBaseContext());
    }

    protected MediaQueryTask getMediaQueryTask() {
        return TaskFactory.getCloudMediaQueryTask(getBaseContext());
    }

    protected ImageLoadTask getImageLoadTask() {
        return TaskFactory.getCloudImageLoadTask(getBaseContext());
    }

    /**
     * Sends a one-photo delete, with the id in ids and the ImageInfo in images. The callback is
     * moved onto the UI thread before it touches dialogs, views or the album, since it may arrive
     * on another thread.
     */
    private void deleteRecyclePhotoSingle(List<Long> ids, final View v, final ImageInfo image, final int position) {
        final List<ImageInfo> images = new ArrayList<ImageInfo>();
        images.add(image);
        ImageQueryTask.QueryCallBack callback = new ImageQueryTask.QueryCallBack() {
            @Override
            public void onCallBack(final Map<String, Object> result) {
                RecyclePhotosSingleActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtil.dismissDialog();
                        String msg = "";
                        Integer type = (Integer) result.get("result");
                        // A "result" code of 0 means success; any other code only shows the
                        // failure toast and leaves the album unchanged.
                        if (0 == type) {
                            msg = changeImageList(v, image, position, R.string.photo_toast_no_photo,
                                    R.string.batch_deleted_success);
                            // refresh ignores its argument, so false and true behave the same.
                            refresh(false);
                            Album currentAlbum = CloudAlbumHolder.getCurrentAlbum();
                            // changeImageList copies only imagesCount to the holder's album, so
                            // the holder's total is decremented here.
                            currentAlbum.setTotalImageCount(currentAlbum.getTotalImageCount()-1);
                        } else {
                            msg = getString(R.string.batch_deleted_fail);
                        }

                        ToastUtil.showMessage(RecyclePhotosSingleActivity.this, msg);
                    }
                });
            }
        };
        imageQueryTask.deleteRecycleImageSingle(ids, images, callback);

    }

    /**
     * Restores one photo after RefreshCloudSpaceTask has found enough space. The callback has
     * three outcomes: success updates both albums and refreshes; a network error or code 4 only
     * shows a toast; any other failure shows the same toast and still refreshes.
     */
    private void restoreRecyclePhotoSingle(final View v, final ImageInfo image, final int position,
            List<Long> recycleIds) {
        // Start of a paired performance trace; each branch of the callback logs a matching End_rs
        // with a success flag and, on failure, the result code.
        V5TraceEx.INSTANCE.performanceEvent("PhotoRecybin", "Start_rs",null,null,null,null,null,null,null,"1",null);
        final List<ImageInfo> imageList = new ArrayList<ImageInfo>();
        imageList.add(image);
        ImageQueryTask.QueryCallBack callback = new ImageQueryTask.QueryCallBack() {
            @Override
            public void onCallBack(final Map<String, Object> result) {
                RecyclePhotosSingleActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        DialogUtil.dismissDialog();
                            int type = (Integer) result.get("result");
                            if (type == 0) {
                                // The message returned by changeImageList is discarded; the
                                // single-photo restore toast below is shown instead.
                                changeImageList(v, image, position, R.string.photo_toast_no_photo,
                                        R.string.v53_photo_recycle_all_restore_success);
                                Album currentAlbum = CloudAlbumHolder.getCurrentAlbum();
                                currentAlbum.setTotalImageCount(currentAlbum.getTotalImageCount()-1);
                                // The image is also removed from the holder's own album list,
                                // besides the local copy that changeImageList edits.
                                currentAlbum.imagesList.remove(image);
                                ToastUtil.showMessage(RecyclePhotosSingleActivity.this,R.string.v53_photo_recycle_all_restore_success_single);
                                refresh(true);
                                V5TraceEx.INSTANCE.performanceEvent("PhotoRecybin", "End_rs",null,null,null,"1",null,null,null,"1",null);
                            }else if(ResultCodeUtil.isResultNetErr(type) || 4 == type){
                                ToastUtil.showMessage(RecyclePhotosSingleActivity.this, R.string.v53_restore_fail_network_single);
                                V5TraceEx.INSTANCE.performanceEvent("PhotoRecybin","End_rs",null,null,null,"0",null,String.valueOf(type),null,null,null);
                            }else {
                                ToastUtil.showMessage(RecyclePhotosSingleActivity.this, R.string.v53_restore_fail_network_single);
                                refresh(true);
                                V5TraceEx.INSTANCE.performanceEvent("PhotoRecybin", "End_rs",null,null,null,"0",null,String.valueOf(type),null,null,null);
                            }
                    }
                });
            }
        };
        imageQueryTask.restoreRecycleImageSingle(recycleIds, imageList, callback);
        
    }

    /**
     * Marks the recycle and cloud photo preloads as dirty, sets the reload flag and reloads photo
     * statistics, so other screens pick up the change.
     */
    private void refresh(boolean isCleanAlbums) {
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_RECYCLE_PHOTO");
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
        SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", true);
        StatisticsInfoDataSource.getInstance(getApplicationContext()).reloadPhotoData();
    }

    /**
     * Fetches cloud space off the UI thread and then either starts the restore or offers more
     * space. execute takes one Boolean, which doInBackground reads as params[0].
     */
    public class RefreshCloudSpaceTask extends AsyncTaskEx<Boolean, Void, long[]> {
        boolean isBackup = false;
        private View view;
        private ImageInfo imageInfo;
        private int position;
        long possibleSize = 0l;
        private static final int SPACE_TIP_THRESHOLD = 10 * 1024 * 1024;

        public RefreshCloudSpaceTask(View v, ImageInfo image, int p) {
            this.view = v;
            this.imageInfo = image;
            this.position = p;
        }

        private void showSpaceFullTip() {
            String allSpace = StringUtils.formatFileSize(possibleSize);

            Spanned msg = Html.fromHtml(String.format(getResources().getString(R.string.space_full_content_recycle),
                    allSpace, StringUtils.formatFileSize(availableCloudSpace)));
            String btnText = getResources().getString(R.string.v5_up_space);
            SpannableStringBuilder builder = new SpannableStringBuilder(btnText);
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.v5_btn_color)), 0, btnText
                    .length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        V5TraceEx.INSTANCE.clickEventWindow("PhotoAlbum","Up_space",null,"Space_lack");
                        IntentUtil.onClickGoTarget(getApplicationContext(), Config.getSpaceBuyUrl()+"?from=5");
                        LcpConfigHub.init().getTrackService().trackClickEvent("V1_PHOTO_BACKUP_MAINPAGE_ALBUM_CLICK", 1);
                    } else {
                        V5TraceEx.INSTANCE.clickEventWindow("PhotoAlbum","No_backups",null,"Space_lack");
                    }
                    dialog.dismiss();
                }
            };
            DialogUtil.showTipDialog(RecyclePhotosSingleActivity.this, getResources().getString(R.string.photo_recycle_space_full), msg, builder,
                    getResources().getString(R.string.cloud_pictrue_continue_recycle_restore),
                    false, onClickListener, false);
        }

        /**
         * Dismisses the progress dialog and opens the purchase sheet with the needed and free
         * sizes. A pay result of 0 starts a new task for the same photo, so the space check runs
         * again with fresh numbers before any restore.
         */
        private void showSpaceFullTipDialog() {
            DialogUtil.dismissDialog();
            new BottomWebViewDialogFragment()
                    .setSpaceInfo(possibleSize, availableCloudSpace)
                    .setEventType(2)
                    .setPageFrom("PhotoRecybin")
                    .setPayFinishCallBack(new PayFinishCallBack() {
                        @Override
                        public void onPayFinish(int resultCode, @Nullable String msg, Object extra) {
                            if (resultCode == 0) {
                                new RefreshCloudSpaceTask(view, imageInfo, position).execute(true);
                            }
                        }
                    }).show(getSupportFragmentManager(), BottomWebViewDialogFragment.class.getSimpleName());
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected long[] doInBackground(Boolean... params) {
            long[] totleSpace = {0, 0};
            isBackup = params[0];
            try {
                // The photo's stored size is the amount of space the restore is assumed to need.
                possibleSize = imageInfo.size;
                totleSpace = UserSpaceUtil.getCloudSize();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                totleSpace[0] = -1;
                totleSpace[1] = -1;
            }
            return totleSpace;
        }

        @Override
        protected void onPostExecute(long[] spaces) {
            super.onPostExecute(spaces);
            totalCloudSpace = spaces[0] > 0 ? spaces[0] : 0;
            availableCloudSpace = spaces[1] > 0 ? spaces[1] : 0;
            try {
                SettingTools.readInt("AUTO_PHOTO_QUALITY", 6);
                // Restores only if both space values are positive and the photo is strictly
                // smaller than the free space. With 5 GB total, 100 MB free and a 3 MB photo, it
                // restores; if free space is 0 or exactly equals the photo size, it shows the
                // dialog.
                if (totalCloudSpace > 0 && availableCloudSpace > 0 && possibleSize < availableCloudSpace) {
                    List<Long> recycleIds = new ArrayList<Long>();
                    recycleIds.add(imageInfo._id);
                    restoreRecyclePhotoSingle(view, imageInfo, position, recycleIds);
                } else {
                    showSpaceFullTipDialog();
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * First step of a restore: shows a progress dialog, checks server reachability in the
     * background, and treats an exception as unreachable. The progress dialog is left open for the
     * later steps to dismiss.
     */
    private class DoRestoreTask extends AsyncTaskEx<Void, Void, Boolean> {
        ImageInfo info;
        View view;
        int position;
        boolean isCoon = false;

        public DoRestoreTask(View view, ImageInfo image, int position) {
            this.view = view;
            this.info = image;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogUtil.showProgressDialog(RecyclePhotosSingleActivity.this, "", getString(R.string.loading_dialog_text),
                    null, null, true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                isCoon = NetWorkUtil.isServerReachable();
            } catch (Exception e) {
                isCoon = false;
            }
            return isCoon;
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            super.onPostExecute(result);
            if (result) {
                // On Wi-Fi the space check starts at once; on another network the user must
                // confirm before anything is sent.
                if (Networks.isWIFI(RecyclePhotosSingleActivity.this)) {
                    new RefreshCloudSpaceTask(view, info, position).execute(true);
                } else {
                    DialogInterface.OnClickListener mobileNetListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Continuing clears the photo "Wi-Fi only" rule, so this choice also
                            // affects later photo transfers, then shows the progress dialog again
                            // and runs the space check.
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                DialogUtil.dismissDialog();
                                DialogUtil.showProgressDialog(RecyclePhotosSingleActivity.this, "",
                                        getString(R.string.loading_dialog_text), null, null, true);
                                UploadRuleUtil.setJustWifi(UploadRuleUtil.PHOTO, false);
                                new RefreshCloudSpaceTask(view, info, position).execute(true);
                            } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                                NetworksUtil.opentNetworkSettingActivity(RecyclePhotosSingleActivity.this);
                                DialogUtil.dismissDialog();
                            }
                        }
                    };
                    DialogUtil.showTipDialog(RecyclePhotosSingleActivity.this,
                            getString(R.string.cloud_space_not_enough), getString(R.string.photo_restore_dialog_wifi_model),
                            getString(R.string.exit_dialog_continue), getString(R.string.photo_dialog_setting_net),
                            false, mobileNetListener, true);
                }
            } else {
                // Skipped while finishing, because a dialog cannot be attached to an activity that
                // is closing.
                if (!isFinishing()) {
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                NetworksUtil.opentNetworkSettingActivity(RecyclePhotosSingleActivity.this);
                            }
                            DialogUtil.dismissDialog();
                        }
                    };
                    DialogUtil.showTipDialog(RecyclePhotosSingleActivity.this, getString(R.string.net_title),
                            getString(R.string.net_not_connect), getString(R.string.netsetting),
                            getString(R.string.cancel), false, okListener);
                }
            }
        }
    }
}
