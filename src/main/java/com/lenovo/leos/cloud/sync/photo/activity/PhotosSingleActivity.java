/*
 * Serves as the base for full-screen single-photo viewers: it takes the current album from
 * CloudAlbumHolder, opens a PhotoGalleryView at the touched position, and leaves the three task
 * objects to subclasses through abstract getters. onCreate puts a saved album back into
 * CloudAlbumHolder before anything reads it, then creates the tasks, reads the intent, builds the
 * views and finally the adapter, an order each later step relies on. Deleting a photo runs through
 * the image query task; on success or an already-deleted result, the photo is removed from the
 * album and from the counts, and the viewer closes when no photos remain.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.lenovo.base.lib.ui.StatusBarUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;
import com.lenovo.leos.cloud.sync.photo.view.GalleryAdapter;
import com.lenovo.leos.cloud.sync.photo.view.PhotoGalleryView;
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil;

import java.util.ArrayList;
import java.util.Map;

public abstract class PhotosSingleActivity extends SyncReaperActivity implements PhotoGalleryView.StatusBarStatusListener {
    public static final String TAG = "PhotosSingleActivity";
    public static final String RELOAD_ALBUM_ID = "RELOAD_ALBUM_ID";
    public static final String RELOAD_POSITION_ID = "RELOAD_POSITION_ID";
    /***
     * 相册
     **/
    protected Album album;
    /***
     * 照片浏览
     **/
    protected GalleryAdapter adapter;
    protected int position = 0;
    protected PhotoGalleryView photoGalleryView;
    protected MediaQueryTask mediaQueryTask;
    protected ImageQueryTask imageQueryTask;
    protected ImageLoadTask imageLoadTask;
    /**
     * 跳转页面时，判断的跳转值
     **/
    protected int photoType;
    private View.OnClickListener onBackButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };


    protected PhotoGalleryView.OnDeleteButtonClickListener onDeleteButtonClickListener = new PhotoGalleryView.OnDeleteButtonClickListener() {

        @Override
        public void onClickDelete(final View view, final ImageInfo image, final int position) {
            if (image == null) {
                return;
            }

            // The adapter's pending runnable is removed from the gallery's handler before
            // deleting; the handler is null while the view is not attached, so the removal is
            // skipped then.
            Handler handler = photoGalleryView.getHandler();
            if (handler != null) {
                handler.removeCallbacks(adapter.getRun());
            }
            imageQueryTask.deleteImage(image, new ImageQueryTask.QueryCallBack() {

                @Override
                public void onCallBack(final Map<String, Object> result) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            String message;
                            // An absent result is read as -1 and goes on through the remaining
                            // checks; 10 is handled like 0 but with the already-deleted message
                            // and without the preload and total-count updates.
                            int stateCode = result.get("result") == null ? -1 : (Integer) result.get("result");
                            if (stateCode == 0) {
                                message = changeImageList(view, image, position, R.string.photo_toast_no_photo, R.string.batch_deleted_success);
                                PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO");
                                PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_PHOTO");
                                Album cAlbum = CloudAlbumHolder.getCurrentAlbum();
                                // Only a delete completed by this call lowers the holder album's
                                // total count by one.
                                cAlbum.setTotalImageCount(cAlbum.getTotalImageCount() - 1);
                            } else if (stateCode == 10) {
                                message = changeImageList(view, image, position, R.string.photo_toast_no_photo, R.string.photo_already_deleted);
                            } else if (ResultCodeUtil.isResultNetErr(stateCode) || 4 == stateCode /*无网络*/) {
                                message = getString(R.string.batch_deleted_fail_network);
                            } else {
                                message = getString(R.string.batch_deleted_fail_unknow, String.valueOf(stateCode));
                            }
                            // The delete button becomes clickable again whatever the outcome.
                            view.setClickable(true);
                            ToastUtil.showMessage(PhotosSingleActivity.this, message);
                        }
                    });
                }

            });
        }

    };

    /**
     * The album is an Album.clone of the holder's current album; touch_photo_position replaces
     * position only when it is 0 or more, and type_photo is -1 when absent. With no extras,
     * position keeps the value that resetInstanceState or the field default gave it.
     */
    protected void getIntentBundle(Bundle savedInstanceState) {
        album = Album.clone(CloudAlbumHolder.getCurrentAlbum());
        album.cleanAlbum();
        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        int pos = bundle.getInt("touch_photo_position", -1);
        photoType = bundle.getInt("type_photo", -1);
        position = pos >= 0 ? pos : position;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Album and position are saved only when an album exists; resetInstanceState reads them
        // back on recreation.
        super.onSaveInstanceState(outState);
        if (album != null) {
            outState.putSerializable(RELOAD_ALBUM_ID, album);
            outState.putInt(RELOAD_POSITION_ID, position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and getIntentBundle, so a saved album is back in
        // CloudAlbumHolder before it is cloned.
        resetInstanceState(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The tasks are created first because the adapter built in generalAdapter takes them.
        initTask();
        getIntentBundle(savedInstanceState);
        this.setContentView(R.layout.v4_cloud_query_single_main);
        // initView finds photoGalleryView, which generalAdapter then configures.
        initView();
        generalAdapter();
    }

    protected void generalAdapter() {
        adapter = getGalleryAdapter();
        // A failed page load shows a toast and closes the viewer after a short pause.
        adapter.setLoadingListener(new PagedPhotoHelper.LoadingListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailed() {
                ToastUtil.showMessage(PhotosSingleActivity.this, R.string.lenovouser_forget_failure);
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
        photoGalleryView.setAdapter(adapter);
        // The gallery opens at position, which is the touched photo or the saved one.
        photoGalleryView.setSelection(position);
        photoGalleryView.setStatusBarListener(this);
    }

    @Override
    public void setStatusBarStatus(boolean status) {
        if (status) {//显示
            showNavigationBar();
        } else {//隐藏
            hideNavigationBar();
        }
    }

    /**
     * Adding FLAG_FULLSCREEN hides the status bar; showNavigationBar clears the flag again.
     */
    private void hideNavigationBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void showNavigationBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 得到照片浏览适配器
     */
    protected GalleryAdapter getGalleryAdapter() {
        // The adapter takes a list of albums, here just this one album, plus the start position
        // and photoType.
        ArrayList<Album> galleryAlbumlist = new ArrayList<Album>();
        galleryAlbumlist.add(album);
        return new GalleryAdapter(getApplicationContext(), mediaQueryTask, imageLoadTask, galleryAlbumlist, position, photoType);
    }

    protected abstract MediaQueryTask getMediaQueryTask();

    protected abstract ImageQueryTask getImageQueryTask();

    protected abstract ImageLoadTask getImageLoadTask();

    /**
     * Without a saved state nothing changes; with a saved album, that album becomes the holder's
     * current album and position takes the saved value, or -1 if the key is missing.
     */
    protected void resetInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        Album album = (Album) savedInstanceState.getSerializable(RELOAD_ALBUM_ID);
        if (album != null) {
            CloudAlbumHolder.setCurrentAlbum(album);
            position = savedInstanceState.getInt(RELOAD_POSITION_ID, -1);
        }
    }

    protected void initTask() {
        imageLoadTask = getImageLoadTask();
        imageQueryTask = getImageQueryTask();
        mediaQueryTask = getMediaQueryTask();
    }

    /**
     * 初始化VIEW
     */
    protected void initView() {
        StatusBarUtil.setStatusBarColor(getWindow(), getResources().getColor(R.color.pt_bg_color), true);
        XUIUtil.setNavbarColor(this);
        photoGalleryView = (PhotoGalleryView) findViewById(R.id.cloud_query_main);
        photoGalleryView.setOnDeleteButtonClickListener(onDeleteButtonClickListener);
        photoGalleryView.setOnBackButtonClickListener(onBackButtonClickListener);
    }

    /**
     * zeroCount and successCount are string resource ids; which one is returned depends on how
     * many photos are left.
     */
    protected String changeImageList(View clickView, ImageInfo image, int position, int zeroCount, int successCount) {
        clickView.setEnabled(true);
        // Removes the photo from the local album, lowers its count, and copies that count to the
        // holder's album so the two agree.
        album.imagesList.remove(image);
        album.setImagesCount(album.getImagesCount() - 1);
        adapter.updateAllCount();
        CloudAlbumHolder.getCurrentAlbum().setImagesCount(album.getImagesCount());
        adapter.notifyDataSetChanged();
        photoGalleryView.updateCount(position);
        // Flags cloud photos for reload through a saved setting.
        SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", true);
        String message;
        // With no photos left, the viewer closes and the zeroCount message is returned.
        if (album.getImagesCount() <= 0) {
            message = getString(zeroCount);
            finish();
        } else {
            // After removing the last photo, the selection steps back one: with 5 photos, deleting
            // index 4 leaves 4 and selects 3, while deleting index 2 selects 2, which is now the
            // photo that followed it.
            if (position >= album.getImagesCount()) {
                photoGalleryView.setSelection(position - 1);
            } else {
                photoGalleryView.setSelection(position);
            }
            message = getString(successCount);
        }
        return message;
    }

}
