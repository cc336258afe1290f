/*
 * Feeds a Gallery with one full-size picture per item and treats several albums as one flat
 * sequence. The length of that sequence is the sum of the album image counts held in mAlbumsCount.
 * A flat position is mapped to an album and an in-album index by subtracting counts in album
 * order, and the image comes from a PagedPhotoHelper that delivers pages through refreshHandler.
 * getView shows a loading state and asks ImageLoadTask for the bitmap; the callback then shows
 * either the picture or an error panel with a retry button. tryTimeList counts attempts per flat
 * position, so a position that keeps failing shows the error panel after two tries.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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

public class GalleryAdapter extends BaseAdapter{

    protected PagedPhotoHelper helper;

    /**
     * Image count per album, in the same order as mAlbums. getCount, getItem and
     * getAlbumByTotalPosition all read it, so updateAllCount must run after any album's count
     * changes or positions map to the wrong album.
     */
    private List<Integer> mAlbumsCount = new ArrayList<Integer>();

    private List<Album> mAlbums;
    
    protected Album mAlbum;

    protected Context context;

    protected ImageLoadTask imageLoadTask;
    
    protected PagedPhotoHelper.LoadingListener listener;

    protected Handler handler = new Handler();
    
    /**
     * Set only in the photoType 4 branch of refreshHandler, to the size of mAlbum's image list
     * after a page is appended.
     */
    protected int loadImageInfoNumber = 0;

    public static final String LIST_IMAGE = "image";

    public static final String LIST_TEXT = "text";

    public static final String TYPE_IMAGE_THUMBNAIL = "image_thumbnail";

    public static final String TYPE_IMAGE_ID = "image_id";

    public static final String TYPE_IMAGE_DATAPATH = "image_real_url";

    public static final int LOAD_IMAGE_SUCCESS = 1;

    /**
     * Attempt counter per flat position. getView raises it when a position is shown after a
     * different one, and a successful load or a retry click sets it back to 0.
     */
    public List<Integer> tryTimeList = new ArrayList<Integer>();

    /**
     * Last position that getView counted a try for, so repeated getView calls for the same
     * position do not raise its counter again.
     */
    protected int lastPosition = -1;

    static class ViewHolder {
        ImageView pictureView;
        RelativeLayout loadingLayout;
        RelativeLayout querySingleFrame;
        View loadError;
        ImageView videoView;
    }
    
    protected Runnable run;

    public void setLoadingListener(PagedPhotoHelper.LoadingListener listener) {
        this.listener = listener;
    }
    
    public Runnable getRun() {
        return run;
    }

    public void setRun(Runnable run) {
        this.run = run;
    }

    protected int photoType;

    protected void generalHelper(MediaQueryTask mediaQueryTask) {
        helper = getPagedPhotoHelper(mediaQueryTask);
    }

    protected PagedPhotoHelper getPagedPhotoHelper(MediaQueryTask mediaQueryTask) {
        PagedPhotoHelper helper = new PagedPhotoHelper(mediaQueryTask, refreshHandler);
        return helper;
    }

    // -1: a page of images was loaded, -2: loading failed
    protected Handler refreshHandler = new Handler() {
        // For -1, arg1 carries the album id as a number and arg2 is passed on to addImage. With
        // photoType 4 the page goes straight into mAlbum instead, adding one to its count and one
        // zero try counter per image, and then the counts are rebuilt. Both success paths call
        // notifyDataSetChanged so the Gallery sees the new length.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case -1:
                if(photoType != 4){
                    @SuppressWarnings("unchecked")
                    List<ImageInfo> imglist = (List<ImageInfo>) msg.obj;
                    helper.addImage(getAlbumById(String.valueOf(msg.arg1)), imglist, msg.arg2);
                    if(listener != null) {
                        listener.onSuccess();
                    }
                } 
                else {
                    @SuppressWarnings("unchecked")
                    List<ImageInfo> imglist = (List<ImageInfo>) msg.obj;
                    for (int i = 0; i < imglist.size(); i++) {
                        mAlbum.getImagesList().add(imglist.get(i));
                        mAlbum.setImagesCount(mAlbum.getImagesCount() + 1);
                        tryTimeList.add(0);
                    }
                    updateAllCount();
                    loadImageInfoNumber = mAlbum.imagesList.size();
                    if(listener != null) {
                        listener.onSuccess();
                    }
                }
                notifyDataSetChanged();
                break;
            case -2:
                // The album is found by turning arg1 into a string id; getAlbumById returns null
                // when no album matches.
                helper.clearPending(getAlbumById(String.valueOf(msg.arg1)));
                if(listener != null) {
                    listener.onFailed();
                }
                break;
            default:
                super.handleMessage(msg);
            }
        }
    };

    public GalleryAdapter(Context context, MediaQueryTask mediaQueryTask, ImageLoadTask imageLoadTask,
            List<Album> albums, int type, int photoType) {
        super();
        this.context = context;
        this.imageLoadTask = imageLoadTask;
        this.mAlbums = albums;
        // One zero try counter is added for each image of each album, and each album's count is
        // captured here. These counts stay fixed until updateAllCount rereads them.
        for(Album album:albums) {
            for(int i=0; i<album.getImagesCount();i++) {
                tryTimeList.add(i, 0);
            }
            mAlbumsCount.add(album.getImagesCount());
        }
        this.photoType = photoType;
        // This runs last, after photoType is set. getPagedPhotoHelper is protected, so a subclass
        // that overrides it supplies its own helper; the default helper gets refreshHandler, so
        // loaded pages come back through it.
        generalHelper(mediaQueryTask);
    }
    
    public PagedPhotoHelper getPagedPhotoHelper() {
        return this.helper;
    }

    @Override
    public int getCount() {
        int sum = 0;
        for(int count:mAlbumsCount) {
            sum+=count;
        }
        return sum;
    }
    public void updateAllCount() {
    	// Builds a new list instead of clearing the old one, and rereads each album's current
    	// image count.
    	mAlbumsCount = new ArrayList<Integer>();
        for(Album album:mAlbums) {
            mAlbumsCount.add(album.getImagesCount());
        }
    }
    @Override
    public ImageInfo getItem(int position) {
        if(position<0) {
            return null;
        }
        int offset = 0;
        while(offset<mAlbums.size()&&position>=mAlbumsCount.get(offset)) {
            position = position- mAlbumsCount.get(offset);
            offset++;
        }
        if(offset>=mAlbums.size()) {
            return null;
        }
        return helper.getImage(mAlbums.get(offset), position);
    }

    private Album getAlbumById(String albumid) {
        for(Album album:mAlbums) {
            if(TextUtils.equals(albumid, album.albumId)) {
                return album;
            }
        }
        return null;
    }
    /**
     * Same subtraction walk as getItem, but returns the album instead of the image; callers pass
     * positions below getCount.
     */
    public Album getAlbumByTotalPosition(int position) {
        int offset = 0;
        while(offset<mAlbums.size()&&position>=mAlbumsCount.get(offset)) {
            position = position- mAlbumsCount.get(offset);
            offset++;
        }
        return mAlbums.get(offset);
    }
    /**
     * Image ids that already had a show event sent, so each id is reported at most once per
     * adapter.
     */
    protected Set<Long> reportedIdSet = new HashSet<Long>();

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.v4_cloud_query_single_loading_main, null);
            convertView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
            holder = new ViewHolder();
            holder.pictureView = (ImageView) convertView.findViewById(R.id.cloud_query_single_loading_main_image);
            holder.loadingLayout = (RelativeLayout) convertView.findViewById(R.id.cloud_loading_layout);
            holder.loadError = (RelativeLayout) convertView.findViewById(R.id.loading_layout_failure);
            holder.querySingleFrame = (RelativeLayout) convertView.findViewById(R.id.cloud_query_single_loading_main_frame);
            holder.videoView = (ImageView) convertView.findViewById(R.id.video_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every bind starts in the loading state with the picture hidden, because a recycled view
        // may still show the previous item's picture or error panel.
        holder.loadingLayout.setVisibility(View.VISIBLE);
        holder.loadError.setVisibility(View.GONE);
        holder.pictureView.setVisibility(View.INVISIBLE);
        // A position with no try counter yet is returned showing only the loading state.
        if (tryTimeList.size() <= position) {
            return convertView;
        }
        // The labelled block lets a null item break out early and still return the view.
        int_reopen: {
            int tryTimes = tryTimeList.get(position);
            // Example: showing position 5 after position 4 raises its stored counter from 0 to 1,
            // and another getView for 5 keeps it at 1. When the raised value would be 3, nothing
            // is stored and the error panel is shown instead of a load.
            if (lastPosition != position) {
                tryTimes++;
                lastPosition = position;
            }
            if (tryTimes <= 2) {
                tryTimeList.set(position, tryTimes);

                final ImageInfo img = getItem(position);
                if(img == null) {
                    break int_reopen;
                }
                // The image info gets the name of the album it belongs to before loading.
                img.bucketDisplayName = getAlbumByTotalPosition(position).albumName;
                loadOriginalImage(img, convertView, holder, position);
                ImageView videoView = holder.videoView;
                if (img instanceof VideoImageInfo) {
                    videoView.setVisibility(View.VISIBLE);
                } else {
                    videoView.setVisibility(View.GONE);
                }
                if (!reportedIdSet.contains(img._id)) {
                    reportedIdSet.add(img._id);
                    // photoType 2 selects "PhotoAlbum_N" as the page name; every other type uses
                    // "PhotoAlbum_L".
                    V5TraceEx.INSTANCE.contentShowEvent(photoType == 2 ? "PhotoAlbum_N" : "PhotoAlbum_L", "Photo", "Sphoto", String.valueOf(img._id));
                }
            } else {
                imageloadFailed(convertView, holder, position);
            }
        }
        return convertView;
    }

    /**
     * Hides the loading layout and the picture frame and shows the error panel. The refresh button
     * restores the loading state, sets this position's counter to 0 and rebinds, so getView loads
     * the image again.
     */
    protected void imageloadFailed(View convertView, final ViewHolder viewHolder, final int position) {
        viewHolder.loadingLayout.setVisibility(View.GONE);
        viewHolder.querySingleFrame.setVisibility(View.GONE);
        viewHolder.loadError.setVisibility(View.VISIBLE);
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
     * On success the counter is reset and the bitmap is drawn on the UI thread, directly when
     * already on it. Failure is posted through handler, which runs on the thread that created the
     * adapter.
     */
    protected void loadOriginalImage(final ImageInfo info, final View convertView, final ViewHolder viewHolder, final int position) {
        imageLoadTask.loadImage(info, new ImageLoadTask.LoadCallBack() {

            @Override
            public void onSuccess(final Bitmap bitmap) {
                tryTimeList.set(position, 0);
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
            public void onFail(String imgId) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        imageloadFailed(convertView, viewHolder, position);
                    }
                });

            }
        }, viewHolder.pictureView);

    }

    /**
     * A null bitmap shows the error panel, and its refresh button reloads this image directly
     * without going through getView. The loading layout is hidden in both cases.
     */
    protected void loadingPicture(final ImageInfo info, final View convertView, final ViewHolder viewHolder, Bitmap bitmap, final int position) {
        ImageView pictureView = viewHolder.pictureView;
        if (bitmap != null) {
            viewHolder.loadError.setVisibility(View.GONE);
            viewHolder.querySingleFrame.setVisibility(View.VISIBLE);
            if (pictureView != null) {
                pictureView.setImageBitmap(bitmap);
                pictureView.setVisibility(View.VISIBLE);
            }

        } else {
            viewHolder.loadError.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.app_list_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tryTimeList.set(position, 0);
                    loadOriginalImage(info, convertView, viewHolder, position);
                }
            });
        }
        viewHolder.loadingLayout.setVisibility(View.GONE);
    }

    /**
     * The album is handed the flat position, not the index within the album.
     */
    protected boolean isInCurPage(int position) {
    	Album album = getAlbumByTotalPosition(position);
        return album.isInCurPage(position);
    }

    @Override
    public long getItemId(int position) {
        // The flat position doubles as the item id.
        return position;
    }
}
