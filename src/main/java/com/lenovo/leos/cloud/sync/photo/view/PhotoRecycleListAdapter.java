/*
 * Presents a paged set of albums as an expandable list. Each group is an album, and each child row
 * holds up to DEFAULT_ROW_IMAGE thumbnails. Pages arrive through a PagedPhotoHelper wired to
 * refreshHandler, which merges incoming albums into loadAlbum by id, advances loadImageInfoNumber
 * and redraws. The last loaded row shows a "more" control until loadImageInfoNumber equals
 * allcount; clicking it asks the helper for the next page at that offset. Selection lives in one
 * CloudImageChoose: clicks toggle it, and each row bind reads it back into the checkboxes.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.ImagePrivateDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ErrorImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.LenovoExpandableListAdapter;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;

import java.util.ArrayList;
import java.util.List;

public class PhotoRecycleListAdapter extends LenovoExpandableListAdapter {

    /**
     * Number of thumbnails per child row, read once from PhotoUtils; it drives row counts, flat
     * image positions and cell width.
     */
    protected static final int DEFAULT_ROW_IMAGE = PhotoUtils.getPhotoColsInGrid();

    /**
     * Shared selection state for every row; setAllcount gives it the total and setCheckAll
     * switches its mode.
     */
    protected CloudImageChoose choosers = new CloudImageChoose();
    /**
     * Albums shown as groups; setGroupData replaces the list and refreshHandler extends it in
     * place.
     */
    private List<Album> loadAlbum = new ArrayList<Album>();
    private List<Integer> albumNumber = new ArrayList<Integer>();
    /**
     * Running count of images held across loadAlbum; it is the offset for the next page request
     * and is compared with allcount to tell whether more remain.
     */
    private long loadImageInfoNumber = 0;
    protected Album curAlbum;
    /**
     * Check mode flag; while true, taps toggle selection instead of opening the image.
     */
    private Boolean showCheck = false;
    /**
     * Told of success or failure each time refreshHandler processes a page.
     */
    private PagedPhotoHelper.LoadingListener listener;
    /**
     * Total number of images expected over all pages; loading counts as complete only when
     * loadImageInfoNumber equals it exactly.
     */
    private long allcount = 0;
    protected boolean isTimeLine;
    private ImageLoadTask task;

    protected PagedPhotoHelper helper;

    protected boolean isDiskUpload = false;

    /**
     * The helper is built through the overridable getPhotoHelper; refreshHandler is a field
     * initializer, so it already exists here, but a subclass override runs before the subclass's
     * own fields are initialized.
     */
    public PhotoRecycleListAdapter(Context context, MediaQueryTask task, ImageLoadTask itask, boolean selectable, boolean isTimeLine) {
        super(context);
        this.isTimeLine = isTimeLine;
        this.selectable = selectable;
        this.task = itask;
        this.helper = getPhotoHelper(task);
        this.privateDBDao = new ImagePrivateDBDao();
    }

    /**
     * Passing refreshHandler makes page results come back as messages handled at the end of this
     * class.
     */
    protected PagedPhotoHelper getPhotoHelper(MediaQueryTask task) {
        return new PagedPhotoHelper(task, refreshHandler);
    }

    /**
     * Recounts loaded images from scratch as the sum of all image-list sizes, e.g. albums of 3 and
     * 5 images give 8, so a later page request starts at offset 8.
     */
    public void setGroupData(List<Album> data) {
        this.loadAlbum = data;
        loadImageInfoNumber = 0;
        for (int j = 0; j < loadAlbum.size(); j++) {
            for (int i = 0; i < loadAlbum.get(j).getImagesList().size(); i++) {
                loadImageInfoNumber++;
            }
        }
        notifyDataSetChanged();
    }

    public List<Album> getLoadAlbum() {
        return loadAlbum;
    }

    public void setAllcount(long allcount) {
        this.allcount = allcount;
        // The chooser takes an int, so the long total is narrowed here.
        choosers.setAllCount((int) allcount);
    }

    public void setLoadingListener(PagedPhotoHelper.LoadingListener listener) {
        this.listener = listener;
    }

    /**
     * Linear search by exact id; albums with a null id never match, and null is returned when
     * nothing matches.
     */
    private Album getGroupData(String v5_recent_albumId) {
        for (Album album : loadAlbum) {
            if (album.albumId != null && album.albumId.equals(v5_recent_albumId))
                return album;
        }
        return null;
    }

    /**
     * Flat index of an image inside its own album; with 4 columns, row 2 slot 1 gives 4*2+1 = 9.
     */
    protected int getImagePosition(int childIndex, int imageIndex) {
        return DEFAULT_ROW_IMAGE * childIndex + imageIndex;
    }

    public int getGroupCount() {

        // A null album list yields zero groups instead of failing.
        if (loadAlbum == null)
            return 0;
        return loadAlbum.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // getGroup indexes the list directly, so the null check only covers null entries, not bad
        // positions.
        Album g = getGroup(groupPosition);

        if (g == null || g.getImagesCount() == 0)
            return 0;

        return computeChildCount(g);
    }

    private int computeChildCount(Album g) {
        // Rows are the image count divided by columns, rounded up; 10 images in 4 columns give
        // ceil(2.5) = 3 rows, the last one half full.
        return (int) Math.ceil((double) getPagedImageCount(g) / (double) DEFAULT_ROW_IMAGE);
    }

    /**
     * Hook for subclasses; here it is the album's images count, which refreshHandler bumps as
     * images are merged.
     */
    protected int getPagedImageCount(Album g) {
        return g.getImagesCount();
    }

    public Album getGroup(int groupPosition) {
        return loadAlbum.get(groupPosition);
    }

    /**
     * A new PhotoRow is built on every call, pulling images through the helper; nothing is cached.
     */
    public PhotoRow getChild(int groupPosition, int childPosition) {
        Album g = getGroup(groupPosition);

        if (g == null)
            return null;

        return new PhotoRow(g, childPosition);
    }

    private ImageInfo getChildImage(int groupPosition, int childPosition, int imageIndex) {
        PhotoRow row = getChild(groupPosition, childPosition);
        if (row == null)
            return null;

        // Slots past the helper's paged count were left null by PhotoRow, so callers must handle a
        // null result.
        return row.rowImage[imageIndex];
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView) {

        // Recycled header views are reused; only a missing one is inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.v5_recycle_photo_group_timeline_item, null);
        }

        updateGroupInfo(convertView, groupPosition, isExpanded);
        return convertView;
    }

    private void updateGroupInfo(View convertView, int groupPosition, boolean isExpanded) {
        Album g = getGroup(groupPosition);
        if (g == null)
            return;
        updateGroupText(convertView, g);

        updateCheckGroup(convertView, g);

    }

    private void updateGroupText(View convertView, Album g) {
        TextView day = (TextView) convertView.findViewById(R.id.photo_group_item_day);
        TextView year = (TextView) convertView.findViewById(R.id.photo_group_item_year);
        String timeId = g.albumId;
        // album ids of the form yyyyMMdd are shown as a date header
        if (timeId != null && timeId.length() == 8) {
            // The 8-character id is split by position: characters 0-3 year, 4-5 month, 6-7 day.
            String curDay = timeId.substring(6, 8);
            String curMonth = timeId.substring(4, 6);
            String curYear = timeId.substring(0, 4);

            // Today and yesterday replace the date text and hide the year line; any other date
            // shows month and day text with the year underneath.
            if (isToday(curYear, curMonth, curDay)) {
                day.setText(mContext.getResources().getString(R.string.v6_today));
                year.setVisibility(View.GONE);
            } else if (isYesToday(curYear, curMonth, curDay)) {
                day.setText(mContext.getResources().getString(R.string.v6_yesterday));
                year.setVisibility(View.GONE);
            } else {
                day.setText(curMonth + mContext.getResources().getString(R.string.v61_month) + curDay + mContext.getResources().getString(R.string.photo_time_group_item_day));
                year.setVisibility(View.VISIBLE);
                year.setText(curYear + mContext.getResources().getString(R.string.v61_year));
            }
            convertView.findViewById(R.id.photo_group_time_item).setVisibility(View.VISIBLE);
        } else {
            // Ids of any other length hide the whole date block.
            convertView.findViewById(R.id.photo_group_time_item).setVisibility(View.GONE);
        }
    }

    private void updateCheckGroup(View convertView, Album g) {
        TextView groupNum = (TextView) convertView.findViewById(R.id.photo_group_item_showday);
        // An empty album hides the count; otherwise the first image's remainDay stands for the
        // whole group.
        if (g.imagesList.isEmpty()) {
            groupNum.setVisibility(View.GONE);
            return;
        }
        int mRemainDay = g.imagesList.get(0).remainDay;
        groupNum.setText(mContext.getString(R.string.v53_photo_recyle_remain_day, mRemainDay));
        groupNum.setVisibility(View.VISIBLE);

    }

    /**
     * Empty here; subclasses can override it to reflect group selection.
     */
    protected void updateGroupCheckState(Album g, View convertView) {

    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Only new row views get their DEFAULT_ROW_IMAGE cells added; recycled ones keep them, and
        // updateChildView relies on getChildAt(i) for each slot.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.v4_photo_list_grid1, null);
            initChildView(convertView);
        }

        updateChildView(groupPosition, childPosition, convertView);
        // Runs on every bind, so a recycled row that is no longer last loses its "more" control.
        showMoreView(groupPosition, childPosition, convertView);
        return convertView;
    }

    private void showMoreView(final int groupPosition, final int childPosition, View convertView) {
        final MorePagerView moreView = (MorePagerView) convertView.findViewById(R.id.more_view);

        // Clears any spinner left from a recycled view before visibility is decided.
        moreView.stopLoading();
        Album g = getGroup(groupPosition);
        if (g == null)
            return;

        // The control is shown only on the last loaded row and only while fewer than allcount
        // images are loaded.
        if (isFinalRow(groupPosition, childPosition) && !isAllLoad()) {
            moreView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Disabling the view blocks a repeat tap on it from issuing the same page
                    // request twice.
                    arg0.setEnabled(false);
                    moreView.startLoading();
                    // The request is clamped to what remains: if DEFAULT_PAGE_COUNT were 50, with
                    // 80 loaded and allcount 100, 80+50 > 100, so 20 images are asked for from
                    // offset 80.
                    if (loadImageInfoNumber + PagedPhotoHelper.DEFAULT_PAGE_COUNT > allcount) {
                        helper.loadPagedImages(mContext, loadImageInfoNumber, allcount - loadImageInfoNumber);
                    } else {
                        helper.loadPagedImages(mContext, loadImageInfoNumber, PagedPhotoHelper.DEFAULT_PAGE_COUNT);
                    }

                }
            });
            moreView.setVisibility(View.VISIBLE);
        } else {
            moreView.setVisibility(View.GONE);

        }
    }

    // Whether the row ends at (or beyond) the last image loaded so far
    private boolean isFinalRow(int groupPosition, int childPosition) {
        // For the first group, number becomes the end of this row, capped at the list size; with 4
        // columns and 10 images, row 2 starts at 8, only 2 remain, so number is 10.
        if (groupPosition == 0) {
            int number = childPosition * DEFAULT_ROW_IMAGE;
            number = getGroup(groupPosition).getImagesList().size() - number >= DEFAULT_ROW_IMAGE ? number + DEFAULT_ROW_IMAGE : getGroup(groupPosition).getImagesList().size();
            // The threshold is the larger of the loaded count and one page, so while fewer than a
            // page are loaded no row in the first group counts as final.
            return number >= (loadImageInfoNumber > PagedPhotoHelper.DEFAULT_PAGE_COUNT ? loadImageInfoNumber : PagedPhotoHelper.DEFAULT_PAGE_COUNT);
        } else {
            int number = 0;
            // Sizes of all earlier groups are summed so number becomes a flat position across
            // albums.
            for (int i = 0; i < groupPosition; i++) {
                number += getGroup(i).getImagesList().size();
            }
            number += childPosition * DEFAULT_ROW_IMAGE;
            // A full row adds DEFAULT_ROW_IMAGE; a partial row adds the album's total image count
            // minus the row start.
            number += getGroup(groupPosition).getImagesList().size() - childPosition * DEFAULT_ROW_IMAGE >= DEFAULT_ROW_IMAGE ? DEFAULT_ROW_IMAGE : getGroup(groupPosition).getTotalImageCount() - (childPosition * DEFAULT_ROW_IMAGE);
            return number >= (loadImageInfoNumber > PagedPhotoHelper.DEFAULT_PAGE_COUNT ? loadImageInfoNumber : PagedPhotoHelper.DEFAULT_PAGE_COUNT);
        }

    }

    private void clearViewData(View childView, int vid) {
        ImageView img = (ImageView) childView.findViewById(vid);
        // Resets the cell to the placeholder so a recycled cell never shows the previous image.
        img.setImageResource(R.drawable.v4_default_photo);
    }

    private void initChildView(View gridView) {
        View item_grid = gridView.findViewById(R.id.photo_grid1);
        for (int i = 0; i < DEFAULT_ROW_IMAGE; i++) {
            View imgContainer = mInflater.inflate(R.layout.v4_photo_list_grid_item, null);
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            // Each cell is a square whose side is screen width over columns; 1080 px across 4
            // columns gives 270 px cells.
            imgContainer.setLayoutParams(new AbsListView.LayoutParams(dm.widthPixels / DEFAULT_ROW_IMAGE, dm.widthPixels / DEFAULT_ROW_IMAGE));
            imgContainer.setPadding(5, 5, 5, 5);
            ((ViewGroup) item_grid).addView(imgContainer);
        }
    }

    private void updateChildView(int groupPosition, int childPosition, View convertView) {
        ViewGroup item_grid = (ViewGroup) convertView.findViewById(R.id.photo_grid1);
        // For each slot, the cell is reset to a visible blank, hidden if past the list, skipped if
        // it has no usable image, and given its thumbnail and listeners only when not scrolling;
        // check and video marks are refreshed last.
        for (int i = 0; i < DEFAULT_ROW_IMAGE; i++) {
            View childView = item_grid.getChildAt(i);
            childView.setVisibility(View.VISIBLE);
            clearViewState(childView);

            if (isOutOfImageBounds(groupPosition, childPosition, i)) {
                // INVISIBLE rather than GONE keeps the remaining cells in their column positions
                // on a partial last row.
                childView.setVisibility(View.INVISIBLE);
                continue;
            }

            ImageInfo info = getChildImage(groupPosition, childPosition, i);
            // Null or error images keep the placeholder and get no listeners, since clearViewState
            // already removed the old ones.
            if (info == null || info instanceof ErrorImageInfo)
                continue;

            // While the list is scrolling, thumbnails and click listeners are skipped, so those
            // cells stay placeholders until they are rebound.
            if (!isOnScroll()) {
                LogHelper.d("devdebug", "groupPosition:" + groupPosition + "childPosition:" + childPosition + "imagePosition:" + i + "info.dataPath:" + info.dataPath);

                loadImage(info, childView, R.id.item_image);
                setListener(groupPosition, childPosition, i, childView, info);
            }

            initState(groupPosition, childView, info);

        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        Album g = getGroup(groupPosition);
        // Albums with no images never expand, because the superclass call is skipped.
        if (g.getImagesCount() == 0)
            return;
        super.onGroupExpanded(groupPosition);
    }

    private void clearViewState(View childView) {
        clearViewData(childView, R.id.item_image);
        childView.setOnClickListener(null);
        // Passing -1 and null info unchecks the box and hides both the check overlay and the video
        // mark.
        initState(-1, childView, null);
    }

    protected boolean isOutOfImageBounds(int groupPosition, int childPosition, int i) {
        Album g = getGroup(groupPosition);
        int count = g.getImagesList().size();
        // A slot is out of bounds when its 1-based position passes the list size; with 10 images
        // and 4 columns, row 2 slot 2 gives 8+2+1 = 11 > 10.
        return childPosition * DEFAULT_ROW_IMAGE + i + 1 > count;

    }

    protected void initState(int groupPosition, View childView, ImageInfo info) {
        initCheckImage(groupPosition, childView, info);
        initVideoImg(childView, info);
    }

    protected void initVideoImg(View childView, ImageInfo info) {
        View videoImg = childView.findViewById(R.id.video_img);
        if (info instanceof VideoImageInfo) {
            videoImg.setVisibility(View.VISIBLE);
        } else {
            videoImg.setVisibility(View.GONE);
        }
    }

    public void setDiskUpload(boolean isDiskUpload) {
        this.isDiskUpload = isDiskUpload;
    }

    private void initCheckImage(int groupPosition, View childView, ImageInfo info) {
        CheckBox check = (CheckBox) childView.findViewById(R.id.item_check_image);
        RelativeLayout layout = (RelativeLayout) childView.findViewById(R.id.item_check_relative);
        // The check overlay appears only in check mode and only on a slot holding an image.
        if (info != null && showCheck) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
        updateCheckState(groupPosition, info, childView, check);
    }

    protected void setListener(final int groupPosition, final int childPosition, final int imagePosition, final View childView, final ImageInfo info) {

        childView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds a position across all albums: with earlier albums of 7 and 5 images, 4
                // columns, row 1 slot 2, it is 12+4+2 = 18.
                int position = 0;
                if (groupPosition == 0) {
                    position = childPosition * DEFAULT_ROW_IMAGE + imagePosition;
                } else {
                    int number = 0;
                    for (int i = 0; i < groupPosition; i++) {
                        number += getGroup(i).imagesList.size();
                    }
                    position = childPosition * DEFAULT_ROW_IMAGE + imagePosition + number;
                }
                // In check mode a tap toggles selection; otherwise the image-click listener
                // receives the whole album list and the flat position.
                if (showCheck) {
                    checkRelayoutClick(info, childView, childPosition, groupPosition, imagePosition);
                } else {
                    if (onImageClicklistener != null) {
                        onImageClicklistener.onImageClick(loadAlbum, info, position);
                    }
                }

            };
        });

        // Tapping the check overlay always toggles selection, whatever the mode.
        childView.findViewById(R.id.item_check_relative).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkRelayoutClick(info, childView, childPosition, groupPosition, imagePosition);
            };
        });

        // The long-click is attached only if a listener is set when the row is bound; it notifies
        // first, then toggles selection.
        if (onImageLongClicklistener != null) {
            childView.setOnLongClickListener(new View.OnLongClickListener() {

                public boolean onLongClick(View v) {
                    onImageLongClicklistener.onImageLongClick();
                    checkRelayoutClick(info, childView, childPosition, groupPosition, imagePosition);
                    return true;
                };
            });
        }

    }

    protected void updateCheckState(int groupPosition, ImageInfo info, View childView, CheckBox check) {
        // The box is checked only when the chooser reports this image as chosen; null info always
        // unchecks.
        if (info != null && choosers != null && choosers.isChoseImage(info)) {
            check.setChecked(true);
        } else {
            check.setChecked(false);
        }
    }

    private void loadImage(ImageInfo info, View childView, int viewId) {
        // The image view is tagged with the image id, the same id passed as the key of the
        // thumbnail request.
        childView.findViewById(viewId).setTag(info._id);
        task.loadThumbnailByLaxImage(info, childView, info._id);

    }

    public long getSelectedCount() {
        return choosers.getChoiceCount();
    }

    public CloudImageChoose getChooser() {
        return choosers;
    }

    protected OnDataChangeListener mDataChangeListener;

    public void setOnDataChangeListener(OnDataChangeListener dataChangeListener) {
        this.mDataChangeListener = dataChangeListener;
    }

    protected OnRecycleImageLongClicklistener onImageLongClicklistener;

    protected onRecycleImageClickListener onImageClicklistener;

    private OnCheckNumberChangeListener mCheckClickListener;

    protected boolean selectable;

    public void setRecycleImageLongClicklistener(OnRecycleImageLongClicklistener clicklistener) {
        this.onImageLongClicklistener = clicklistener;
    }

    public void setRecycleImageClicklistener(onRecycleImageClickListener clicklistener) {
        this.onImageClicklistener = clicklistener;
    }

    public void setOnCheckNumberChangeListener(OnCheckNumberChangeListener checkClickListener) {
        this.mCheckClickListener = checkClickListener;
    }

    public interface onRecycleImageClickListener {
        void onImageClick(List<Album> uploadFileArrayList, ImageInfo info, int position);
    }

    public interface OnRecycleImageLongClicklistener {
        public void onImageLongClick();
    }

    public interface OnDataChangeListener {
        public abstract void onDataChange(List<Album> uploadFileArrayList);
    }

    public interface OnCheckClickListener {
        public abstract void onCheckClick(List<Album> uploadFileArrayList);
    }

    public interface OnCheckNumberChangeListener {
        public abstract void onChange();
    }

    /**
     * One row's images, fetched through the helper rather than read from the album list directly.
     */
    private class PhotoRow {

        private ImageInfo[] rowImage = new ImageInfo[DEFAULT_ROW_IMAGE];

        public PhotoRow(Album g, int childPosition) {
            ImageInfo image = null;

            for (int imageIndex = 0; imageIndex < DEFAULT_ROW_IMAGE; imageIndex++) {
                int index = getImagePosition(childPosition, imageIndex);
                // The paged count is read on each pass; once an index reaches it the loop returns,
                // leaving later slots null.
                int pagedCount = helper.getPagedCount(g);

                if (pagedCount <= index)
                    return;

                image = helper.getImage(g, index);

                rowImage[imageIndex] = image;
            }

        }
    }

    public void setOnCheckClickListener(OnCheckClickListener mCheckClickListener) {
    }

    public void setCheckAll(boolean checkAll) {
        // chooser mode 1 selects all images, 0 only the specified ones
        if (checkAll) {
            choosers.setChooserMode(1);
        } else {
            choosers.setChooserMode(0);
        }
        // Redrawing makes every bound row re-read the chooser and update its checkbox.
        notifyDataSetChanged();
    }

    public boolean isCheckAll() {
        return choosers.isCheckedAll();
    }

    private boolean isAllLoad() {
        // Exact equality: the "more" control stays until the loaded count equals allcount.
        return loadImageInfoNumber == allcount;
    }

    public void showCheck(boolean isCheck) {
        // No redraw happens here; the change shows on the next rebind.
        showCheck = isCheck;
    }

    public void clearAllCheck() {
        choosers.clearChoseImages();
    }

    /**
     * Toggles one image; chooseImage is given the index within the album, not the position across
     * albums.
     */
    private void checkRelayoutClick(final ImageInfo info, View childView, int childPosition, int groupPosition, int imagePosition) {
        if (choosers.isChoseImage(info)) {
            choosers.unChooseImage(info);
        } else {
            choosers.chooseImage(info, getImagePosition(childPosition, imagePosition));
        }

        CheckBox check = (CheckBox) childView.findViewById(R.id.item_check_image);
        // The tapped checkbox is updated at once, before the full redraw.
        updateCheckState(groupPosition, info, childView, check);

        // Called without a null check, so setOnCheckNumberChangeListener must be called before any
        // toggle.
        mCheckClickListener.onChange();

        notifyDataSetChanged();

    }

    protected boolean isReTryImage() {
        return true;
    }

    /**
     * A Handler built with no Looper argument is bound to the Looper of the thread that creates
     * the adapter.
     */
    protected Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // -1: a page of albums is ready, -2: loading failed
            switch (msg.what) {
                case -1:
                    // The message object is cast unchecked to a list of albums.
                    List<Album> list = (List<Album>) msg.obj;

                    // A null or empty page counts as a failure; only the listener is told, and
                    // nothing is redrawn.
                    if (isFailed(msg, list)) {
                        if (listener != null) {
                            listener.onFailed();
                        }
                        return;
                    }

                    // Each incoming album whose id matches an existing one, ignoring case, has its
                    // images appended one by one with both counts bumped; an unmatched album is
                    // added as a new group and the data listener is told.
                    for (int j = 0; j < list.size(); j++) {
                        curAlbum = list.get(j);
                        boolean ishave = false;
                        for (int i = 0; i < loadAlbum.size(); i++) {
                            if (loadAlbum.get(i).albumId != null && loadAlbum.get(i).albumId.equalsIgnoreCase(curAlbum.albumId)) {
                                for (int k = 0; k < list.get(j).getImagesList().size(); k++) {

                                    loadAlbum.get(i).getImagesList().add(curAlbum.getImagesList().get(k));
                                    loadAlbum.get(i).setImagesCount(loadAlbum.get(i).getImagesCount() + 1);
                                    loadAlbum.get(i).setTotalImageCount(loadAlbum.get(i).getTotalImageCount() + 1);
                                }
                                ishave = true;
                            }
                        }

                        if (!ishave) {
                            curAlbum.setImagesCount(curAlbum.imagesList.size());
                            loadAlbum.add(curAlbum);
                            if (mDataChangeListener != null)
                                mDataChangeListener.onDataChange(loadAlbum);
                        }
                        // The loaded count grows by the incoming album's size in both cases;
                        // curAlbum keeps the last album handled, which the failure branch passes
                        // to clearPending.
                        loadImageInfoNumber += curAlbum.imagesList.size();
                    }

                    if (listener != null) {
                        listener.onSuccess();
                    }
                    notifyDataSetChanged();

                    break;
                case -2:
                    // Failure path: a network-error toast, then the helper's pending state for
                    // curAlbum is cleared and the loading listener is told.
                    ToastUtil.showMessage(mContext, R.string.recommend_network_error1);
                    helper.clearPending(curAlbum);
                    if (listener != null) {
                        listener.onFailed();
                    }
                    break;

            }
        }

        private boolean isFailed(Message msg, List<Album> list) {
            return list == null || list.size() == 0;
        }
    };
    protected ImagePrivateDBDao privateDBDao;

}
