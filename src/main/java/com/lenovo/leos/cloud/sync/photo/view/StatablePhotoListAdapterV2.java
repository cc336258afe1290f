/*
 * Shows one album's images as a list whose rows each hold DEFAULT_ROW_IMAGE grid cells, with
 * paging and selection. getCount turns the helper's paged image count into a row count. getView
 * fills each cell from the helper and shows a "more" view on the last row when the album reports
 * its page bottom. Tapping that view asks the helper for more data, and the results come back
 * through refreshHandler, which merges them into the album and redraws. Selection lives in the
 * ImageChooser that setAlbum creates, so setAlbum must run before any click, check-all or count
 * call reaches the chooser.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ErrorImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.ImageSyncLoadCallBack;
import com.lenovo.leos.cloud.sync.common.view.LenovoExpandableListAdapter;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoader;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;

import java.util.ArrayList;
import java.util.List;

public class StatablePhotoListAdapterV2 extends BaseAdapter implements AbsListView.OnScrollListener{
    /**
     * Number of cells per list row, read once when the class loads; all index maths and cell
     * sizing depend on it.
     */
    private static final int DEFAULT_ROW_IMAGE = PhotoUtils.getPhotoColsInGrid();
    protected Context mContext;
    /**
     * True only from the start of a fling until the next scroll state that is not a fling.
     */
    private boolean isOnScroll  = false;

    protected Album  mAlbum;

    protected LayoutInflater mInflater;

    protected ImageChooser mChooser;

    private ImageLoader imageLoader;
    private ImageLoadTask task;

    private Bitmap placeHolderBitmap;

    protected LenovoExpandableListAdapter.OnImageClicklistener mClickListener;

    protected OnCheckNumberChangedListener mCheckNumberChangedListener;

    private LenovoExpandableListAdapter.OnImageLongClicklistener mLongClickListener;

    private PagedPhotoHelper helper;

    private PagedPhotoHelper.LoadingListener listener;

    private int mState;

    /**
     * Thumbnails go through an ImageLoader, with a placeholder bitmap decoded once here and shared
     * by every cell.
     */
    public StatablePhotoListAdapterV2(Context context,  MediaQueryTask queryTask,MediaManager mediaModel) {
        this.mContext = context;

        this.imageLoader = new ImageLoader(context,mediaModel);
        this.helper = new PagedPhotoHelper(queryTask,refreshHandler);

        mInflater = LayoutInflater.from(mContext);

        placeHolderBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.v4_default_photo);
    }

    /**
     * With a non-null task, loadImage sends every thumbnail request through it; no ImageLoader or
     * placeholder is created.
     */
    public StatablePhotoListAdapterV2(Context context,  MediaQueryTask queryTask,ImageLoadTask task) {
        this.mContext = context;

        this.task = task;
        this.helper = new PagedPhotoHelper(queryTask,refreshHandler);

        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Flattens row and cell into an album index, e.g. with 4 cells per row, row 2 cell 1 gives
     * 4*2+1 = 9.
     */
    protected int getImagePosition(int childPosition, int rowImagePostion) {
        return DEFAULT_ROW_IMAGE * childPosition + rowImagePostion;
    }

    /**
     * A null argument is ignored, so an earlier listener stays in place.
     */
    public void setOnImageClickListener(LenovoExpandableListAdapter.OnImageClicklistener clickListener) {
        if (clickListener != null) {
            mClickListener = clickListener;
        }
    }

    public void setOnImageLongClickListener(
            LenovoExpandableListAdapter.OnImageLongClicklistener longClickListener) {
        if (longClickListener != null) {
            mLongClickListener = longClickListener;
        }
    }

    public void setLoadingListener(PagedPhotoHelper.LoadingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A fling only sets the flag. Any later non-fling state (idle or touch scroll) clears it
        // and redraws, so rows drawn during the fling, which skipped listeners and thumbnails, get
        // bound properly.
        switch (scrollState){
            case SCROLL_STATE_FLING:
                isOnScroll = true;
                break;
            default:
                if (isOnScroll) {
                    isOnScroll = false;
                    notifyDataSetChanged();
                }
        }
    }

    /**
     * The checkbox is shown only for a non-null image that is not yet backed up; the video marker
     * and checked state are then set from the image.
     */
    protected void initState(ImageViewHolder holder, ImageInfo image) {
        if (image != null && !image.isBackuped()) {
                holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.GONE);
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
     * position is the list row and imagePosition the cell within it. A tap toggles the image in
     * the chooser, reports the new count and redraws; it does nothing until an album is set. A
     * long tap reports the album, the image and the flat index.
     */
    protected void setListener(final int position, final int imagePosition,
                             View view, final ImageInfo image) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    if(mAlbum == null){
                        return;
                    }

                    if (mChooser.isChoseImage(image)) {
                        mChooser.unChooseImage(image);
                    } else {
                        mChooser.chooseImage(image);
                    }

                    mCheckNumberChangedListener.change();
                    notifyDataSetChanged();
                }
            });

        if (mLongClickListener != null) {
            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View arg0) {
                    mLongClickListener.onImageLongClick(mAlbum, image,
                            getImagePosition(position, imagePosition));
                    return true;
                }
            });
        }
    }

    /**
     * Checked only when there is an image and the current chooser holds it; otherwise the box is
     * cleared, so recycled cells drop stale ticks.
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
     * Passes mode 1 to the chooser for check-all and 0 otherwise, then redraws so every visible
     * checkbox follows the new mode.
     */
    public void checkAll(boolean checkAll) {
        if (checkAll) {
            mChooser.setChooserMode(1);
        } else {
            mChooser.setChooserMode(0);
        }
        notifyDataSetChanged();
    }

    private void updateImageInfo() {
        mChooser.clearChoseImages();
    }

    @Override
    public int getCount() {
        // Zero rows with no album or an empty album; otherwise the rows needed for the images
        // paged in so far.
        return mAlbum == null?0: mAlbum.getImagesCount() == 0 ? 0 : computeChildCount(mAlbum);
    }

    /**
     * Built fresh for each cell on every bind rather than kept as a tag, so it only gathers the
     * findViewById lookups.
     */
    protected class ImageViewHolder {

        public View videoImage;
        public CheckBox checkView;
        public View backupView;

        public ImageViewHolder(View view) {
            checkView = (CheckBox) view.findViewById(R.id.item_check_image);
            videoImage = view.findViewById(R.id.video_img);
            backupView = view.findViewById(R.id.item_backup_image);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the adapter. It acts
     * only on what values -2 and -1 and drops every message while no album is set.
     */
    private Handler  refreshHandler = new Handler(){

        public void handleMessage(Message msg) {

            if(mAlbum == null){
                return;
            }

            switch (msg.what){
                // Load failure: show the network error, clear the album's pending state through
                // the helper so a later request can run, and tell the loading listener.
                case -2://读取失败，清空pending flag
                    ToastUtil.showMessage(mContext, R.string.recommend_network_error1);
                    helper.clearPending(mAlbum);
                    if(listener != null)
                        listener.onFailed();
                    break;
                // Success: obj holds the loaded images, and arg2 is passed to the helper with
                // them.
                case -1://成功返回
                    List<ImageInfo> data = (List<ImageInfo>)msg.obj;

                    // A null list counts as a failure; nothing is merged and no redraw happens.
                    if(isFailed(msg,data)){
                        if(listener != null) listener.onFailed();
                        return;
                    }

                    helper.addImage(mAlbum, data, msg.arg2);
                    if(listener != null)
                        listener.onSuccess();

                    // While the album still has pending items, a page whose size differs from the
                    // helper's expected count is recorded as failed; otherwise the album's images
                    // are cleared and the helper is asked again for arg2.
                    if(mAlbum.pendingCount > 0){
                        if(helper.getPagedImgCount(mAlbum,msg.arg2) != data.size()){
                            helper.addFailedImage(mAlbum);
                        }else{
                            mAlbum.cleanImage();
                            helper.getImage(mAlbum,msg.arg2);
                        }
                    }
                    notifyDataSetChanged();
                    break;
            }
        }

        private boolean isFailed(Message msg, List<ImageInfo> data) {
            return data == null;
        }
    };

    public interface OnCheckNumberChangedListener {

        public void change();
    }

    /**
     * Rounds up so a partly filled last row still counts, e.g. 10 paged images at 4 per row gives
     * ceil(2.5) = 3 rows; without the double cast, integer division would give 2.
     */
    private int computeChildCount(Album album) {
        return (int) Math.ceil((double)helper.getPagedCount(album)/DEFAULT_ROW_IMAGE);
    }

    /**
     * Rows have no backing object; cells are looked up through the helper instead.
     */
    @Override
    public Object getItem(int groupPosition) {
        return null;
    }

    @Override
    public long getItemId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Returns null once the flat index reaches the paged count, so cells for images not yet loaded
     * are shown in a cleared state.
     */
    private ImageInfo getChildImage(int position, int childPosition) {

        int drawablePosition = getImagePosition(position, childPosition);
        if (helper.getPagedCount(mAlbum) <= drawablePosition) {
            return null;
        }
        return helper.getImage(mAlbum, drawablePosition);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        System.currentTimeMillis();

        // Only a new row is inflated and given its cells; a recycled row already holds them, and
        // both kinds are rebound below.
        if (view == null) {
            view = mInflater.inflate(R.layout.v4_photo_list_grid1, null);
            initChildView(view);
        }

        updateChildView(position, view);

        showMoreView(position, view);

        return view;
    }

    /**
     * stopLoading runs first so a recycled row never keeps an old spinner. The view appears only
     * on the final row while the album is at its page bottom.
     */
    private void showMoreView(int position,View view) {

        final MorePagerView moreView = (MorePagerView) view.findViewById(R.id.more_view);

        moreView.stopLoading();

        if(mAlbum == null){
            return;
        }

        if(isFinalRow(position) && mAlbum.isPageBottom()){
            moreView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Disabling the view stops repeated taps from sending more requests while this
                    // one runs.
                    v.setEnabled(false);
                    moreView.startLoading();

                    helper.loadImageInfos(mAlbum, 2);
                }
            });
            moreView.setVisibility(View.VISIBLE);
        }else{
            moreView.setVisibility(View.GONE);
        }
    }

    /**
     * True for the last row, e.g. with 3 rows only position 2 matches.
     */
    private boolean isFinalRow(int position) {
        return (position+1) == getCount();
    }

    /**
     * Each cell is bound in turn: beyond the album's images it is hidden but keeps its space. A
     * missing loaded image is cleared, and an error image only shows a toast when tapped.
     * Otherwise the listeners and the thumbnail are set, which is skipped during a fling.
     */
    private void updateChildView(final int position, View view) {
        ViewGroup imageViews = (ViewGroup) view.findViewById(R.id.photo_grid1);
        for (int i = 0; i < DEFAULT_ROW_IMAGE; i++) {
            final View childView = imageViews.getChildAt(i);
            ImageViewHolder holder = new ImageViewHolder(childView);
            // The bound is the album's total image count, e.g. 6 images at 4 per row makes row 1
            // cells 2 and 3 give 1*4+2+1 = 7 > 6, so they are hidden.
            if (isOutOfImageBounds(position, i)) {
                childView.setVisibility(View.INVISIBLE);
            } else {
                childView.setVisibility(View.VISIBLE);
                final ImageInfo image = getChildImage(position, i);
                if (image == null) {
                    clearState(holder);
                } else {

                    initState(holder, image);

                    if(image instanceof ErrorImageInfo){
                        childView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ToastUtil.showMessage(mContext, "该图片已删除或服务器错误");
                            }
                        });
                    }else if(!isOnScroll()) {
                        setListener(position, i, childView, image);
                        loadImage(image, childView, R.id.item_image);
                    }
                }
            }
        }
    }


    protected void clearState(ImageViewHolder holder) {
        holder.checkView.setVisibility(View.GONE);
        holder.videoImage.setVisibility(View.GONE);
    }

    /**
     * The ImageView is tagged with the image id before loading. Without a task the ImageLoader
     * draws the thumbnail with the placeholder.
     */
    private void loadImage(final ImageInfo image, View view, final int imgId) {

        final ImageView imageView = (ImageView) view.findViewById(imgId);
        imageView.setTag(image._id);
        // The constructor taking a MediaManager sets no task; its ImageLoader loads the thumbnail.
        if (task == null) {
            imageLoader.loadImage(image, imageView, placeHolderBitmap);
            return;
        }

        // The callback's reloadImage sends the same request again and passes itself as the
        // callback.
        task.loadThumbnail(image,new ImageSyncLoadCallBack(view,image._id,true,0) {
                    @Override
                    protected void reloadImage() {
                        task.loadThumbnail(image,this,imageView);
                    }
                },
                imageView);
    }

    private boolean isOutOfImageBounds(int position, int rowImagePosition) {
        int imagesCount = mAlbum.getImagesCount();
        return position * DEFAULT_ROW_IMAGE + rowImagePosition + 1 > imagesCount;
    }

    /**
     * Each cell is a square whose side is the screen width divided by the cells per row, e.g. 1080
     * px at 4 per row gives 270 px; integer division drops any remainder.
     */
    private void initChildView(View view) {
        ViewGroup imageViews = (ViewGroup) view.findViewById(R.id.photo_grid1);
        for (int i = 0; i < DEFAULT_ROW_IMAGE; i++) {
            View childView = mInflater.inflate(R.layout.v4_photo_list_grid_item, null);
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            childView.setLayoutParams(new AbsListView.LayoutParams(metrics.widthPixels
                    / DEFAULT_ROW_IMAGE, metrics.widthPixels
                    / DEFAULT_ROW_IMAGE));
            childView.setPadding(5, 5, 5, 5);
            imageViews.addView(childView);
        }
    }

    public boolean isOnScroll(){
        return isOnScroll;
    }

    /**
     * A null album is ignored. Each new album gets a fresh ImageChooser, so earlier selections are
     * not carried over.
     */
    public void setAlbum(Album album) {

        if(album == null){
            return;
        }

        this.mAlbum = album;

        mChooser = new ImageChooser(album);
    }

    /**
     * Wraps the single chooser in a new list, for callers that take several choosers.
     */
    public List<ImageChooser> getChoosers() {
        List<ImageChooser> choosers = new ArrayList<ImageChooser>();
        choosers.add(mChooser);
        return choosers;
    }

    public int getSelectedCount() {
        return mChooser.getChoiceCount();
    }

    public void setOnCheckNumberChangeListener(OnCheckNumberChangedListener checkNumberChangedListener) {
        mCheckNumberChangedListener = checkNumberChangedListener;
    }
}
