/*
 * Feeds an ExpandableListView with a photo timeline. Each group is either a dated set of cloud
 * images or an ad slot, and each child of a dated group is one row of DEFAULT_ROW_IMAGE
 * thumbnails. Image metadata comes in pages of PAGE_SIZE images. Scroll callbacks map the visible
 * rows to a page index, collect that page's image ids from the groups' short infos and ask
 * PagedPhotoHelper to load them. The helper answers through refreshHandler, which records the page
 * state and then either redraws the list or queues thumbnail URLs into ThumbnailPreCache. Rows
 * take their ImageInfos from PhotoListCacheHelper at bind time, ad groups fetch their data and
 * picture once per group position, and check mode keeps its selection in one CloudImageChoose.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.img.ImageMemCache;
import com.lenovo.base.lib.img.LaxImage;
import com.lenovo.base.lib.util.HandlerDeputy;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.PhotoListCacheHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ErrorImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageGroup;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.AdLoadingPageData;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsAgent;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsInteraction;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterAdData;
import com.lenovo.leos.cloud.sync.UIv5.util.AdUtilV6;
import com.lenovo.leos.cloud.sync.UIv5.view.AdImageView;
import com.lenovo.leos.cloud.sync.UIv5.view.RemoteImageView;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.util.CommonHelper;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.view.LenovoExpandableListAdapter;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;
import com.lenovo.leos.cloud.sync.photo.util.ThumbnailPreCache;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Group positions are indices into groups, ad groups included, while findPagePosition,
 * findPageStart, getViewPosition and loadImageInfos count only type 2 groups, so ad groups never
 * shift image indices or pages.
 */
public class CloudPhotoAdapter extends LenovoExpandableListAdapter {
    private static final String TAG = "CloudPhotoAdapter";

    /**
     * Number of flat list positions the first visible item must move from the recorded anchor
     * before another load check runs.
     */
    private static final int SCROLL_STEP = 3;

    // number of images per loaded page
    private static final int PAGE_SIZE = 500;

    /**
     * Images per row; settable, and read by every row, paging and bounds calculation.
     */
    private int DEFAULT_ROW_IMAGE = 3;
    private ImageLoadTask task;

    /**
     * Ordered groups in adapter order: type 1 is an ad slot, type 2 a dated image group with a
     * count and short image infos.
     */
    private List<ImageGroup> groups;

    /**
     * Check mode: tapping an image toggles its selection instead of opening it, and the checkboxes
     * are shown.
     */
    private boolean showCheck = false;

    /**
     * Selection state shared by item taps, check overlays and group header checkboxes; never
     * replaced, only copied into.
     */
    private CloudImageChoose choosers;

    /**
     * Total images of the album; loadImageInfos requests no page whose first index reaches it.
     */
    protected int allcount = 0;

    HandlerDeputy imgLoadHandler=new HandlerDeputy(12,"imgLoadHandler");

    private PagedPhotoHelper helper;

    private onImageClickListener onImageClicklistener;

    private OnImageLongClicklistener onImageLongClicklistener;

    private OnCheckNumberChangeListener mCheckClickListener;

    /**
     * Screen density, used by dip2px.
     */
    private float mScale;

    /**
     * Page index as a string, mapped to LOADING, SUCCESS or FAIL; a missing key means the page was
     * never requested, and only missing or FAIL pages are requested again.
     */
    private Map<String, Integer> imageLoadStatus = new HashMap<String, Integer>();
    private Map<String, Integer> failedMap = new HashMap<String, Integer>();
    /**
     * Group position as a string, mapped to the ad fetched for it; entries exist only for
     * responses that carried an image URL.
     */
    private ConcurrentHashMap<String, AdLoadingPageData> adMap = new ConcurrentHashMap<String, AdLoadingPageData>();

    /**
     * Group position as a string, mapped to AD_LOADING while a request is in flight and AD_LOADED
     * once it answered, whatever the answer.
     */
    private ConcurrentHashMap<String, Integer> adStatus = new ConcurrentHashMap<String, Integer>();

    /**
     * Group positions whose ad show has already been reported, so each is reported once.
     */
    private List<Integer> reportAdMap = new ArrayList<Integer>();

    /**
     * Values stored in imageLoadStatus.
     */
    public static final int LOADING = 1;
    public static final int SUCCESS = 2;
    public static final int FAIL = 3;

    /**
     * Values stored in adStatus.
     */
    public static final int AD_LOADING = 1;
    public static final int AD_LOADED = 2;

    /**
     * Task infos kept by updateState, one entry per equal info.
     */
    private List<PhotoTaskInfo> infos = new ArrayList<PhotoTaskInfo>();
    /**
     * Time of the last offset-based page request, used only in the refresh log.
     */
    private long start;

    /**
     * Album being shown; "-2" disables ads and gives item duration strips a gradient background.
     */
    private String albumId = "";

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the adapter; that must be the UI thread, since addDate redraws the list.
     */
    private Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // PagedPhotoHelper posts -1 for a loaded page and -2 for a failed one, with the page
            // index in arg1 and the group list in obj.
            switch (msg.what) {
                case -1 :
                    // page loaded
                    addDate(msg);
                    LogHelper.d(TAG, "handleMessage CloudPhotoAdapter.this.notifyDataSetChanged() " + (System.currentTimeMillis() - start));
                    break;
                case -2 :
                    // page failed
                    saveFail(msg);
                    break;
                default :
                    break;
            }

        }
    };

    /**
     * Optional list view; without it the visibility-based decisions below are skipped or fall back
     * to page 0.
     */
    private ExpandableListView cloudComponent;

    /**
     * View tag key under which each row grid keeps its RowViewHolder.
     */
    static int ROWVH_TAG = R.id.photo_row_tag_id;

    /**
     * With only this constructor the list view is unset, so an arriving page never triggers
     * notifyDataSetChanged here and getViewPosition maps every position to page 0.
     */
    public CloudPhotoAdapter(Context context, ImageLoadTask task, MediaQueryTask query, String albumId) {
        super(context);
        this.task = task;
        this.helper = getPhotoHelper(query);
        this.mScale = context.getResources().getDisplayMetrics().density;
        this.albumId = albumId;
        choosers = new CloudImageChoose();
    }

    /**
     * Copies into the adapter's own chooser instead of replacing it, so a reference already taken
     * from getChoosers stays attached.
     */
    public void updateImageChoose(CloudImageChoose chooser) {
        choosers.copyFrom(chooser);
    }

    public CloudPhotoAdapter(Context context, ImageLoadTask task, MediaQueryTask query, String albumId, ExpandableListView cloudComponent) {
        this(context, task, query, albumId);
        this.cloudComponent = cloudComponent;
    }

    /**
     * Keeps the given list itself, so changes to it appear on the next redraw; it must be set
     * before the list reads any count.
     */
    public void setGroupData(List<ImageGroup> groups) {
        this.groups = groups;
    }

    public CloudImageChoose getChoosers() {
        return choosers;
    }

    /**
     * The helper reports finished and failed pages through refreshHandler.
     */
    private PagedPhotoHelper getPhotoHelper(MediaQueryTask query) {
        return new PagedPhotoHelper(query,
                refreshHandler);
    }

    /**
     * Maps a visible row to a page index. Images of earlier date groups plus the full rows before
     * this one give the start index; the first visible row adds one, the last visible row adds its
     * own image count. Example: 498 images before, row 0 of a 10-image group: first gives 499 /
     * 500 = page 0, last gives (498 + 3) / 500 = page 1.
     */
    private int findPagePosition(int group, int child, boolean first) {
        int groupCount = getGroupCount();
        int rowCount = getDefaultRowImage();
        int index = 0;
        for (int i = 0; i < group && i < groupCount; i++) {
            ImageGroup gp = getGroup(i);
            if (gp != null && gp.getType() == 2) {
                index += gp.getCount();
            }
        }
        // Returns -1 when the group does not exist, and callers then treat the page as visible.
        ImageGroup gp = getGroup(group);
        if (gp == null) {
            return -1;
        }
        // A group's last row may hold fewer images than the row width.
        if (child == getChildrenCount(group) - 1) {
            rowCount = computeLastRowCount(gp.getCount());
        }
        index += getDefaultRowImage() * child;
        int page = 0;
        if (first) {
            index++;
            page = index / PAGE_SIZE;
        } else page = (index + rowCount) / PAGE_SIZE;
        LogUtil.d(TAG, "findPagePositions g " + group + " c " + child + " pages " + page);
        return page;
    }

    /**
     * Decides whether an arriving page lies inside the visible page range. Without a list view it
     * answers false. Any visible end that cannot be mapped answers true.
     */
    private boolean decideNotifyDataSetChanged(int start) {
        boolean notify = false;
        if (cloudComponent != null) {
            int firstPosition = cloudComponent.getFirstVisiblePosition();

            long firstFlat = cloudComponent.getExpandableListPosition(firstPosition);
            if (firstFlat == ExpandableListView.PACKED_POSITION_VALUE_NULL) {
                LogUtil.d(TAG, "decideNotifyDataSetChanged add Date dateSetChanged first");
                return true;
            }

            int g = ExpandableListView.getPackedPositionGroup(firstFlat);
            int c = ExpandableListView.getPackedPositionChild(firstFlat);

            int first = findPagePosition(g, c, true);
            if (first < 0) return true;

            int lastPosition = cloudComponent.getLastVisiblePosition();

            long lastFlat = cloudComponent.getExpandableListPosition(lastPosition);
            if (lastFlat == ExpandableListView.PACKED_POSITION_VALUE_NULL) {
                LogUtil.d(TAG, "decideNotifyDataSetChanged add Date dateSetChanged last");
                return true;
            }

            g = ExpandableListView.getPackedPositionGroup(lastFlat);
            c = ExpandableListView.getPackedPositionChild(lastFlat);

            int last = findPagePosition(g, c, false);
            if (last < 0) return true;
            LogUtil.d(TAG, "decideNotifyDataSetChanged first " + first + " last " + last);
            // Example: first visible row on page 1 and last visible row on page 2 make pages 1 and
            // 2 trigger a redraw, while page 3 does not.
            notify = (start >= first && start <= last);
        }
        return notify;
    }

    /**
     * Handles a loaded page: marks it SUCCESS first, then either redraws and preloads the
     * thumbnails just outside the visible rows when the page is on screen, or preloads the page's
     * first 500 thumbnails when it is not.
     */
    private void addDate(Message msg) {

        List<ImageGroup> dates = (List<ImageGroup>) msg.obj;
        int start = msg.arg1;
        LogHelper.d(TAG, "add Date start:" + start * PAGE_SIZE + "size:" + dates.size());
        imageLoadStatus.put(String.valueOf(start), SUCCESS);

        if (decideNotifyDataSetChanged(start)) {
            notifyDataSetChanged();
            preLoadCurrentPageThumbnail(start);
        } else {
            preLoadThumbnail(start);
        }
    }

    /**
     * A FAIL page counts as missing, so the next scroll check requests it again.
     */
    private void saveFail(Message msg) {
        int start = msg.arg1;
        imageLoadStatus.put(String.valueOf(start), FAIL);
    }

    /**
     * Header views are inflated once and serve both ad and date groups, so every bind sets the
     * visibility of both header roots.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView) {
        ImageGroup group = getImageGroup(groupPosition);
        if (group == null) return convertView;
        LogUtil.d(TAG, "group type is :" + group.getType());
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.v6_photo_list_group, null);
            GroupViewHolder viewHolder = new GroupViewHolder(convertView);
            LogHelper.d(TAG, "getGroupView position is1 :" + viewHolder.position);
            convertView.setTag(viewHolder);
        }
        GroupViewHolder viewHolder = (GroupViewHolder) convertView.getTag();
        // The position is refreshed on each bind because recycled headers move between groups, and
        // all ad lookups key on it.
        viewHolder.position = groupPosition;
        // type 1 is an ad group
        if (group.getType() == 1) {
            LogHelper.d(TAG, "getGroupView position is2 :" + viewHolder.position);
            updateAdViewHolder(viewHolder);
        } else {
            updateGroupInfo(viewHolder, getImageGroup(groupPosition));
        }
        return convertView;
    }

    /**
     * Ad header state machine per group position: with no status a request starts; while
     * AD_LOADING nothing happens; once AD_LOADED, stored data has its picture attached, and a
     * missing adMap entry retries the request.
     */
    private void updateAdViewHolder(final GroupViewHolder viewHolder) {

        viewHolder.groupRootView.setVisibility(View.GONE);

        LogHelper.d(TAG, "PHOTO_LIST isShowAd :" + CommonHelper.isShowAd(CommonHelper.AdTag.PHOTO_LIST));

        // With ads disabled for the photo list, or album "-2", the ad root stays hidden and
        // nothing is requested.
        if (CommonHelper.isShowAd(CommonHelper.AdTag.PHOTO_LIST) && !albumId.equalsIgnoreCase("-2")) {
            viewHolder.adRootView.setVisibility(View.VISIBLE);

            // Bound on every pass so a recycled header always carries the member-purchase click.
            viewHolder.memberView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum_N", "Vip", "photo_list", "");
                    IntentUtil.onClickGoTargetWithPayCallback(mContext, Config.getAdUrl() + "?from=5", true, 613);
                }
            });
            if (adStatus.containsKey(String.valueOf(viewHolder.position))) {
                LogHelper.d(TAG, "updateAdViewHolder"
                        + "adStatus.containsKey(groupPosition) :" + viewHolder.position);

                // A request is in flight; its callback posts the result, and a later bind shows
                // it.
                if (adStatus.get(String.valueOf(viewHolder.position)) == AD_LOADING) {
                    LogHelper.d(TAG, "updateAdViewHolder adStatusposition status Is2");
                } else {
                    // An AD_LOADED position without an adMap entry had a failed response, no data
                    // or an empty image URL, and its request is sent again.
                    if (adMap.containsKey(String.valueOf(viewHolder.position))) {
                        LogHelper.d(TAG, "updateAdViewHolder"
                                + "adMap.containsKey(groupPosition) :" + viewHolder.position);

                        AdLoadingPageData loadingPageData = adMap.get(String.valueOf(viewHolder.position));
                        if (loadingPageData != null) {
                            String adImageUrl = loadingPageData.getImgUrl();
                            if (!TextUtils.isEmpty(adImageUrl))
                                loadAdImage(adImageUrl, viewHolder.imageView, loadingPageData, viewHolder.position);
                        }
                    } else {
                        LogHelper.d(TAG, "updateAdViewHolder!adMap.containsKey(groupPosition)1 :" + viewHolder.position);
                        loadAdData(viewHolder.imageView, viewHolder.position);
                    }

                }
            } else {
                LogHelper.d(TAG, "updateAdViewHolder!adStatus.containsKey(groupPosition)2 :" + viewHolder.position);
                loadAdData(viewHolder.imageView, viewHolder.position);
            }
        } else {
            viewHolder.adRootView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows one ad picture. The view is tagged with its position and data before loading, so
     * updateAdView can drop a result meant for an ad the recycled view no longer shows. A
     * memory-cache hit is applied at once; otherwise LaxImage loads the picture and posts the
     * result to the main thread.
     */
    private void loadAdImage(String adImageUrl, final AdImageView imageView,
            final AdLoadingPageData loadingPageData, final int position) {
        imageView.setTag(R.id.ad_list_tag_second, new AdWrap(position, loadingPageData));
        Drawable drawable = ImageMemCache.getCachedDrawable(adImageUrl);
        if (drawable != null) {
            LogHelper.d("TEST11:cachedDrawable is not null" + adImageUrl + "position:" + position);
            updateAdView(imageView, drawable, adImageUrl);
        } else {
            LaxImage.me().load(adImageUrl, imageView, new LaxImage.ILaxEasy() {
                @Override
                public void loaded(final Drawable draw, final String loadedUrl) {
                    TheApp.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null drawable from the loader leaves the current picture in place.
                            if (draw != null) {
                                updateAdView(imageView, draw, loadedUrl);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Applies the drawable only when its URL matches, ignoring case, the image URL of the ad now
     * tagged on the view, because the view may have been retagged since the load began. The show
     * report and click target use the tagged data, not the arguments.
     */
    private void updateAdView(AdImageView image, Drawable draw, String loadedUrl) {
        AdWrap adWrap = (AdWrap) image.getTag(R.id.ad_list_tag_second);
        LogHelper.d("Test11:" + "imagecode:" + image.hashCode() + "imageUrl is:" + loadedUrl);
        if (loadedUrl.equalsIgnoreCase(adWrap.adDate.getImgUrl())) {
            image.setImageDrawable(draw);
            LogHelper.d(TAG, "Test11:" + adWrap.position + "draw hashcode:" + draw.hashCode() + "adDate hashCode is:"
                    + adWrap.adDate.hashCode() + "imageViewCode is " + image.hashCode()
                    + "position is" + adWrap.position + " loadedUrl is " + loadedUrl);
            // reportShowData
            if (!reportAdMap.contains(adWrap.position)
                    && adMap.containsKey(String.valueOf(adWrap.position))) {
                // The show is reported at most once per position, and only once adMap holds that
                // position; on a first fetch loadAdImage runs before adMap.put, so a memory-cache
                // hit at that moment is reported on a later bind instead.
                LogHelper.d(TAG, "contentShowEvent, photolist groupPosition is :" + adWrap.position);
                V5TraceEx.INSTANCE.contentShowEvent("PhotoAlbum_N", "AD", "photo_list", "");
                AdUtilV6.reportShowToThird(mContext, adWrap.adDate);
                reportAdMap.add(adWrap.position);
            }
            // Replaced on each applied picture, so the click always targets the ad tagged on the
            // view.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum_N", "Advert", "photo_list", "");
                    AdUtilV6.adImageClick(mContext, image, adWrap.adDate, false);
                }
            });
        }
    }

    /**
     * 更新分组信息
     * 
     * @param viewHolder
     * @param group
     */
    private void updateGroupInfo(final GroupViewHolder viewHolder, final ImageGroup group) {
        // Date headers share their holder with ad headers, so the ad root must be hidden here.
        if (group == null) return;
        viewHolder.adRootView.setVisibility(View.GONE);
        viewHolder.groupRootView.setVisibility(View.VISIBLE);
        viewHolder.groupRootView.setClickable(true);
        updateGroupText(viewHolder, group);
        updateCheckGroup(viewHolder, group);

    }

    /**
     * Answers null when groups is unset or the position is past the end; callers treat null as an
     * empty group.
     */
    private ImageGroup getImageGroup(int groupPosition) {
        if (groups != null && groups.size() > groupPosition) {
            return groups.get(groupPosition);
        }
        return null;
    }

    /**
     * Reads groups without a null check, so setGroupData must run before the list asks for counts.
     */
    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Counts date groups (type 2); getGroupAdCount below counts ad groups (type 1). Both need
     * groups set.
     */
    public int getGroupTimeCount() {
        int result = 0;
        for (ImageGroup group : groups) {
            if (group.getType() == 2)
                ++result;
        }
        return result;
    }

    public int getGroupAdCount() {
        int result = 0;
        for (ImageGroup group : groups) {
            if (group.getType() == 1)
                ++result;
        }
        return result;
    }

    /**
     * Ad groups and empty groups have no rows; otherwise the image count is divided by the row
     * width and rounded up, so 7 images at 3 per row give 3 rows.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        ImageGroup group = getGroup(groupPosition);
        if (group == null || group.getCount() == 0 || group.getType() == 1) {
            return 0;
        } else {
            return computeChildCount(group);
        }
    }

    @Override
    public ImageGroup getGroup(int groupPosition) {
        return getImageGroup(groupPosition);
    }

    /**
     * Builds a new PhotoRow on each call, which looks up every column's ImageInfo in
     * PhotoListCacheHelper; ad groups and missing groups give null.
     */
    @Override
    public PhotoRow getChild(int groupPosition, int childPosition) {
        ImageGroup group = getGroup(groupPosition);
        if (group == null || group.getType() == 1) {
            return null;
        }
        return new PhotoRow(group, childPosition);
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        // Only newly inflated rows get their column items and padding; recycled rows are only
        // rebound, so they keep the padding chosen for the position they were first inflated for.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.v6_photo_list_grid, parent, false);
            initChildView(convertView, groupPosition, childPosition);
        }
        updateChildView(groupPosition, childPosition, convertView);

        return convertView;
    }

    /**
     * The RowViewHolder stored on the grid is rebound to the new group and row, then fills every
     * column.
     */
    protected void updateChildView(int groupPosition, int childPosition, View convertView) {

        RowViewHolder viewHolder = rowViewHolder_wrap(
                (ViewGroup) convertView.findViewById(R.id.photo_grid1), groupPosition, childPosition);
        viewHolder.run();
    }

    /**
     * Position record with two uses: as a tag on each column item, holding group, row, column and
     * the bound ImageInfo that click handlers read at click time; and as the plain result of
     * findPageStart and getViewPosition, where imgIndex carries an image count.
     */
    static class ChildViewModel {
        static int TAG = R.id.photo_item_tag_id;

        volatile int group;
        volatile int row;
        volatile int col;
        volatile boolean visiable;
        volatile int imgIndex;
        volatile ImageInfo imgInfo;

        /**
         * Reuses the model already tagged on the view, so handlers set earlier see the new
         * position; a null view gets a fresh model that is not attached anywhere. imgInfo and
         * visiable are left for the caller to set.
         */
        static ChildViewModel wrap(View item, int group, int row, int col) {
            ChildViewModel h = tagOf(item);
            if (h == null) {
                h = new ChildViewModel();
                if (item != null) {
                    item.setTag(TAG, h);
                }
            }

            h.group = group;
            h.row = row;
            h.col = col;

            return h;
        }

        static ChildViewModel tagOf(View item) {
            return (ChildViewModel)(item != null? item.getTag(TAG) : null);
        }

    }

    /**
     * Holds the views of both header variants, ad and date, since one header layout serves both.
     */
    private static class GroupViewHolder {
        private AdImageView imageView;
        private TextView memberView;
        private RelativeLayout adRootView;
        private View groupRootView;
        private CheckBox checkBox;
        private TextView groupDay;
        private TextView groupYear;
        /**
         * Group position of the last bind; ad state is keyed on it as a string.
         */
        private int position;

        public GroupViewHolder(View viewRoot) {
            imageView = (AdImageView)viewRoot.findViewById(R.id.ad_photo);
            memberView = (TextView)viewRoot.findViewById(R.id.buy_member);
            adRootView = (RelativeLayout)viewRoot.findViewById(R.id.root_ad);
            groupRootView = viewRoot.findViewById(R.id.group_time_layout);
            checkBox = (CheckBox)viewRoot.findViewById(R.id.photo_group_item_select);
            groupDay = (TextView)viewRoot.findViewById(R.id.photo_group_item_day);
            groupYear = (TextView)viewRoot.findViewById(R.id.photo_group_item_year);
        }
    }

    /**
     * Tag on an ad image view that pairs a group position with the ad data that view should show.
     */
    private class AdWrap {
        private int position;
        private AdLoadingPageData adDate;

        AdWrap(int position, AdLoadingPageData adDate) {
            this.position = position;
            this.adDate = adDate;
        }
    }

    /**
     * Requests ad data for one group position through AmsAgent. Status becomes AD_LOADING before
     * the request, so binds while it is in flight send no second one.
     */
    private void loadAdData(final AdImageView v, final int groupPosition) {
        adStatus.put(String.valueOf(groupPosition), AD_LOADING);
        LogHelper.d(TAG, "adStatus add groupPosition AD_LOADING: " + groupPosition);
        LogHelper.d(TAG, "imageview hashCode1: " + v.hashCode() + "position:" + groupPosition);
        InterAdData.Request adDataRequest = new InterAdData.Request(mContext, "21", "photolist_flow", 0, 0);
        AmsAgent.ResponseEvent defaultFetchEvent = new AmsAgent.ResponseEvent() {
            // A response that is not an InterAdData.Response is ignored and leaves the position at
            // AD_LOADING, so no new request is made for it until clearStatus.
            public void closeDeal(AmsInteraction.AmsResponse amsResponse) {
                LogUtil.i(TAG, "Ad-requestGroupData -closeDeal=" + (null == amsResponse));
                if ((amsResponse instanceof InterAdData.Response)) {
                    final boolean isSuccess = ((InterAdData.Response)amsResponse).isHttpSuccess();
                    LogUtil.d(TAG, "Ad----Response-isSuccess=" + isSuccess);

                    // AD_LOADED is set on the UI thread whatever the HTTP result; when no adMap
                    // entry follows, the next bind of this position retries.
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adStatus.put(String.valueOf(groupPosition), AD_LOADED);
                            LogHelper.d(TAG, "adStatus add groupPosition: " + groupPosition + "status: " + "AD_LOADED");

                        }
                    });
                    LogHelper.d(TAG, "adStatus position:" + groupPosition + "status is2");

                    LogHelper.d(TAG, "imageview hashCode2: " + v.hashCode() + "position:" + groupPosition);
                    if (isSuccess) {
                        final AdLoadingPageData loadingPageData = ((InterAdData.Response)amsResponse).getAdPageData();
                        if (loadingPageData != null) {
                            LogHelper.d(TAG, "loadAdDataloadingPageData is not null " + groupPosition);
                            final String adImageUrl = loadingPageData.getImgUrl();
                            if (!TextUtils.isEmpty(adImageUrl)) {
                                // The picture load and the adMap entry happen together on the UI
                                // thread, where the views and the show-report check also run.
                                ThreadUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadAdImage(adImageUrl, v, loadingPageData, groupPosition);
                                        adMap.put(String.valueOf(groupPosition), loadingPageData);
                                        LogHelper.d(TAG, "adMap add groupPosition: " + groupPosition);
                                    }
                                });

                            }
                        }
                    }

                }
            }
        };
        AmsAgent.dealWith(adDataRequest, defaultFetchEvent);
    }

    /**
     * 获取imagePosition的ImageInfo
     * 
     * @param groupPosition
     * @param childPosition
     * @param imagePosition
     * @return
     */
    protected ImageInfo getChildImage(int groupPosition, int childPosition, int imagePosition) {
        // imagePosition must be below the row width, or the array access throws; null is returned
        // for ad groups and for columns whose info is not in the cache.
        PhotoRow row = getChild(groupPosition, childPosition);
        return row == null ? null : row.rowImage[imagePosition];
    }

    /**
     * 行内图片索引是否越界
     * 
     * @param groupPosition
     * @param childPosition
     * @param imagePosition
     * @return
     */
    protected boolean isOutOfImageBounds(int groupPosition, int childPosition, int imagePosition) {
        ImageGroup group = getGroup(groupPosition);
        // The group must exist. Counting from one, column imagePosition of row childPosition is
        // image childPosition * rowWidth + imagePosition + 1; with 7 images at 3 per row, row 2
        // column 0 is image 7 and in bounds, while column 1 is image 8 and out.
        int groupCount = group.getCount();
        // 索引从0开始，行标childPosition从0开始，列标imagePosition从0开始
        return (childPosition * getDefaultRowImage() + imagePosition + 1) > groupCount;
    }

    /**
     * 初始化view，仅操作指针
     * 
     * @param c
     * @param groupPosition
     * @param childPosition
     */
    protected void initChildView(View c, final int groupPosition, final int childPosition) {
        View grid = c.findViewById(R.id.photo_grid1);
        int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.recent_photo_padding_v_space);
        // The first row gets full top padding and the last row full bottom padding, while inner
        // edges get half each, so two neighbouring rows sum to one full gap. A group's only row
        // takes the first-row padding, because that test comes first.
        if (childPosition == 0) {
            // 首边距
            grid.setPadding(grid.getPaddingLeft(), padding, grid.getPaddingRight(), padding / 2);
        } else if ((getChildrenCount(groupPosition) - 1) == childPosition) {
            // 尾边距
            grid.setPadding(grid.getPaddingLeft(), padding / 2, grid.getPaddingRight(), padding);
        } else {
            // 中间距
            grid.setPadding(grid.getPaddingLeft(), padding / 2, grid.getPaddingRight(), padding / 2);
        }

        // One item view per column; the column count is fixed when the row is inflated, so
        // setDefaultRowImage affects only rows inflated afterwards.
        for (int i = 0; i < DEFAULT_ROW_IMAGE; i++) {
            View v = mInflater.inflate(R.layout.v6_photo_list_grid_item, (ViewGroup)grid, false);
            LinearLayout layout = (LinearLayout)v.findViewById(R.id.video_duration_layout);
            // Album "-2" gives the duration strip a gradient background.
            if (albumId.equals("-2"))// 集锦
                layout
                        .setBackground(mContext.getResources().getDrawable(
                                R.drawable.picture_gradient_background_head));
            ((ViewGroup)grid).addView(v);
        }
    }

    /**
     * The chooser receives the same total, kept alongside the adapter's own copy.
     */
    public void setAllcount(int allcount) {
        this.allcount = allcount;
        choosers.setAllCount(allcount);
    }

    public int getAllCount() {
        return allcount;
    }

    /**
     * Index of a column within its group: row 2, column 1 at 3 per row is 7.
     */
    protected int getImagePosition(int childPosition, int imagePosition) {
        return getDefaultRowImage() * childPosition + imagePosition;
    }

    private int computeChildCount(ImageGroup group) {
        int childCount = (int)Math.ceil((double)group.getCount() / DEFAULT_ROW_IMAGE);
        return childCount;
    }

    /**
     * Puts the placeholder into the ImageView found under vRID, on the main thread.
     */
    private void clearViewData(final View c, final int vRID) {
        TheApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ((ImageView)c.findViewById(vRID)).setImageResource(R.drawable.v4_default_photo);
            }
        });
    }

    /**
     * For a RemoteImageView the remote source is set to null before the placeholder is shown.
     */
    private void clearViewData(final ImageView vImage) {
        TheApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                if (vImage instanceof RemoteImageView) {
                    ((RemoteImageView)vImage).setRemoteDrawableAsync(null);
                }
                vImage.setImageResource(R.drawable.v4_default_photo);
            }
        });
    }

    /**
     * Check state must come first, because initVideoImg shows the duration only while the check
     * overlay is hidden.
     */
    protected void initState(int groupPosition, View c_item, ImageInfo info) {
        initCheckImage(groupPosition, c_item, info);
        initVideoImg(c_item, info);
    }

    /**
     * Resets an item to the empty state: placeholder, no click handler, and the check and video
     * state for no image.
     */
    protected void clearViewState(View c) {
        clearViewData(c, R.id.item_image);
        c.setOnClickListener(null);

        initState(-1, c, null);
    }

    protected void initCheckImage(int groupPosition, View c_item, ImageInfo info) {

        CheckBox applySkinLinear = (CheckBox)c_item.findViewById(R.id.item_check_image);

        final RelativeLayout relativeCheck = (RelativeLayout)c_item.findViewById(R.id.item_check_relative);
        // The check overlay appears only in check mode and only on an item that has an image.
        if (info != null && showCheck) {
            relativeCheck.setVisibility(View.VISIBLE);
        } else {
            relativeCheck.setVisibility(View.GONE);
        }
        updateCheckState(groupPosition, info, c_item, applySkinLinear);
    }

    protected void initVideoImg(View c_item, ImageInfo info) {
        View videoImg = c_item.findViewById(R.id.video_img);

        RelativeLayout relativeCheck = (RelativeLayout)c_item.findViewById(R.id.item_check_relative);
        View layout = c_item.findViewById(R.id.video_duration_layout);
        // The duration strip is hidden first, so only videos shown outside check mode get it back;
        // their duration is in seconds and is scaled to milliseconds for setVideoDuration.
        layout.setVisibility(View.GONE);
        if (info instanceof VideoImageInfo) {
            if (relativeCheck.getVisibility() != View.VISIBLE) {
                setVideoDuration(c_item, info.duration * 1000L);
            }

            videoImg.setVisibility(View.GONE);
        } else {
            videoImg.setVisibility(View.GONE);
        }

    }

    /**
     * One-based index of an image across every group, ad groups included. Example: group counts 5
     * and 4, group 1 row 1 column 0 gives 5 + 3 + 0 + 1 = 9.
     */
    private int computeIndex(int groupPosition, int childPosition, int imagePosition) {
        int index = 0;
        for (int i = 0; i < groupPosition && i < groups.size(); i++) {
            index += groups.get(i).getCount();
        }
        int childCount = computeChildCount(groups.get(groupPosition));
        for (int i = 0; i < childPosition && i < childCount; i++) {
            index += getDefaultRowImage();
        }
        index += imagePosition + 1;
        return index;
    }

    /**
     * The shade view may be absent from the layout; the checkbox follows whether the chooser holds
     * this image.
     */
    protected void updateCheckState(int groupPosition, ImageInfo info, View c_item, CheckBox checkBox) {
        RelativeLayout shadeView = (RelativeLayout)c_item.findViewById(R.id.item_check_shade);

        if (info != null && choosers != null && choosers.isChoseImage(info)) {
            checkBox.setChecked(true);
            if (shadeView != null)
                shadeView.setVisibility(View.VISIBLE);
        } else {
            checkBox.setChecked(false);
            if (shadeView != null)
                shadeView.setVisibility(View.GONE);
        }
    }

    /**
     * Tags the item image view with the image id, then passes the thumbnail load to ImageLoadTask
     * with the parent view and the same id.
     */
    protected void loadImage(ImageInfo info, View parent, int imgId) {
        LogHelper.d(TAG, "imageinfo: is" + info.toString());
        ImageView v = (ImageView)parent.findViewById(imgId);
        v.setTag(info._id);
        task.loadThumbnailByLaxImage(info, parent, info._id);
    }

    /**
     * Formats milliseconds as two-digit minutes and seconds: 125000 ms is 125 s and shows 02:05.
     * Minutes are not capped, so 6000 s shows 100:00.
     */
    private void setVideoDuration(View parent, long d) {
        TextView v = (TextView)parent.findViewById(R.id.video_duration);

        // A zero or negative duration hides only the text and keeps its space; the strip itself is
        // still shown below.
        if (d <= 0) {
            v.setVisibility(View.INVISIBLE);
        } else {
            d = d / 1000;
            d = d <= 0 ? 1 : d;// 小于一秒的视频，按一秒钟算
            long m = d / 60;
            long s = d % 60;
            v.setText((m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s);
            v.setVisibility(View.VISIBLE);
        }

        View layout = parent.findViewById(R.id.video_duration_layout);
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows free text in the duration slot, in opaque red, instead of a formatted time.
     */
    private void setVideoDuration(View parent, String s) {
        TextView v = (TextView)parent.findViewById(R.id.video_duration);
        v.setVisibility(View.VISIBLE);
        v.setText(s);
        v.setTextColor(0xffff0000);

        View layout = parent.findViewById(R.id.video_duration_layout);
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * The handlers read the item's ChildViewModel when clicked instead of capturing the bind-time
     * position, so a recycled item acts on whatever it currently shows.
     */
    protected void setListener(View c_item) {
        c_item.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChildViewModel model = ChildViewModel.tagOf(c_item);
                if (model == null || model.imgInfo == null) {
                    return;
                }
                int imagePosition = 0;
                // The position given to the click listener counts images across groups: past group
                // 0, the short-info sizes of earlier groups are added, and ad groups without short
                // infos add nothing. Example: group 0 with 5 images, group 1 an ad, and an item at
                // group 2 row 1 column 2 give 5 + 1 * 3 + 2 = 10.
                if (model.group == 0) {
                    imagePosition = getImagePosition(model.row, model.col);
                } else {
                    int count = 0;
                    for (int i = 0; i < model.group; i++) {
                        if (getGroup(i).getShortImageInfos() == null ||
                                getGroup(i).getShortImageInfos().size() <= 0) {
                            continue;
                        }
                        count += getGroup(i).getShortImageInfos().size();
                    }
                    imagePosition = getImagePosition(model.row, model.col) + count;
                }
                if (showCheck) {
                    checkRelayoutClick(c_item);
                } else {
                    if (onImageClicklistener != null)
                        onImageClicklistener.onImageClick(groups, model.imgInfo, imagePosition);
                }
            }
        });
        RelativeLayout relativeCheck = (RelativeLayout)c_item.findViewById(R.id.item_check_relative);
        // Tapping the check overlay toggles selection in either mode.
        relativeCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                checkRelayoutClick(c_item);
            }
        });

        // Set only when a long-click listener was registered before this bind; it tells the
        // listener, toggles this item, and returns true so no click follows.
        if (onImageLongClicklistener != null) {
            c_item.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    onImageLongClicklistener.onImageLongClick();
                    checkRelayoutClick(c_item);
                    return true;
                }
            });
        }
    }

    /**
     * Toggles the bound image and refreshes only this item's check state. The position stored with
     * a new choice is the index within its group, not the cross-group index used for clicks.
     * setOnCheckNumberChangeListener must have run before any toggle, because the listener is
     * called without a null check.
     */
    private void checkRelayoutClick(View c_item) {
        ChildViewModel model = ChildViewModel.tagOf(c_item);
        if (model == null || model.imgInfo == null)
            return;

        if (choosers.isChoseImage(model.imgInfo)) {

            choosers.unChooseImage(model.imgInfo);

        } else {
            choosers.chooseImage(model.imgInfo, getImagePosition(model.row, model.col));
        }
        CheckBox checkBox = (CheckBox)c_item.findViewById(R.id.item_check_image);
        updateCheckState(model.group, model.imgInfo, c_item, checkBox);
        mCheckClickListener.onChange();
    }

    private void updateGroupText(GroupViewHolder viewHolder, ImageGroup group) {
        TextView day = viewHolder.groupDay;
        TextView year = viewHolder.groupYear;
        if (day == null || year == null) {
            return;
        }
        String datetime = PagedPhotoHelper.transferLongToDate(group.getTime());
        // transferLongToDate is expected to give eight characters laid out as yyyyMMdd; any other
        // result leaves the header text from the previous bind.
        if (datetime == null || datetime.length() != 8) {
            return;
        }
        String d = datetime.substring(6, 8);
        String m = datetime.substring(4, 6);
        String y = datetime.substring(0, 4);
        // Today and yesterday replace the date and hide the year line; other days show month and
        // day, with the year on its own line.
        if (isToday(y, m, d)) {
            day.setText(mContext.getResources().getString(R.string.v6_today));
            year.setVisibility(View.GONE);
        } else if (isYesToday(y, m, d)) {
            day.setText(mContext.getResources().getString(R.string.v6_yesterday));
            year.setVisibility(View.GONE);
        } else {
            day.setText(m + mContext.getResources().getString(R.string.v61_month)
                    + d + mContext.getResources().getString(R.string.photo_time_group_item_day));
            year.setVisibility(View.VISIBLE);
            year.setText(y + mContext.getResources().getString(R.string.v61_year));
        }
    }

    /**
     * Builds a group's date label: empty for an unknown position or a zero time, the converter's
     * result as it stands when that is not eight characters, the today or yesterday label, or else
     * the day followed by " | yyyy.MM".
     */
    public String getGroupTime(int position) {
        // A position one past the end, as a scroll index can be, is clamped to the last group.
        if (groups != null && position == groups.size() && position > 0) {
            position = groups.size() - 1;
        }
        ImageGroup group;
        if (groups != null && groups.size() > position) {
            group = groups.get(position);
        } else {
            return "";
        }
        LogHelper.d(TAG, "getGroupTime:" + group.getTime());
        if (group.getTime() == 0) {
            return "";
        }
        String datetime = PagedPhotoHelper.transferLongToDate(group.getTime());
        if (datetime == null || datetime.length() != 8) {
            return datetime;
        }
        String d = datetime.substring(6, 8);
        String m = datetime.substring(4, 6);
        String y = datetime.substring(0, 4);
        if (isToday(y, m, d)) {
            datetime = mContext.getResources().getString(R.string.v6_today);
        } else if (isYesToday(y, m, d)) {
            datetime = mContext.getResources().getString(R.string.v6_yesterday);
        } else {
            datetime = d + mContext.getResources().getString(R.string.photo_time_group_item_day)
                    + " | " + y + "." + m;
        }
        return datetime;
    }

    /**
     * Total rows across all groups; ad groups add none.
     */
    public int getChildItem() {
        if (groups == null)
            return 0;
        int item = 0;
        for (int i = 0; i < groups.size(); i++) {
            item += getChildrenCount(i);
        }
        return item;
    }

    /**
     * The group checkbox is visible only in check mode. It is checked when every image of the
     * group is chosen, or when the chooser reports everything checked.
     */
    private void updateCheckGroup(GroupViewHolder viewHolder, final ImageGroup group) {
        CheckBox checkBox = viewHolder.checkBox;
        if (!showCheck) {
            checkBox.setVisibility(View.GONE);
            return;
        } else {
            checkBox.setVisibility(View.VISIBLE);
        }
        // Without short infos there is nothing to select: the old listener is removed and the box
        // keeps its earlier checked state.
        if (group == null || group.getShortImageInfos() == null) {
            checkBox.setOnCheckedChangeListener(null);
            return;
        } else {
            // An empty short-info list leaves this true.
            boolean checked = true;
            if (group.getShortImageInfos() != null && group.getShortImageInfos().size() > 0) {
                Iterator<ShortImageInfo> iterator = group.getShortImageInfos().iterator();
                while (iterator.hasNext()) {
                    if (!choosers.isChoseImage(iterator.next().get_id())) {
                        checked = false;
                        break;
                    }
                }
            }

            // The listener is removed before setChecked, so setting the bind-time state does not
            // select or clear the whole group.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(checked ? true : choosers.isCheckedAll());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Selects or clears every image of the group, skipping ids already in the
                    // wanted state, then reports the count change and redraws all rows.
                    if (group.getShortImageInfos() == null) return;
                    if (group.getShortImageInfos() != null && group.getShortImageInfos().size() > 0) {
                        for (ShortImageInfo s : group.getShortImageInfos()) {
                            if (isChecked) {
                                if (!choosers.isChoseImage(s.get_id())) {
                                    choosers.chooseImage(s.get_id());
                                }
                            } else {
                                if (choosers.isChoseImage(s.get_id())) {
                                    choosers.unChooseImage(s.get_id());
                                }
                            }
                        }
                    }
                    mCheckClickListener.onChange();
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        LogUtil.d(TAG, "onScrollStateChanged " + scrollState + " " + lastFirstVisiblePosition);
        // When scrolling stops after an anchor above zero was recorded, a load check is forced for
        // the current first visible position.
        if (view != null && lastFirstVisiblePosition > 0 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            notifyLoading(view.getFirstVisiblePosition(), view.getChildCount(), true);
            preLoadIntoMemory();
        }
    }

    private void preLoadIntoMemory() {
    }

    /**
     * Images in a group's last row: 7 at 3 per row gives 1 and 6 gives 3, so a full last row never
     * counts as 0.
     */
    private int computeLastRowCount(int count) {
        int ret = count % getDefaultRowImage();
        return (ret == 0) ? getDefaultRowImage() : ret;
    }

    /**
     * Runs after a visible page arrives. It queues thumbnail URLs for the page's images above the
     * first visible row, walking back to the page start, and for those below the last visible row,
     * walking forward to the page's last image. Visible rows are left to binding.
     */
    private void preLoadCurrentPageThumbnail(int start) {
        if (cloudComponent == null)
            return;
        int firstPosition = cloudComponent.getFirstVisiblePosition();
        long firstFlat = cloudComponent.getExpandableListPosition(firstPosition);
        if (firstFlat != ExpandableListView.PACKED_POSITION_VALUE_NULL) {
            // findPageStart gives the last image before the page, so the page's first image is at
            // column col + 1 of that row.
            ChildViewModel pageStart = findPageStart(start);
            int sg = pageStart.group;
            int sc = pageStart.row;

            int g = ExpandableListView.getPackedPositionGroup(firstFlat);
            // Starts one row above the first visible row; on a header position the child is -1,
            // giving -2, so no rows of that group are walked.
            int c = ExpandableListView.getPackedPositionChild(firstFlat) - 1;

            // walk backwards from the first visible row to the page start
            for (int group = g; group >= sg; c = 0, group--) {
                ImageGroup selectedGroup = groups.get(group);
                if (selectedGroup.getType() == 1) {
                    continue;
                }
                int childCount = computeChildCount(selectedGroup);
                // Earlier groups are walked from their last row down; in the page's start group
                // the walk stops at the start row.
                for (int child = group == g ? c : (childCount - 1); child >= (group != sg ? 0
                        : sc); child--) {
                    int rc = (child == childCount - 1) ? computeLastRowCount(selectedGroup.getCount())
                            : getDefaultRowImage();

                    // Columns run right to left; on the start row only the columns after
                    // pageStart.col belong to this page.
                    for (int i = (child == (group != sg ? 0 : sc) && group == sg ? pageStart.col + 1
                            : 0), rl = rc - 1; i <= rl; rl--) {
                        LogUtil.d(TAG, "preLoadCurrentPageThumbnail page " + start + " " + group
                                + " " + child + " " + rl);
                        ImageInfo imageInfo = getChildImage(group, child, rl);
                        if (imageInfo != null) {
                            ThumbnailPreCache.submit(ImageLoadTask.getImgUrl(imageInfo).toString());
                        }
                    }
                }
            }
        }
        int firstLastPosition = cloudComponent.getLastVisiblePosition();
        long lastFlat = cloudComponent.getExpandableListPosition(firstLastPosition);
        if (lastFlat != ExpandableListView.PACKED_POSITION_VALUE_NULL) {
            // The last image before the next page is this page's final image, which bounds the
            // forward pass.
            ChildViewModel pageTmp = findPageStart(start + 1);
            int eg = pageTmp.group;

            int g = ExpandableListView.getPackedPositionGroup(lastFlat);
            int c = ExpandableListView.getPackedPositionChild(lastFlat);

            // walk forwards from the last visible row to the next page start
            for (int group = g; group <= eg && group < getGroupCount(); group++) {
                ImageGroup selectedGroup = groups.get(group);
                if (selectedGroup.getType() == 1) {
                    continue;
                }
                int childCount = computeChildCount(selectedGroup);
                int endChild = (group == eg) ? pageTmp.row : childCount;
                for (int child = (group == g) ? c + 1 : 0; child <= endChild && child < childCount; child++) {
                    int rc = (child == childCount - 1) ? computeLastRowCount(selectedGroup.getCount())
                            : getDefaultRowImage();
                    // On the end row, columns 0 through pageTmp.col are taken, that column holding
                    // this page's final image.
                    int endCol = (group == eg && child == endChild) ? pageTmp.col + 1 : getDefaultRowImage();

                    for (int i = 0; i < endCol && i < rc; i++) {
                        LogUtil.d(TAG, "preLoadCurrentPageThumbnail page " + start + " " + group
                                + " " + child + " " + i);
                        ImageInfo imageInfo = getChildImage(group, child, i);
                        if (imageInfo != null) {
                            ThumbnailPreCache.submit(ImageLoadTask.getImgUrl(imageInfo).toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after a page arrives off screen: queues thumbnail URLs for up to 500 images forward
     * from the page's first image, skipping ad groups.
     */
    private void preLoadThumbnail(int start) {
        ChildViewModel pageStart = findPageStart(start);
        int sg = pageStart.group;
        int sc = pageStart.row;
        // Begins one column after the last image of the previous page.
        int sr = pageStart.col + 1;
        int l = 500;

        for (int group = sg; group < getGroupCount(); group++) {
            ImageGroup selectedGroup = groups.get(group);
            if (selectedGroup.getType() == 1) {
                continue;
            }
            int childCount = computeChildCount(selectedGroup);
            for (; sc < childCount; sc++) {
                int rc = (sc == childCount - 1) ? (computeLastRowCount(selectedGroup.getCount()))
                        : getDefaultRowImage();

                for (; sr < rc; sr++) {
                    LogUtil.d(TAG, "preLoadThumbnail page " + start + " " + group + " " + sc
                            + " " + sr);
                    ImageInfo imageInfo = getChildImage(group, sc, sr);
                    if (imageInfo != null) {
                        ThumbnailPreCache.submit(ImageLoadTask.getImgUrl(imageInfo).toString());
                    }
                    // Stops after 500 submissions, one page's worth.
                    if (--l <= 0)
                        return;
                }
                // Later rows start at column 0, and later groups at row 0.
                sr = 0;
            }
            sc = 0;
        }
    }

    /**
     * Flat position the scroll distance is measured from; -1 means none, and the next onScroll
     * records one.
     */
    private int lastFirstVisiblePosition = -1;
    /**
     * False until the first onScroll with visible items forces a load; clearStatus resets it.
     */
    private boolean init = false;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        LogHelper.d(TAG, "onScroll firstVisibleItem is " + firstVisibleItem);

        // The first call with visible items forces a load check and sets init; the next call
        // records an anchor; later calls measure against that anchor. Calls with no visible items
        // only move the anchor.
        if (lastFirstVisiblePosition < 0 && init || visibleItemCount <= 0) {
            lastFirstVisiblePosition = firstVisibleItem;
        } else {
            notifyLoading(firstVisibleItem, visibleItemCount, !init);
            init = true;
        }
    }

    /**
     * Example: anchor 10 and first visible 13 is a move of 3, forward, so position 13 is checked.
     * Anchor 10, first 7 and 8 visible is backward, so the last visible position 7 + 8 - 1 = 14 is
     * checked. forward=true on entry forces the check at any distance, and direction then comes
     * from the sign of the move.
     */
    private void notifyLoading(int firstVisibleItem, int visibleItemCount, boolean forward) {
        LogUtil.d(TAG, "notifyLoading " + lastFirstVisiblePosition + "  " + firstVisibleItem + " " + visibleItemCount + " " + forward);
        int loaded = firstVisibleItem - lastFirstVisiblePosition;
        if (forward || Math.abs(loaded) >= SCROLL_STEP) {
            forward = (loaded >= 0);
            // Clearing the anchor lets the next onScroll record a new one.
            lastFirstVisiblePosition = -1;
            firstVisibleItem = forward ? firstVisibleItem
                    : firstVisibleItem + visibleItemCount - 1;
            loadImageInfoIfNeed(firstVisibleItem, forward);
        }
    }

    /**
     * Maps a flat position to an image index and page. A page never loaded, or one that failed, is
     * requested from its start; otherwise the adjacent page in the scroll direction is requested
     * once the position is past the page's middle.
     */
    private void loadImageInfoIfNeed(int position, boolean forward) {
        ChildViewModel model = getViewPosition(position);
        int step = forward ? 1 : -1;
        // imgIndex counts images up to the end of the row, so 1300 falls on page 2.
        int pagePosition = model.imgIndex / PAGE_SIZE;

        Integer status = imageLoadStatus.get(String.valueOf(pagePosition));

        // A missing or failed page is reloaded from its first image going forward, whatever the
        // scroll direction.
        if (status == null || status == FAIL) {

            model = findPageStart(pagePosition);
            forward = true;
        } else if ((model.imgIndex % PAGE_SIZE - PAGE_SIZE / 2) * step > 0) {
            // Forward at index 1300 gives (300 - 250) * 1 > 0, so page 3; backward at 1100 gives
            // (100 - 250) * -1 > 0, so page 1.
            pagePosition += step;
        }
        status = imageLoadStatus.get(String.valueOf(pagePosition));

        // A page already LOADING or SUCCESS is not requested again; a backward step from page 0
        // gives -1, which is skipped.
        if (pagePosition >= 0 && (status == null || status == FAIL)) {
            LogUtil.d(TAG, "loadImageInfoIfNeed pagePosition is Loading pagePosition is "
                    + pagePosition + " status is :" + status);
            loadImageInfos(pagePosition, model, forward);
        } else {
            LogUtil.d(TAG, "loadImageInfoIfNeed " + pagePosition + " loaded ");
        }
    }

    /**
     * 查找页起点（group, row, col)
     * 
     * @param start
     */
    private ChildViewModel findPageStart(final int start) {
        // Finds the last image before page start, counting date groups only: index start *
        // PAGE_SIZE is reduced by group counts until a group holds it, then split into row and
        // column. With one 1000-image group, page 1 gives index 500, row 166 and column 1, which
        // is the 500th image, so the page begins at column 2. Page 0 gives row 0, column -1.
        int index = start * PAGE_SIZE;
        int count = 0;
        ChildViewModel ret = new ChildViewModel();
        ret.imgIndex = 0;
        // When no date group reaches the index, group and row stay -1 and col stays 0.
        ret.row = ret.group = -1;
        for (int i = 0; i < groups.size(); i++) {
            ImageGroup group = groups.get(i);

            if (group.getType() != 2) {
                continue;
            }

            // A result of zero or less means the index lies in this group; an index equal to the
            // group size picks its last image.
            count = index - group.getCount();
            if (count <= 0) {
                ret.group = i;
                int countDefaultRowImage = (index % (getDefaultRowImage()));
                int countCurrentGroup = (index / (getDefaultRowImage()));
                // An index that is a multiple of the row width closes the previous row, so the row
                // is one less and the column is the last one.
                ret.row = countDefaultRowImage <= 0 ? countCurrentGroup - 1
                        : countCurrentGroup;
                // Only index 0 lands here, giving row 0 and column -1 so the page starts at column
                // 0.
                if (ret.row < 0) {
                    ret.row = 0;
                    ret.col = (countDefaultRowImage > 0 ? countDefaultRowImage - 1 : -1);
                } else {
                    ret.col = countDefaultRowImage > 0 ? countDefaultRowImage - 1
                            : getDefaultRowImage() - 1;
                }
                break;
            } else {
                index -= group.getCount();
            }
        }
        LogUtil.d(TAG, "findPageStart pageStart " + start + " " + ret.group + " " + ret.row + " " + ret.col);
        return ret;
    }

    /**
     * Collects up to PAGE_SIZE image ids for page pagePosition and asks the helper for them.
     * Starting from edge, it walks date groups forward or backward, first skipping the count
     * images that lie between the edge and the page boundary, then filling ids from that point.
     */
    private void loadImageInfos(int pagePosition, ChildViewModel edge, boolean forward) {
        // Example: allcount 1200 leaves page 2, which starts at 1000, loadable and page 3 not.
        if (allcount <= pagePosition * PAGE_SIZE) {
            LogUtil.d(TAG, "loadImageInfos no more Page " + pagePosition);
            return;
        }
        LogUtil.d(TAG, "loadImageInfos edge " + edge.group + " " + edge.row + " " + edge.col + " " + forward);

        int step = forward ? 1 : -1;
        // Images to skip from the edge to the page boundary. Edges from findPageStart have
        // imgIndex 0, so nothing is skipped. Forward from 1299 the skip is 500 - 299 = 201,
        // reaching index 1500; backward from 1100 it is 100, reaching index 1000, the end of page
        // 1.
        int count = (edge.imgIndex > 0 ? (edge.imgIndex % PAGE_SIZE) : 0);
        if (edge.imgIndex > 0 && forward) {
            count = PAGE_SIZE - count;
        }
        int group = edge.group;
        int row = edge.row;
        int col = edge.col;
        int imgCount = 0;
        // images skipped so far before the page edge
        int skipped = 0;

        List<String> ids = new ArrayList<String>();
        // Walks groups in the scroll direction; the label lets a full page end both loops at once.
        out:
        for (int i = group; i < groups.size() && i >= 0; i += step) {
            ImageGroup imageGroup = groups.get(i);
            if (imageGroup.getType() != 2) {
                continue;
            }
            // Whole groups after the edge group are passed while the remaining skip exceeds their
            // size.
            if ((i > group && step > 0 || i < group && step < 0) && (count - skipped) > imageGroup.getCount()) {
                skipped += imageGroup.getCount();
                continue;
            }

            int childCount = computeChildCount(imageGroup);
            // Groups after the edge group start at their first row going forward, or at their last
            // row going back.
            if (i != group) {
                row = forward ? 0 : (childCount - 1);
            }

            // Once one group has been filled, later groups are filled from their first or last
            // image.
            if (imgCount != 0) {
                if (fillIds(forward ? 0 : (imageGroup.getCount() - 1), imageGroup, step, ids)) {
                    break;
                }

                continue;
            }

            for (int j = row; j < childCount && j >= 0; j += step) {
                int colCount = (j == childCount - 1) ? computeLastRowCount(imageGroup.getCount())
                        : getDefaultRowImage();
                // In the edge row going forward, only the columns after edge.col remain.
                if (col >= 0 && step > 0) {
                    colCount = colCount - (col + 1);
                }
                // Rows that lie wholly inside the skip are passed, and col is reset so later rows
                // count whole.
                if ((count - skipped) >= colCount) {
                    skipped += colCount;
                    col = -1;
                    continue;
                }

                // f is the column to start from: col + 1 when nothing is skipped, else what
                // remains of the skip in this row, mirrored within the row when going back.
                // Example with one group, forward from edge imgIndex 1299 (row 432, column 2): the
                // edge row has no columns left, 67 full rows make up 201, and at row 500 f is 0,
                // so filling starts at image 1500.
                int f = ((count == 0) ? col + 1 :  count) - skipped;
                f = forward ? f : (colCount - f - 1);
                LogUtil.d(TAG, "loadImageInfos " + i + " " + j + " " + f + " " + skipped);
                // For a findPageStart edge of page 1 (row 166, column 1), count is 0 and colCount
                // is 3 - 2 = 1, so f is 2 and filling starts at 166 * 3 + 2 = 500.
                if (fillIds(j * getDefaultRowImage() + f, imageGroup, step, ids)) {
                    break out;
                }

                imgCount++;
                break;
            }
        }
        // When no ids were collected the page status is left unchanged, so a later scroll can try
        // again.
        int size = ids.size();
        if (size > 0) {
            helper.loadCloudImageByIds(pagePosition, albumId, ids);
            // LOADING is set right after the request, so the recursive calls below and later
            // scroll checks skip this page.
            imageLoadStatus.put(String.valueOf(pagePosition), LOADING);
            int lastPage  = pagePosition - 1;
            // A page under half full, as at the tail of the album, also loads the previous page
            // from its start if that one is missing or failed.
            if (size < PAGE_SIZE / 2 && pagePosition > 0) {
                Integer status = imageLoadStatus.get(String.valueOf(lastPage));
                if (status == null || status == FAIL) {
                    LogUtil.d(TAG, "loadImageInfos extra is Loading pagePosition is "
                            + lastPage + " status is :" + status);
                    loadImageInfos(lastPage, findPageStart(lastPage), true);
                }
            } else {
                // Otherwise the page under the last visible row is also requested when it differs
                // from this one and is missing or failed; this needs the list view.
                if (cloudComponent == null) {
                    return;
                }
                int lastPosition = cloudComponent.getLastVisiblePosition();
                long lastFlat = cloudComponent.getExpandableListPosition(lastPosition);
                if (lastFlat == ExpandableListView.PACKED_POSITION_VALUE_NULL) {
                    return;
                }

                int g = ExpandableListView.getPackedPositionGroup(lastFlat);
                int c = ExpandableListView.getPackedPositionChild(lastFlat);

                int lastVisiblePage = findPagePosition(g, c, false);
                if (lastVisiblePage >= 0 && lastVisiblePage != pagePosition) {
                    Integer status = imageLoadStatus.get(String.valueOf(lastVisiblePage));
                    if (status == null || status == FAIL) {
                        LogUtil.d(TAG, "loadImageInfos extra1 is Loading pagePosition is "
                                + lastVisiblePage + " status is :" + status);
                        loadImageInfos(lastVisiblePage, findPageStart(lastVisiblePage), true);
                    }
                }
            }
        }
    }

    /**
     * Adds ids from one group, starting at index start and moving by step, until the page holds
     * PAGE_SIZE ids or the group runs out, and answers true when the page is full. Example: with
     * 450 ids, going forward from 10 in a 30-image group adds 20 and answers false. The group's
     * short infos must cover every index below its count.
     */
    private boolean fillIds(int start, ImageGroup group, int step, List<String> ids) {
        int count = PAGE_SIZE - ids.size();

        if (count < 0) {
            return true;
        }

        // k stays fewer than count steps from start in either direction and inside the group.
        for (int k = start; k < start + count && k > start - count
                && k < group.getCount() && k >= 0; k += step) {
            ids.add(String.valueOf(group.getShortImageInfos().get(k).get_id()));
        }
        if (ids.size() == PAGE_SIZE) {
            return true;
        }
        return false;
    }

    /**
     * Requests page start by offset instead of by ids: PAGE_SIZE images, or whatever is left of
     * allcount on the last page. With allcount 1200, page 2 asks for 200 images from 1000.
     */
    private void loadImageInfos(int start) {
        int startl = start * PAGE_SIZE;
        if (allcount < startl + PAGE_SIZE) {
            this.start = System.currentTimeMillis();
            helper.loadCloudImages(albumId, start, startl, allcount - startl);
            LogHelper.d(TAG, "loadCluodImages start:" + startl + "end: " + (allcount - startl));
        } else {
            this.start = System.currentTimeMillis();
            helper.loadCloudImages(albumId, start, startl, PAGE_SIZE);
            LogHelper.d(TAG, "loadCluodImages start:" + startl + "end: " + PAGE_SIZE);
        }
        imageLoadStatus.put(String.valueOf(start), LOADING);
    }

    /**
     * Converts a flat list position into a record whose imgIndex counts date-group images through
     * the end of that row, with col set to the row's last column. Example: 10 images in earlier
     * date groups and row 2 of an 8-image group give 10 + 6 + 2 = 18, col 1.
     */
    private ChildViewModel getViewPosition(int flatPosition) {

        ChildViewModel info = new ChildViewModel();
        // Without the list view an all-zero record is returned, which maps to page 0.
        if (cloudComponent == null) return info;

        long flat = cloudComponent.getExpandableListPosition(flatPosition);
        int groupPos = ExpandableListView.getPackedPositionGroup(flat);
        int childPos = ExpandableListView.getPackedPositionChild(flat);

        info.group = groupPos;
        info.row = childPos;

        // Headers and unmapped positions return imgIndex 0 and so map to page 0; unmapped ones
        // also get group 0.
        if (groupPos < 0 || childPos < 0) {
            if (groupPos<0) {
                info.group = 0;
            }
            if (childPos<0) {
                info.row = 0;
                info.col = -1;
            }
            return info;
        }

        int count = 0;
        for (int i=0; i< groupPos && i < groups.size(); i++) {
            ImageGroup group = groups.get(i);
            if (group.getType()==2) {
                count += group.getCount();
            }
        }
        if (groupPos < groups.size()) {
            ImageGroup group = getGroup(groupPos);

            int child = 0;
            for (; child < childPos && child < computeChildCount(group); child++) {
                count += getDefaultRowImage();
            }
            // The row's own image count is added only when the row exists in the group.
            if (child == childPos) {
                if (childPos == computeChildCount(group)-1) {
                    int rowCount = computeLastRowCount(group.getCount());
                    info.col = rowCount - 1;
                    count += rowCount;
                } else {
                    count += getDefaultRowImage();
                    info.col = getDefaultRowImage() - 1;
                }
            }
        }
        info.imgIndex = count;

        return info;
    }

    public int getSelectedCount() {
        return choosers.getChoiceCount();
    }

    /**
     * Sets the chooser's mode to 1 or 0 and redraws, so every checkbox follows.
     */
    public void setCheckAll(boolean checkAll) {
        if (checkAll) {
            choosers.setChooserMode(1);
        } else {
            choosers.setChooserMode(0);
        }
        notifyDataSetChanged();
    }

    public void setImageLongClicklistener(CloudPhotoAdapter.OnImageLongClicklistener onImageLongClicklistener) {
        this.onImageLongClicklistener = onImageLongClicklistener;
    }

    public void setImageClicklistener(onImageClickListener onImageClicklistener) {
        this.onImageClicklistener = onImageClicklistener;
    }

    public void setOnCheckNumberChangeListener(OnCheckNumberChangeListener mCheckClickListener) {
        this.mCheckClickListener = mCheckClickListener;
    }

    public boolean isCheckAll() {
        return choosers.isCheckedAll();
    }

    /**
     * Does not redraw; checkboxes change on the next notifyDataSetChanged.
     */
    public void showCheck(boolean showCheck) {
        this.showCheck = showCheck;
    }

    public void clearAllCheck() {
        choosers.clearChoseImages();
    }

    /**
     * Rounds to the nearest pixel: density 2.75 and 10 dip give 28 px.
     */
    protected int dip2px(int dip) {
        return (int) (mScale * dip + 0.5F);
    }

    protected int getDefaultRowImage() {
        return DEFAULT_ROW_IMAGE;
    }

    /**
     * Changes the row width used by every row and paging calculation; rows already inflated keep
     * their column views.
     */
    public void setDefaultRowImage(int rowImage) {
        DEFAULT_ROW_IMAGE = rowImage;
    }

    /**
     * Keeps one entry per equal task info, moving a repeated one to the end, then redraws.
     */
    public void updateState(PhotoTaskInfo info) {
        if (info == null) {
            return;
        }
        if (infos.contains(info)) {
            infos.remove(info);
        }
        infos.add(info);
        notifyDataSetChanged();
    }

    public void clearRunningState(PhotoTaskInfo info) {
        if (info == null) {
            return;
        }
        if (infos.contains(info)) {
            infos.remove(info);
        }
        notifyDataSetChanged();
    }

    public void clearAllRunningState() {
        infos.clear();
        notifyDataSetChanged();
    }

    public void updateState(PhotoTaskInfo[] infos) {
        // A null array clears every entry without redrawing.
        if (infos == null) {
            this.infos.clear();
            return;
        }
        for (PhotoTaskInfo info : infos) {
            if (this.infos.contains(info)) {
                this.infos.remove(info);
            }
            this.infos.add(info);
        }
        notifyDataSetChanged();
    }

    /**
     * Forgets page and ad state, so pages and ads are fetched again, and lets the next onScroll
     * force a load; reportAdMap is kept, so positions already reported are not reported again.
     */
    public void clearStatus() {
        imageLoadStatus.clear();
        failedMap.clear();
        adMap.clear();
        adStatus.clear();
        init = false;
    }

    /**
     * Called after every selection change made through the adapter.
     */
    public interface OnCheckNumberChangeListener {
        void onChange();
    }

    /**
     * position counts images across groups, as computed in setListener.
     */
    public interface onImageClickListener {
        void onImageClick(List<ImageGroup> groups, ImageInfo info, int position);
    }

    /**
     * Called before a long-pressed item toggles its selection.
     */
    public interface OnImageLongClicklistener {
        void onImageLongClick();
    }

    public interface OnDataChangeListener {
        void onDataChange(List<ImageGroup> groups);
    }

    public interface OnCheckClickListener {
        void onCheckClick(List<ImageGroup> groups);
    }

    /**
     * Binds one row. Each column is reset to a placeholder. Columns past the group's image count
     * are hidden. The rest get check and video state and a thumbnail, taken from the memory cache
     * or loaded remotely.
     */
    class RowViewHolder implements Runnable {

        volatile int group;
        volatile int row;
        /**
         * Column views keyed by column index, taken from the grid's children.
         */
        SparseArray<View> vCols = new SparseArray<View>();

        @Override
        public void run() {
            for (int i=0; i<vCols.size(); i++) {
                View item = vCols.valueAt(i);
                item.setVisibility(View.VISIBLE);

                // imgInfo is cleared first, so a click during binding does nothing.
                ChildViewModel model = ChildViewModel.wrap(item, group, row, i);
                model.imgInfo = null;
                model.visiable = true;
                RemoteImageView v = (RemoteImageView)item.findViewById(R.id.item_image);
                clearViewData(v);

                // Columns past the end of the group, as in a short last row, are hidden and marked
                // not visible.
                if(isOutOfImageBounds(group, row, i)) {
                    v.setRemoteDrawableAsync(null);

                    item.setVisibility(View.GONE);
                    model.visiable = false;
                    continue;
                }

                // A null info means the image is not in the cache: the placeholder stays and no
                // listener is set, and any earlier listener finds imgInfo null and returns.
                ImageInfo imageInfo = getChildImage(group, row, i);
                model.imgInfo = imageInfo;
                initState(group, item, imageInfo);

                // Error entries keep the placeholder.
                if(imageInfo != null && !(imageInfo instanceof ErrorImageInfo)) {
                    String url = ImageLoadTask.getImgUrl(imageInfo).toString();
                    Drawable drawable = ImageMemCache.getCachedDrawable(url);

                    initState(group, item, imageInfo);
                    // A memory-cache hit is shown at once, with no remote request.
                    if (drawable != null) {
                        clearViewData(v);
                        v.setImageDrawable(drawable);
                    } else {
                        v.setRemoteDrawableAsync(url);
                    }
                    setListener(item);
                } else {
                    clearViewData(v);
                }

            }
        }
    }

    RowViewHolder rowViewHolder_wrap(ViewGroup rowView, int group, int row) {
        RowViewHolder holder = rowViewHolder_tagOf(rowView);
        if (holder == null) {
            holder = new RowViewHolder();
            rowView.setTag(ROWVH_TAG, holder);
        }
        // append with an existing key replaces that entry, so repeated binds keep one view per
        // column.
        for (int i=0; i<rowView.getChildCount(); i++) {
            holder.vCols.append(i, rowView.getChildAt(i));
        }
        holder.group = group;
        holder.row = row;
        return holder;
    }

    RowViewHolder rowViewHolder_tagOf(View rowView) {
        return (RowViewHolder)(rowView != null? rowView.getTag(ROWVH_TAG) : null);
    }

    /**
     * Snapshot of one row's ImageInfos, looked up by id in PhotoListCacheHelper. A slot stays null
     * past the group's end, when the short infos are missing or too short, for an id of 0, or when
     * the cache has no entry.
     */
    private class PhotoRow {
        private ImageInfo[] rowImage = new ImageInfo[getDefaultRowImage()];

        public PhotoRow(ImageGroup g, int row) {
            for (int i = 0; i < getDefaultRowImage(); i++) {
                int imagePostion = getImagePosition(row, i);
                // The first index past the group ends the row, leaving the remaining slots null.
                if (g.getCount() <= imagePostion) {
                    LogUtil.d(TAG, "group.getCount() <= imagePostion");
                    return;
                }
                if (g.getShortImageInfos() == null || g.getShortImageInfos().size() <= 0 || g.getShortImageInfos().size() <= imagePostion) {
                    LogUtil.d(TAG, "group.getShortImageInfos() == null || group.getShortImageInfos().size() == 0");
                    continue;
                }
                ShortImageInfo shortImageInfo = g.getShortImageInfos().get(imagePostion);
                // An id of 0 counts as no image.
                if (shortImageInfo == null || shortImageInfo.get_id() == 0) {
                    continue;
                }
                rowImage[i] = PhotoListCacheHelper.getInstance(mContext).getImageInfo("" + shortImageInfo.get_id());
            }
        }
    }

}
