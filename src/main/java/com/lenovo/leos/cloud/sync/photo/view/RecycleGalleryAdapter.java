/*
 * Shows the photos of one recycle-bin album in a Gallery, one full-size image per page, and
 * fetches more of the album in pages as the user scrolls. getView is the main path. It limits how
 * often each position may be drawn before it shows a failure view. At the end of the loaded range
 * it asks PagedPhotoHelper for the next page. Otherwise it hands the item to ImageLoadTask, whose
 * callback fills the view on the UI thread. Paged results come back through refreshHandler, which
 * appends them to the shared Album, advances loadImageInfoNumber and redraws. tryTimeList,
 * lastPosition and loadImageInfoNumber are shared between getView, the load callbacks and the
 * retry buttons.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <h4>
 * 相册adapter</h4>
 * </p>
 * 相册adapter
 * 
 */
public class RecycleGalleryAdapter extends BaseAdapter {
  
    public static final int LOAD_IMAGE_SUCCESS = 1;

    public static final String LIST_IMAGE = "image";

    public static final String LIST_TEXT = "text";

    public static final String TYPE_IMAGE_ID = "image_id";

    public static final String TYPE_IMAGE_THUMBNAIL = "image_thumbnail";

    public static final String TYPE_IMAGE_DATAPATH = "image_real_url";
    protected PagedPhotoHelper helper;
    /**
     * Receives the results of paged loads from PagedPhotoHelper. The no-argument Handler is bound
     * to the looper of the thread that builds the adapter, so the album is changed and redrawn
     * there.
     */
    protected Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch(msg.what) {
                // A page arrived. Each image is appended, and the album count goes up by one for
                // each. loadImageInfoNumber is then taken from the list size, so isFinalRow and
                // isAllLoad move past this page. notifyDataSetChanged makes the Gallery ask again
                // for the position that started the load.
                case -1:
                    List<ImageInfo> results = (List<ImageInfo>)msg.obj;
                    for(int i = 0; i < results.size(); i++) {
                        mAlbum.getImagesList().add(results.get(i));
                        mAlbum.setImagesCount(mAlbum.getImagesCount() + 1);
                    }
                    loadImageInfoNumber = mAlbum.imagesList.size();
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    notifyDataSetChanged();
                    break;
                // The page load failed. clearPending lets the helper request this album again, but
                // no redraw is triggered here.
                case -2:
                    helper.clearPending(mAlbum);
                    if (listener != null) {
                        listener.onFailed();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private Context context;

    /**
     * Bound to the constructing thread. onFail posts the failure view through it, because the load
     * callback may arrive on another thread.
     */
    private Handler handler=new Handler();
    private Runnable run;

    /** 加载原图的接口 */
    private ImageLoadTask imageLoadTask;

    /** 相册model */
    private Album mAlbum;

    private int allcount = 0;
    private int loadImageInfoNumber = 0;
    private PagedPhotoHelper.LoadingListener listener;

    /**
     * Ids that have already sent a content-show event, so each image is reported once however
     * often its view is rebuilt.
     */
    private Set<Long> reportedIdSet = new HashSet();

    /**
     * Draw attempts per position, one entry for each image in the album's total count. Entries are
     * reset to 0 when a load succeeds or the user taps retry.
     */
    public List<Integer> tryTimeList = new ArrayList<Integer>();

    /**
     * Last position that getView counted. A repeated call for the same position does not raise its
     * attempt count.
     */
    private int lastPosition = -1;

    private int photoType;

    public void setLoadingListener(PagedPhotoHelper.LoadingListener listener) {
        this.listener = listener;
    }

    public Runnable getRun() {
        return run;
    }

    public void setRun(Runnable run) {
        this.run = run;
    }

    /**
     * 构造方法
     * 
     * @param context
     * @param mediaQueryTask
     * @param imageLoadTask
     * @param curAlbum
     * @param index
     * @param photoType
     */
    public RecycleGalleryAdapter(Context context, MediaQueryTask mediaQueryTask, ImageLoadTask imageLoadTask, Album curAlbum,
        int index, int photoType) {
        this.context = context;
        this.imageLoadTask = imageLoadTask;
        this.mAlbum = curAlbum;

        // Seeds one zero counter for every image in the album, not only the images already loaded,
        // so getView can index any position below the total.
        for(int i = 0; i < mAlbum.getTotalImageCount(); i++) {
            tryTimeList.add(i, 0);
        }
        // Counts the images the album already holds, which is where paging continues from.
        for(int i = 0; i < curAlbum.getImagesList().size(); i++) {
            loadImageInfoNumber++;
        }
        allcount = curAlbum.getTotalImageCount();
        this.helper = getPagedPhotoHelper(mediaQueryTask);
        this.photoType = photoType;
    }

    /**
     * Kept protected so that a subclass can supply a different helper. The helper is always given
     * refreshHandler to report its pages.
     */
    protected PagedPhotoHelper getPagedPhotoHelper(MediaQueryTask mediaQueryTask) {
        PagedPhotoHelper helper = new PagedPhotoHelper(mediaQueryTask, refreshHandler);
        return helper;
    }
    @Override
    public int getCount() {
        // Uses the album's total, not the loaded list, so the Gallery can scroll to positions
        // whose data has not arrived yet.
        return mAlbum.getTotalImageCount();
    }

    @Override
    public ImageInfo getItem(int position) {
        return helper.getImage(mAlbum, position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position,
                        View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.v4_cloud_query_single_loading_main, null);
            /** 图片缩放大小 */
            Gallery.LayoutParams layout = new Gallery.LayoutParams(
                    Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT);

            convertView.setLayoutParams(layout);

            viewHolder = new ViewHolder();
            viewHolder.pictureView = (ImageView) convertView.findViewById(R.id.cloud_query_single_loading_main_image);
            viewHolder.loadingLayout = (RelativeLayout) convertView.findViewById(R.id.cloud_loading_layout);
            viewHolder.loadError = (RelativeLayout) convertView.findViewById(R.id.loading_layout_failure);
            viewHolder.querySingleFrame = (RelativeLayout) convertView.findViewById(R.id.cloud_query_single_loading_main_frame);
            viewHolder.videoView = (ImageView) convertView.findViewById(R.id.video_img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A recycled view may still show the previous image or an error, so each bind starts from
        // the loading state.
        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
        viewHolder.loadError.setVisibility(View.GONE);
        viewHolder.pictureView.setVisibility(View.INVISIBLE);

        // Positions with no counter entry are left in the loading state.
        if (tryTimeList.size() <= position){
            return convertView;
        }
        int tryTime = tryTimeList.get(position);
        // Example: the first bind of position 5 raises its counter from 0 to 1. More binds of 5
        // keep it at 1. Moving to 6 and back to 5 raises it to 2, and once more gives 3, which
        // shows the failure view instead of loading.
        if (lastPosition != position){
            tryTime = tryTime + 1;
            lastPosition = position;
        }

        if (tryTime > 2) {
            imageloadFailed(convertView, viewHolder, position);
            return convertView;
        } else {
            tryTimeList.set(position, tryTime);
        }

        // Reaching the loaded boundary requests the next page instead of drawing. The request asks
        // for at most the images still missing. Example: 40 loaded of 50, with a page size above
        // 10, requests 10 from offset 40.
        if (isFinalRow(position) && !isAllLoad()) {
            // 分页加载剩余数据
            if (loadImageInfoNumber +
                    PagedPhotoHelper.DEFAULT_PAGE_COUNT > allcount) {
                helper.loadPagedImages(loadImageInfoNumber,
                        allcount - loadImageInfoNumber);

            } else {
                helper.loadPagedImages(loadImageInfoNumber,
                        PagedPhotoHelper.DEFAULT_PAGE_COUNT);
            }
            return convertView;
        } else {
            // getItem may return null for a position the helper cannot serve yet, and the view
            // then stays in loading.
            ImageInfo mImageInfo = getItem(position);
            if (null == mImageInfo) {
                return convertView;
            }
            loadOriginalImage(mImageInfo, convertView, viewHolder, position);
            View videoView = viewHolder.videoView;
            if (mImageInfo instanceof VideoImageInfo) {
                videoView.setVisibility(View.VISIBLE);
            } else {
                videoView.setVisibility(View.GONE);
            }

            if (!reportedIdSet.contains(mImageInfo._id)) {
                reportedIdSet.add(mImageInfo._id);
                V5TraceEx.INSTANCE.contentShowEvent("PhotoRecybin", "Photo", "Sphoto", String.valueOf(mImageInfo._id));
            }
            return convertView;
        }
    }

    /**
     * Shows the error layout. Its refresh button resets this position's counter and redraws, so
     * getView starts counting attempts again from zero.
     */
    private void imageloadFailed(final View convertView, final ViewHolder viewHolder, final int position) {
        viewHolder.loadingLayout.setVisibility(View.GONE);
        viewHolder.querySingleFrame.setVisibility(View.GONE);
        viewHolder.loadError.setVisibility(View.VISIBLE);

        // 重新加载
        convertView.findViewById(R.id.app_list_refresh).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewHolder.loadingLayout.setVisibility(View.VISIBLE);
                viewHolder.querySingleFrame.setVisibility(View.GONE);
                viewHolder.loadError.setVisibility(View.GONE);
                tryTimeList.set(position, 0);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Asks ImageLoadTask for the image. The callback captures the view and holder, so it fills
     * whichever view this position was bound to when the load started.
     */
    private void loadOriginalImage(final ImageInfo info, final View convertView,
        final ViewHolder viewHolder, final int position) {

        ImageLoadTask.LoadCallBack callBack = new ImageLoadTask.LoadCallBack() {

            @Override
            public void onSuccess(final Bitmap bitmap) {
                // A successful load clears the attempt count, so later rebinds of this position
                // are not held back by earlier failures.
                tryTimeList.set(position, 0);
                // Views may only be touched on the UI thread, so a result from another thread is
                // passed there first.
                if (ThreadUtil.isUiThread()) {
                    loadingPicture(info, convertView, viewHolder, bitmap, position);
                } else {
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingPicture(info, convertView, viewHolder, bitmap, position);
                        }
                    });
                }
            }

            @Override
            public void onFail(String message) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageloadFailed(convertView, viewHolder, position);
                    }
                });
            }
        };
        imageLoadTask.loadImage(info, callBack, viewHolder.pictureView);
    }

    /**
     * A null bitmap is treated as a failure. Its retry reloads this item directly, without going
     * through getView's attempt counting. In both cases the loading spinner is hidden at the end.
     */
    private void loadingPicture(ImageInfo info, View convertView, ViewHolder viewHolder, Bitmap bm, int pos) {
        ImageView pictureView = viewHolder.pictureView;
        if (bm != null) {
            viewHolder.loadError.setVisibility(View.GONE);
            viewHolder.querySingleFrame.setVisibility(View.VISIBLE);
            if (pictureView != null) {
                pictureView.setImageBitmap(bm);
                pictureView.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.loadError.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.app_list_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tryTimeList.set(pos, 0);
                    loadOriginalImage(info, convertView, viewHolder, pos);
                }
            });
        }
        viewHolder.loadingLayout.setVisibility(View.GONE);
    }

    /**
     * isInCurPage:(判断是否在当前页). <br/>
     */
    public boolean isInCurPage(int position) {
        return mAlbum.isInCurPage(position);
    }

    /**
     * isFinalRow:(判断是否滚动到最后一排). <br/>
     */
    private boolean isFinalRow(int position) {
        return position >= (loadImageInfoNumber > PagedPhotoHelper.DEFAULT_PAGE_COUNT
                ? loadImageInfoNumber : PagedPhotoHelper.DEFAULT_PAGE_COUNT);
    }

    /**
     * 所有数据是否已经加载完成
     */
    private boolean isAllLoad() {
        return loadImageInfoNumber == allcount;
    }

    static class ViewHolder {
        ImageView videoView;
        ImageView pictureView;

        RelativeLayout loadingLayout;

        RelativeLayout querySingleFrame;

        View loadError;
    }
}
