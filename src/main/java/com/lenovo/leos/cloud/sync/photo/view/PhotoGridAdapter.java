/*
 * Feeds a RecyclerView grid with one album's images, page by page, through a PagedPhotoHelper that
 * posts its query results to refreshHandler on the looper of the thread that built the adapter.
 * setAlbum must run before anything is shown, because it stores the album and creates the
 * ImageChooser that the check boxes, checkAll, getSelectedCount and clearAllCheck all read. Each
 * normal row takes its ImageInfo from the helper, sets its check and video overlays, wires click
 * listeners and loads a thumbnail through an ImageLoader (local constructor) or an ImageLoadTask
 * (cloud constructor). Only the cloud constructor creates a MorePagerView, which becomes an extra
 * last row while the album reports a page bottom; tapping it asks the helper for more.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ErrorImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.ImageSyncLoadCallBack;
import com.lenovo.leos.cloud.sync.common.view.LenovoExpandableListAdapter;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoader;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.ImageViewHolder> {

    /**
     * getItemViewType returns VIEW_TYPE_BOTTOM for the MorePagerView footer row and
     * VIEW_TYPE_NORMAL for every image cell.
     */
    public static final int VIEW_TYPE_BOTTOM = 0;
    public static final int VIEW_TYPE_NORMAL = 1;
    public static final int VIEW_TYPE_DATE = 2;

    protected Context mContext;
    protected LayoutInflater mInflater;
    protected Album mAlbum;
    protected ImageChooser mChooser;

    protected LenovoExpandableListAdapter.OnImageClicklistener mClickListener;
    protected LenovoExpandableListAdapter.OnImageLongClicklistener mLongClickListener;
    protected OnLocalImageLongClicklistener mLongClick;

    /**
     * Set only by the local constructor; loadImage uses it when no ImageLoadTask is present.
     */
    private ImageLoader imageLoader;

    /**
     * Set only by the cloud constructor; when non-null, loadImage fetches thumbnails through it
     * instead of imageLoader.
     */
    private ImageLoadTask task;

    /**
     * When false, initState hides the check overlay on every cell, whatever the image's backup
     * state.
     */
    private Boolean showCheck = true;

    /**
     * Receives the results of paged loads started through the helper; messages are dropped while
     * no album is set, and every other message stops the footer spinner first.
     */
    private Handler refreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(mAlbum == null){
                return;
            }

            if(mMorePagerView != null){
                mMorePagerView.stopLoading();
            }

            switch (msg.what) {
                // Here msg.obj is the loaded list and msg.arg2 is handed unchanged to the helper's
                // addImage, getPagedImgCount and getImage.
                case -1:
                    List<ImageInfo> imageList = (List<ImageInfo>) msg.obj;
                    // A null list counts as a failure: the loading listener hears onFailed and
                    // nothing is added or redrawn.
                    if(isFailed(msg,imageList)){
                        if(listener != null){
                            listener.onFailed();
                        }
                        return;
                    }
                    helper.addImage(mAlbum, imageList, msg.arg2);
                    if(listener != null){
                        listener.onSuccess();
                    }
                    // While requests are still pending, the helper's count for arg2 is checked
                    // against what arrived: if getPagedImgCount says 30 but 28 came,
                    // addFailedImage runs; if both are 30, the album's images are cleaned and
                    // getImage is called with arg2.
                    if(mAlbum.pendingCount > 0){
                        int size = imageList.size();
                        if(helper.getPagedImgCount(mAlbum, msg.arg2) != size){
                            helper.addFailedImage(mAlbum);
                        }else{
                            mAlbum.cleanImage();
                            helper.getImage(mAlbum, msg.arg2);
                        }
                    }
                    // Redraws the whole grid so getItemCount picks up the new paged count.
                    notifyDataSetChanged();
                    break;
                case -2:
                    ToastUtil.showMessage(mContext, R.string.recommend_network_error1);
                    // clearPending runs on the album; the footer's click handler will not start
                    // another load while mAlbum.pendingCount is above zero.
                    helper.clearPending(mAlbum);
                    if(listener != null){
                        listener.onFailed();
                    }
                    break;
            }
        }

        // msg is not consulted; only a null list is treated as failed.
        private boolean isFailed(Message msg, List<ImageInfo> imageList) {
            return imageList == null;
        }
    };
    private PagedPhotoHelper helper;
    private PagedPhotoHelper.LoadingListener listener;
    /**
     * Read by initState on every bind, but passed to the chooser only when setAlbum creates it, so
     * it must be set before setAlbum to affect choosing.
     */
    protected boolean isDiskUpload = false;
    private Bitmap placeHolderBitmap;
    private MorePagerView mMorePagerView;
    /**
     * Thumbnail of the image at row 0, recorded when that row binds; null until then.
     */
    private String mFirstImgThumb;
    private Boolean isCloud;

    /**
     * Local constructor: thumbnails come from an ImageLoader with a decoded placeholder bitmap,
     * and with no MorePagerView the grid never gets a footer row.
     */
    public PhotoGridAdapter(Context context, MediaQueryTask task, MediaManager manager) {
        mContext = context;
        imageLoader = new ImageLoader(context, manager);
        helper = new PagedPhotoHelper(task, refreshHandler);
        mInflater = LayoutInflater.from(mContext);
        placeHolderBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.v4_default_photo);
    }

    /**
     * Cloud constructor: loadTask is what loadImage uses for thumbnails, and the single MorePagerView
     * created here is reused as the footer.
     */
    public PhotoGridAdapter(Context context, MediaQueryTask task, ImageLoadTask loadTask, boolean isCloud) {
        // imageLoader and placeHolderBitmap are not set by this constructor.
        mContext = context;
        this.task = loadTask;
        helper = new PagedPhotoHelper(task, refreshHandler);
        mInflater = LayoutInflater.from(mContext);
        this.isCloud = isCloud;
        mMorePagerView = new MorePagerView(context);
    }

    /**
     * A null argument is ignored, so a listener already set stays in place; the next two setters
     * behave the same way.
     */
    public void setOnImageClickListener(LenovoExpandableListAdapter.OnImageClicklistener listener) {
        if (listener != null) {
            mClickListener = listener;
        }
    }

    public void setOnImageLongClickListener(LenovoExpandableListAdapter.OnImageLongClicklistener listener) {
        if (listener != null) {
            mLongClickListener = listener;
        }
    }

    public void setOnLongClickListener(OnLocalImageLongClicklistener listener) {
        if (listener != null) {
            mLongClick = listener;
        }
    }

    /**
     * Unlike the setters above, this accepts null; it must be set before any check overlay is
     * tapped, since the tap handler calls change() on it directly.
     */
    public void setOnCheckNumberChangeListener(OnCheckNumberChangedListener listener) {
        mCheckNumberChangedListener = listener;
    }

    public void setLoadingListener(PagedPhotoHelper.LoadingListener listener) {
        this.listener = listener;
    }

    public void setDiskUpload(boolean diskUpload) {
        isDiskUpload = diskUpload;
    }

    public interface OnLocalImageLongClicklistener {
        public void onImageLongClick();
    }

    protected OnCheckNumberChangedListener mCheckNumberChangedListener;

    public interface OnCheckNumberChangedListener {
        public void change();
    }

    /**
     * The check overlay shows only for a non-null image while showCheck is on and either
     * disk-upload mode is set or the image is not backed up; a backed-up image in normal mode gets
     * no check box.
     */
    protected void initState(ImageViewHolder holder, ImageInfo image) {
        if (image != null && (isDiskUpload || !image.isBackuped()) && showCheck) {
            holder.checkRelayout.setVisibility(View.VISIBLE);
        } else {
            holder.checkRelayout.setVisibility(View.GONE);
        }

        initVideoImg(holder, image);
        updateCheckState(holder, image);
    }

    private void initVideoImg(ImageViewHolder holder, ImageInfo image) {
        if (image instanceof VideoImageInfo) {
            holder.videoImage.setVisibility(View.VISIBLE);
        } else {
            holder.videoImage.setVisibility(View.GONE);
        }
    }

    /**
     * Needs setAlbum to have run, because mChooser is created there; the state is reset on every
     * bind so a recycled holder never keeps an old check.
     */
    private void updateCheckState(ImageViewHolder holder, ImageInfo image) {
        if (image != null && mChooser.isChoseImage(image)) {
            holder.checkView.setChecked(true);
        } else {
            holder.checkView.setChecked(false);
        }
    }

    public boolean isCheckAll() {
        return mChooser.isCheckedAll();
    }

    /**
     * Passes mode 1 for true and 0 otherwise, then redraws so every visible cell re-reads
     * isChoseImage.
     */
    public void checkAll(boolean isCheckAll) {
        if (isCheckAll) {
            mChooser.setChooserMode(1);
        } else {
            mChooser.setChooserMode(0);
        }
        notifyDataSetChanged();
    }

    /**
     * A null album is ignored, keeping the current album and chooser; otherwise a fresh
     * ImageChooser replaces the old one, whose selections are no longer consulted.
     */
    public void setAlbum(Album album) {
        if (album == null) {
            return;
        }
        mAlbum = album;
        mChooser = new ImageChooser(album);
        mChooser.setDiskUpload(isDiskUpload);
    }

    /**
     * Wraps the single chooser in a new one-element list.
     */
    public List<ImageChooser> getChoosers() {
        List<ImageChooser> chooserList = new ArrayList<ImageChooser>();
        chooserList.add(mChooser);
        return chooserList;
    }

    public int getSelectedCount() {
        int count = mChooser.getChoiceCount();
        return count;
    }

    /**
     * A tap on the check overlay toggles the image in the chooser, reports the change and redraws.
     * A plain tap on the image goes to mLongClickListener.onImageLongClick with the album, image
     * and realPosition; when that listener is unset, the image view keeps whatever click listener
     * it already had.
     */
    protected void setListener(int realPosition,int position, ImageViewHolder holder, final ImageInfo imageInfo) {
        holder.checkRelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAlbum == null) {
                    return;
                }

                boolean isChecked = mChooser.isChoseImage(imageInfo);
                if (isChecked) {
                    mChooser.unChooseImage(imageInfo);
                } else {
                    mChooser.chooseImage(imageInfo);
                }

                mCheckNumberChangedListener.change();
                notifyDataSetChanged();
            }
        });

        if (mLongClickListener != null) {
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLongClickListener.onImageLongClick(mAlbum, imageInfo, realPosition);
                }
            });
        }

    }

    /**
     * Used both for image cells and for the footer row; footer binding never reads these fields.
     */
    protected class ImageViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkView;
        public View videoImage;
        protected ImageView imageView;
        public RelativeLayout checkRelayout;
        public RelativeLayout shadeRelayout;
        private RelativeLayout normalRelayout;

        public View backupView;

        public ImageViewHolder(View view) {
            super(view);
            checkView = (CheckBox) view.findViewById(R.id.item_check_image);
            videoImage = view.findViewById(R.id.video_img);
            backupView = view.findViewById(R.id.item_backup_image);
            imageView = (ImageView) view.findViewById(R.id.item_image);
            checkRelayout = (RelativeLayout) view.findViewById(R.id.item_check_relative);
            shadeRelayout = (RelativeLayout) view.findViewById(R.id.item_check_shade);
            normalRelayout = (RelativeLayout) view.findViewById(R.id.normal_photo_item);
        }
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer holder always wraps the same MorePagerView instance.
        if (mMorePagerView != null && viewType == VIEW_TYPE_BOTTOM) {
            return new ImageViewHolder(mMorePagerView);
        }

        View view = mInflater.inflate(R.layout.v4_photo_list_grid_item,parent, false);
        // Cells are square at a third of the screen width, e.g. 360 by 360 pixels on a
        // 1080-pixel-wide screen.
        view.setLayoutParams(new AbsListView.LayoutParams(ApplicationUtil.screenWidth / 3, ApplicationUtil.screenWidth / 3));
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int index) {
        // The footer spans the screen width; a tap is ignored while the album has pending
        // requests, otherwise it starts the spinner and calls loadImageInfos, and refreshHandler
        // stops the spinner when the result arrives.
        if (getItemViewType(index) == VIEW_TYPE_BOTTOM) {
            mMorePagerView.setLayoutParams(new AbsListView.LayoutParams(ApplicationUtil.screenWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mMorePagerView.stopLoading();
            mMorePagerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAlbum.pendingCount > 0) {
                        return;
                    }
                    mMorePagerView.startLoading();
                    helper.loadImageInfos(mAlbum, 2);
                    notifyDataSetChanged();
                }
            });
            return;
        }

        // The holder's layout position is used directly as the helper index.
        int realPosition = getRealPosition(holder);
        updateChildView(realPosition, holder);
    }

    private int getRealPosition(ImageViewHolder holder) {
        int position = holder.getLayoutPosition();
        return position;
    }

    @Override
    public int getItemCount() {
        // No rows until an album with images is set; otherwise the paged count plus one footer row
        // when a footer exists and the album is at a page bottom, e.g. 60 paged images give 61
        // rows in the cloud grid and 60 in the local one.
        if (mAlbum == null || mAlbum.getImagesCount() == 0) {
            return 0;
        }
        return helper.getPagedCount(mAlbum) + (mAlbum.isPageBottom() && mMorePagerView != null ? 1 : 0);
    }

    public ImageInfo getItem(int index) {
        return helper.getImage(mAlbum, index);
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same footer condition as getItemCount, so the footer type lands exactly on the
        // extra row that count added.
        if (mMorePagerView != null && position == getItemCount() - 1 && mAlbum.isPageBottom()) {
            return VIEW_TYPE_BOTTOM;
        }

        return VIEW_TYPE_NORMAL;
    }

    public String getFirstImageThumb() {
        return mFirstImgThumb;
    }

    /**
     * Row 0 records its thumbnail for getFirstImageThumb. An ErrorImageInfo row gets only a toast
     * click listener. It returns before initState and loadImage, so its check state, check
     * listener and thumbnail are cleared instead.
     */
    private void updateChildView(int position, ImageViewHolder holder) {
        ImageInfo image = getItem(position);
        if(position == 0 && image != null) {
            mFirstImgThumb = image.thumbnail;
        }
        // A null item hides the check, shade and video overlays and binds nothing else.
        if (image == null) {
            clearState(holder);
        } else {
            if(image instanceof ErrorImageInfo){
                clearState(holder);
                holder.checkRelayout.setOnClickListener(null);
                holder.imageView.setTag(null);
                holder.imageView.setImageDrawable(null);
                holder.normalRelayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToastUtil.showMessage(mContext, R.string.photo_load_failed);
                    }
                });
                return;
            }

            initState(holder, image);
            setListener(position,position, holder, image);
            // The long-press listener is attached only when one was supplied, and returns true so
            // the press is consumed.
            if (mLongClick != null) {
                holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mLongClick.onImageLongClick();
                        return true;
                    }
                });
            }
            loadImage(image, holder);
        }
    }

    private void loadImage(ImageInfo image, ImageViewHolder holder) {
        // The image view is tagged with the image id before any load starts.
        holder.imageView.setTag(Long.valueOf(image._id));
        // The local constructor sets no task; its ImageLoader loads the thumbnail instead.
        if (task == null) {
            imageLoader.loadImage(image, holder.imageView, placeHolderBitmap);
            return;
        }
        // The callback's reloadImage override asks the same task for the same image again, passing
        // itself and the same view, so a retry reuses this callback.
        task.loadThumbnail(image,
                new ImageSyncLoadCallBack(holder.imageView, Long.valueOf(image._id), true, 2) {
                    @Override
                    protected void reloadImage() {
                        PhotoGridAdapter.this.task.loadThumbnail(image, this, holder.imageView);
                    }
                }, holder.imageView);
    }

    /**
     * Hides the three overlays only; the image, its tag and any listeners are left as they are.
     */
    protected void clearState(ImageViewHolder holder) {
        holder.checkRelayout.setVisibility(View.GONE);
        holder.shadeRelayout.setVisibility(View.GONE);
        holder.videoImage.setVisibility(View.GONE);
    }

    /**
     * Affects only later binds; nothing is redrawn here.
     */
    public void showCheck(boolean showCheck) {
        this.showCheck = showCheck;
    }

    /**
     * Clears the chooser without redrawing, so visible check boxes keep their state until they are
     * bound again.
     */
    public void clearAllCheck() {
        mChooser.clearChoseImages();
    }
}
