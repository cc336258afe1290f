/*
 * Shows albums as an expandable list: each group is an album and each child is a row of
 * thumbnails, four per row unless changed. A PagedPhotoHelper posts album pages to refreshHandler,
 * which merges them into loadAlbum, keeps loadImageInfoNumber as the running count of loaded
 * images, and refreshes the list. Each row view is filled in two steps. updateChildView resets its
 * cells and queues a RowViewHolder on imgLoadHandler, which looks up each cell's ImageInfo and
 * posts the binding of listeners, check state and thumbnail to the main thread. Selection lives in
 * a CloudImageChoose that can be saved to and restored from a Bundle, and the more control
 * requests further pages through loadImages.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.util.HandlerDeputy;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.PhotoListCacheHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.ImagePrivateDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ErrorImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.LenovoExpandableListAdapter;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AllPhotosListAdapter extends LenovoExpandableListAdapter
    {
    /**
     * Tag key under which each row view keeps its RowViewHolder, separate from ChildViewModel.TAG
     * used on the cell views.
     */
    static int ROWVH_TAG = R.id.photo_row_tag_id;
    /**
     * A type equal to this also makes each loaded page save the loaded image count under
     * "photo_has_show_number" in settings.
     */
    public static final int CLOUD = 1;

    public static final int RECYCLE = 2;

    /**
     * Images per row; all row counts and position calculations read it through getDefaultRowImage,
     * so setDefaultColumns or an override of that method changes them all.
     */
    protected int DEFAULT_ROW_IMAGE = 4;

    /**
     * Chosen images; kept across recreation through saveState and restoreState under the
     * "CHOOSERS" key.
     */
    protected CloudImageChoose choosers = new CloudImageChoose();
    /**
     * Groups shown by the list; setGroupData replaces the reference, and the refresh handler
     * appends to or merges into whatever list is current.
     */
    protected List<Album> loadAlbum = new ArrayList<Album>();
    protected List<Integer> albumNumber = new ArrayList<Integer>();

    /**
     * Images loaded so far; the more control uses it as the start index of the next page, and
     * isAllLoad compares it with allcount.
     */
    protected int loadImageInfoNumber = 0;

    protected ImageLoadTask task;

    protected PagedPhotoHelper helper;

    /**
     * Selection mode for taps and check boxes; starts false and changes only through
     * showCheck(boolean), while the constructor's showCheck argument goes into selectable.
     */
    protected Boolean showCheck = false;

    /**
     * Total images available, set by setAllcount; loading counts as complete once
     * loadImageInfoNumber equals it.
     */
    protected int allcount = 0;

    protected boolean isTimeLine;

    protected boolean selectable;

    protected OnDataChangeListener mDataChangeListener;

    /**
     * Queue on which RowViewHolder instances run to resolve a row's images outside getChildView.
     */
    HandlerDeputy imgLoadHandler = new HandlerDeputy(12, "imgLoadHandler");

    protected onImageClickListener onImageClicklistener;

    protected OnImageLongClicklistener onImageLongClicklistener;

    protected OnCheckNumberChangeListener mCheckClickListener;

    protected PhotoListAdapter.OnCheckClickListener mImageCheckClickListener;

    protected PhotoListAdapter.OnCheckClickListener mGroupCheckClickListener;
    
    private boolean pageResumed;
    /**
     * Last album handled by a page-loaded message; on a network error this album's pending state
     * is cleared in the helper.
     */
    protected Album curAlbum;

    private int type;

    /**
     * Screen density, read once in the constructor and used by dip2px.
     */
    private float mScale;

    protected PagedPhotoHelper.LoadingListener listener;

    protected ImagePrivateDBDao privateDBDao;
    /**
     * Receives the helper's results: what -1 carries the album list of a loaded page, and what -2
     * reports a network error.
     */
    @SuppressLint("HandlerLeak")
	protected Handler refreshHandler = new Handler()
        {
            public void handleMessage(android.os.Message msg)
                {
                switch (msg.what)
                    {
                    // page loaded
                    case -1:
                        @SuppressWarnings("unchecked")
						List<Album> data = (List<Album>) msg.obj;
                        // A null or empty page counts as failed: only the listener is told,
                        // nothing is merged, and the list is not redrawn.
                        if (isFailed(msg, data))
                            {
                            if (listener != null)
                                listener.onFailed();
                            return;
                            }
                        // An incoming album whose id matches an existing one, ignoring case, has
                        // its images appended there, with both counts raised by one per image.
                        // Otherwise it becomes a new group with its image count set to its list
                        // size, and the data change listener is told. Example: an existing album
                        // of 6 receiving 4 more ends with 10 images and both counts raised by 4.
                        for (int i = 0; i < data.size(); i++){
                        	int c = 0;
                        	curAlbum = data.get(i);
                        	for(int k = 0;k < loadAlbum.size();k++){
                        		if(loadAlbum.get(k).albumId.equalsIgnoreCase(curAlbum.albumId)){
                        			for(int f = 0;f < data.get(i).getImagesList().size();f++){
                        				loadAlbum.get(k).getImagesList().add(curAlbum.getImagesList().get(f));
                        				loadAlbum.get(k).setImagesCount(loadAlbum.get(k).getImagesCount() + 1);
                        			    loadAlbum.get(k).setTotalImageCount(loadAlbum.get(k).getTotalImageCount() + 1);
                        			}	
                        			c = 1;
                        		}
                        	}
                        	if(c == 0){
                        		curAlbum.setImagesCount(curAlbum.imagesList.size());
                        		loadAlbum.add(curAlbum);
                        		if (mDataChangeListener != null)
                            		mDataChangeListener.onDataChange(loadAlbum);
                        	}
                        	// Counted for merged and new albums alike, so the next page request
                        	// starts after every image received so far.
                        	loadImageInfoNumber += curAlbum.imagesList.size();
                        	if (type == CLOUD){
                        		SettingTools.saveInt("photo_has_show_number", loadImageInfoNumber);
                        	}
                        }
                        if (listener != null)
                            listener.onSuccess();
                        // The listener hears of success before the list is redrawn.
                        notifyDataSetChanged();
                        break;
                    // network error
                    case -2:
                        ToastUtil.showMessage(mContext, R.string.recommend_network_error1);
                        // curAlbum is the last album of the previous successful page, or null if
                        // none has arrived yet.
                        helper.clearPending(curAlbum);
                        if (listener != null)
                            listener.onFailed();
                        notifyDataSetChanged();
                        break;
                    }
                };

            private boolean isFailed(android.os.Message msg, List<Album> album)
                {
                return album == null || album.size() == 0;
                }
        };
/**
 * Images whose view report came while the page was not resumed; as a set, an image added twice is
 * reported once when setPageResumed(true) flushes it.
 */
private Set<ImageInfo> cachedImageViewReport = new HashSet<ImageInfo>();
	
	/**
	 * Hook called for every group header after its text is set; empty here.
	 */
	protected void updateCheckGroup(View convertView, Album album) {}
	
    /**
     * getPhotoHelper is called here, so an override decides which helper posts pages to
     * refreshHandler.
     */
    public AllPhotosListAdapter(Context context, MediaQueryTask query, ImageLoadTask task, boolean showCheck,
            boolean isTimeLine, int type)
        {
        super(context);
        this.isTimeLine = isTimeLine;
        this.selectable = showCheck;
        this.task = task;
        helper = getPhotoHelper(query);
        privateDBDao = new ImagePrivateDBDao();
        this.type = type;
        mScale = context.getResources().getDisplayMetrics().density;
        }

    /**
     * The current choosers stay when the bundle is null or holds no saved choice.
     */
    public void restoreState(Bundle savedInstanceState)
        {
        if (savedInstanceState != null)
            {
            CloudImageChoose choose = (CloudImageChoose) savedInstanceState.getParcelable("CHOOSERS");
            if (choose != null)
                choosers = choose;
            }
        }

    public void saveState(Bundle outState)
        {
        if ( outState != null)
            outState.putParcelable("CHOOSERS", choosers);
        }

    /**
     * Overridable factory; the returned helper posts its page results to refreshHandler.
     */
    protected PagedPhotoHelper getPhotoHelper(MediaQueryTask query)
        {
        return new PagedPhotoHelper(query, refreshHandler);
        }

    public CloudImageChoose getChoosers()
        {
        return choosers;
        }

    /**
     * Builds a new PhotoRow each call, or returns null for a null album. The offset passed in
     * counts the images of all earlier groups, each by its short info list when that is non-empty
     * and by its image list otherwise, plus columns times row. Example with 4 columns: earlier
     * groups of 5 and 3 images, row 1, gives 5 + 3 + 4 = 12.
     */
    @Override
    public PhotoRow getChild(int groupPosition, int childPosition)
        {
        Album album = getGroup(groupPosition);
        if ( album == null)
            return null;
        int imagePostion = 0; 
        for ( int i = 0; i < groupPosition; i++ )
        {
        	imagePostion += (getGroup(i).getShortImageInfos() != null && getGroup(i).getShortImageInfos().size() > 0)?getGroup(i).getShortImageInfos().size():getGroup(i).imagesList.size();
        }
        imagePostion += getDefaultRowImage() * childPosition;
        return new PhotoRow(album, imagePostion, childPosition);
        }

    public void setLoadingListener(PagedPhotoHelper.LoadingListener listener)
        {
        this.listener = listener;
        }

    /**
     * Position inside a single group: with 4 columns, row 2 column 1 is 9.
     */
    protected int getImagePosition(int row, int col)
        {
        return getDefaultRowImage() * row + col;
        }

    /**
     * Replaces the groups and recounts loadImageInfoNumber from zero. An album with a non-empty
     * short info list adds that list's size. Otherwise each image adds one, and an empty bucket
     * name or bucket id is filled from the album's name or id. Null albums add nothing.
     */
    public void setGroupData(List<Album> group)
        {
        this.loadAlbum = group;
        loadImageInfoNumber = 0;
        for ( int i = 0; i < loadAlbum.size(); i++ ){
        	Album a = loadAlbum.get(i);
        	if (a != null)
        		if (a.getShortImageInfos() != null && a.getShortImageInfos().size() > 0){
        			loadImageInfoNumber += a.getShortImageInfos().size();
        		} else {
            		List<ImageInfo> imgs = a.getImagesList();
            		if ( imgs != null )
            		for(int j = 0; j < imgs.size(); j++){
            			if (TextUtils.isEmpty(imgs.get(j).bucketDisplayName)){
            				imgs.get(j).bucketDisplayName = loadAlbum.get(i).albumName;
            			}
            			if (TextUtils.isEmpty(imgs.get(j).bucketId)){
            				imgs.get(j).bucketId = loadAlbum.get(i).albumId;
            			}
            			loadImageInfoNumber += 1;
            		}
            	}
        }
        notifyDataSetChanged();
        }

    public List<Album> getLoadAlbum()
        {
        return this.loadAlbum;
        }

    /**
     * Also hands the total to the choosers.
     */
    public void setAllcount(int allcount)
        {
        this.allcount = allcount;
        this.choosers.setAllCount(allcount);
        }

    public int getAllCount()
        {
        return allcount;
        }

    /**
     * Returns the first album whose id equals the string exactly, case included, or null if none
     * matches.
     */
    protected Album getGroupData(String daystr)
        {
        for (Album album : loadAlbum)
            {
            if (album.albumId!=null && album.albumId.equals(daystr))
                {
                return album;
                }
            }
        return null;
        }

    @Override
	public int getGroupCount()
        {
        if (loadAlbum == null)
            {
            return 0;
            }
        return loadAlbum.size();
        }

    /**
     * Number of rows in a group; an album whose image count is zero has no rows, even if its list
     * holds images.
     */
    @Override
	public int getChildrenCount(int groupPosition)
        {
        Album group = getGroup(groupPosition);
        if (group == null || group.getImagesCount() == 0)
            {
            return 0;
            }
        return computeChildCount(group);
        }

    /**
     * Rounds up so a partial last row still counts: 10 images in rows of 4 give 3 rows.
     */
    private int computeChildCount(Album group)
        {
        return (int) Math.ceil((double) getPagedImageCount(group) / getDefaultRowImage());
        }

    /**
     * Uses the album's image count rather than its list size; subclasses can override which count
     * drives the rows.
     */
    protected int getPagedImageCount(Album group)
        {
        return group.getImagesCount();
        }

    @Override
	public Album getGroup(int groupPosition)
        {
        return loadAlbum.get(groupPosition);
        }

    @Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView)
        {

        View v;
        // A recycled header view is reused, and its text and check state are refreshed on every
        // call.
        if (convertView == null)
            {
            v = mInflater.inflate(R.layout.v5_recycle_photo_group_timeline_item, null);
            }
        else
            v = convertView;
        updateGroupInfo(v, groupPosition, isExpanded);
        return v;
        }

    private void updateGroupInfo(View v, int groupPosition, boolean isExpanded)
        {
        Album group = getGroup(groupPosition);
        if ( group == null)
            return;
        updateGroupText(v, group);
        updateCheckGroup(v, group);
        }

    /**
     * isToday and isYesToday come from the base adapter.
     */
    protected void updateGroupText(View v, Album group)
        {
        TextView dayText = (TextView) v.findViewById(R.id.photo_group_item_day);
        TextView yearText = (TextView) v.findViewById(R.id.photo_group_item_year);
        String albumId = group.albumId;
        // album ids of the form yyyyMMdd are shown as dates
        if (albumId != null && albumId.length() == 8)
            {
            // Characters 0 to 4, 4 to 6 and 6 to 8 give year, month and day. The year line is
            // hidden for today and yesterday and shown otherwise, and an id of any other length
            // hides the whole time block.
            String day = albumId.substring(6, 8);
            String month = albumId.substring(4, 6);
            String year = albumId.substring(0, 4);
            if (isToday(year, month, day))
                {
                dayText.setText(mContext.getResources().getString(R.string.v6_today));
                yearText.setVisibility(View.GONE);
                }
            else if (isYesToday(year, month, day))
                {
                dayText.setText(mContext.getResources().getString(R.string.v6_yesterday));
                yearText.setVisibility(View.GONE);
                }
            else
                {
                dayText.setText(month + mContext.getResources().getString(R.string.v61_month) + day
                        + mContext.getResources().getString(R.string.photo_time_group_item_day));
                yearText.setVisibility(View.VISIBLE);
                yearText.setText(year + mContext.getResources().getString(R.string.v61_year));
                }
            v.findViewById(R.id.photo_group_time_item).setVisibility(View.VISIBLE);
            }
        else
            {
            v.findViewById(R.id.photo_group_time_item).setVisibility(View.GONE);
            }
        }

    /**
     * Uses the header's date rules but returns one string: today, yesterday, or the day with its
     * suffix, then " | ", then year, a dot and month. A position equal to the group count is
     * treated as the last group. An id that is not eight characters, or is null, is returned as it
     * is.
     */
    public String getGroupTime(int groupPostion)
        {
        Album group = null;
        if(groupPostion  == loadAlbum.size()){
        	group = getGroup(loadAlbum.size() - 1);
        }else{
        	group = getGroup(groupPostion);
        }
        String month = group.albumId;
        if (month != null && month.length() == 8)
            {
            String day = month.substring(6, 8);
            String month_1 = month.substring(4, 6);
            String year = month.substring(0, 4);
            if (isToday(year, month_1, day))
                {
                return mContext.getResources().getString(R.string.v6_today);
                }
            else if (isYesToday(year, month_1, day))
                {
                return mContext.getResources().getString(R.string.v6_yesterday);
                }
            else
                {
                return day + mContext.getResources().getString(R.string.photo_time_group_item_day) + " | "
                        + year + "." + month_1;
                }

            }
        return month;

        }

    /**
     * Total rows across all groups, summed through getChildrenCount.
     */
    public int getChildItem()
        {
        if (loadAlbum == null)
            return 0;
        int num = 0;
        for (int i = 0; i < loadAlbum.size(); i++)
            {
            num += getChildrenCount(i);
            }
        return num;

        }

    @Override
    public void onGroupExpanded(int groupPosition)
        {
        }

    @Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent)
        {
        // A new row view gets its cells added once by initChildView; a recycled one already has
        // them and is only updated.
        if (convertView == null)
            {
            convertView = mInflater.inflate(R.layout.v4_photo_list_grid1, null);
            initChildView(convertView);
            }
        updateChildView(groupPosition, childPosition, convertView);
        return convertView;
        }

    protected void initChildView(View convertView)
        {
        View v = convertView.findViewById(R.id.photo_grid1);
        // The column count is read when the row is inflated, so changing it later leaves existing
        // rows with their old number of cells.
        for (int i = 0; i < getDefaultRowImage(); i++)
            {
            View itemV = mInflater.inflate(R.layout.v4_photo_list_grid_item, null);
            ((ViewGroup) v).addView(itemV);
            }
        }
    
    /**
     * Shows the more control only on the row holding the last loaded image, and only while
     * loadImageInfoNumber differs from allcount; otherwise it is hidden. A tap disables it, starts
     * its spinner and requests one page starting at loadImageInfoNumber. If a full page would pass
     * allcount, only the rest is requested: with 90 of 100 loaded and a page larger than 10, the
     * request is 10 images from 90.
     */
    protected void showMoreView(final int groupPosition, final int childPosition, final View item){
    	final MorePagerView moreView = (MorePagerView) item.findViewById(R.id.more_view);
    	moreView.stopLoading();
    	Album aGroup = getGroup(groupPosition);
		if (aGroup == null)
			return;
    	if (isFinalRow(groupPosition,childPosition) && !isAllLoad()){
    		moreView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					moreView.setEnabled(false);
					moreView.startLoading();
					if(loadImageInfoNumber + PagedPhotoHelper.DEFAULT_PAGE_COUNT > allcount){
						loadImages(mContext, loadImageInfoNumber,allcount - loadImageInfoNumber);
					}else{
						loadImages(mContext, loadImageInfoNumber,PagedPhotoHelper.DEFAULT_PAGE_COUNT);
					}	
				}
			});
    		moreView.setVisibility(View.VISIBLE);
    	}else{
    		moreView.setVisibility(View.GONE);
    	}
    }

    /**
     * Decides whether row c of group g reaches the end of the loaded images. cn is the index just
     * past the row's last image, counting earlier groups, and it is compared with the larger of
     * loadImageInfoNumber and the page size.
     */
    private boolean isFinalRow(int g,int c){
    	int groupSize = 0;
    	int n = 0;
    	int cn = 0;
    	int count = 0;
    	if(g == 0){
    		// Example with 4 columns, a first group of 10, 10 loaded images and a page size of at
    		// most 10: row 1 gives n 4 and cn 8, so it is not final; row 2 gives n 8, and with
    		// only 2 left cn is 10, so it is final.
    		n = c * getDefaultRowImage();
    		cn = getGroup(g).getImagesList().size() - n  >= getDefaultRowImage() ? n+getDefaultRowImage() : getGroup(g).getImagesList().size();       		
    		count = loadImageInfoNumber > PagedPhotoHelper.DEFAULT_PAGE_COUNT ? loadImageInfoNumber : PagedPhotoHelper.DEFAULT_PAGE_COUNT;
    		if(cn >= count){
    			return  true;
    		}else{
    			return false;
    		}
    	}else{
    		for(int i = 0;i < g;i++){
    			groupSize = groupSize + getGroup(i).getImagesList().size();
    		}
    		n = (groupSize + getDefaultRowImage() * c) >= (groupSize + getGroup(g).getImagesList().size()) ? (groupSize + getGroup(g).getImagesList().size()) : (groupSize + getDefaultRowImage() * c);
    		// For a partial row, the second expression reduces to the images of earlier groups
    		// plus this group's total image count, not its list size.
    		cn = (getGroup(g).getImagesList().size() - getDefaultRowImage() * c) >= getDefaultRowImage() ? (n+getDefaultRowImage()) : (groupSize + getDefaultRowImage() * c + getGroup(g).getTotalImageCount() - c * getDefaultRowImage());
    		count = loadImageInfoNumber > PagedPhotoHelper.DEFAULT_PAGE_COUNT ? loadImageInfoNumber : PagedPhotoHelper.DEFAULT_PAGE_COUNT;
    		if(cn >= count){
    			return true;
    		}else{
    			return false;
    		}
    	}
    }
    
    /**
     * The holder tagged on a row view, or null when the view or tag is missing.
     */
    RowViewHolder rowViewHolder_tagOf(View rowv){
    	return (RowViewHolder)( rowv != null ? rowv.getTag(ROWVH_TAG) : null);
    }
    
    /**
     * Work item kept per row view. It remembers the row's cells and position and, when run,
     * resolves and binds each visible cell. Fields are volatile because they are set in
     * updateChildView and read when the holder runs.
     */
    class RowViewHolder implements Runnable{
    	SparseArray<View> vCols = new SparseArray<View>();
    	volatile int group;
    	volatile int row;
		@Override
		public void run() {
			for( int i = 0; i < vCols.size(); i++ ){
				final View childV = vCols.valueAt(i);
				final ChildViewModel model = ChildViewModel.tagOf(childV);
				if ( model != null) {
					// Cells past the group's image count were marked not visible in
					// updateChildView and are skipped.
					if (!model.visiable)
						continue;
					ImageInfo imgInfo = null;
			        if ( model != null )
			        	imgInfo = getChildImage(model.group,model.row,model.col);
                    // Stored on the model so click and check handlers act on the image now
                    // resolved for this cell.
                    model.imgInfo = imgInfo;
                    // A missing or error image puts the placeholder back on the main thread.
                    if ( imgInfo == null || imgInfo instanceof ErrorImageInfo ) {
                       	LogHelper.d("imgInfo of updateChildView is null or error:"+ model.group + model.row);
                       	TheApp.runOnMainThread(new Runnable(){
                       		@Override
                       		public void run() {
                       			clearViewData(childV, R.id.item_image);
                       		}
                       	});
                    } else {
                		final int imgPos = i;
                		final ImageInfo info = imgInfo;
                		TheApp.runOnMainThread(new Runnable(){
            				@Override
            				public void run() {
            					// Reads the model again on the main thread and stops if the cell
            					// has no image or the list is scrolling, leaving the placeholder
            					// from updateChildView.
            					ChildViewModel model1 = ChildViewModel.tagOf(childV);
                				if ( model1 == null || model1.imgInfo == null)
                					return;
                				if (isOnScroll()){
                					return;
                				}
                				LogHelper.d("rowdebug","groupPosition:"+group +" g:"+model1.group+" childPosition:"+row + " row:"+model1.row+" imagePosition:"+imgPos + " col:"+model1.col +" info.dataPath:"+model1.imgInfo.dataPath);
								// Listeners and check state are set before the thumbnail request
								// is made.
								setListener(childV);
							    initState(model1.group, childV, model1.imgInfo);
                    			loadImage(info, childV, R.id.item_image);
            				}
                    		
                    	
                    	}); 
                    }
				} else {
					LogHelper.d("updateChildView got no ChildViewModel or position error");
				}
			}
			
		}
    
    }
    
    /**
     * Reuses the holder tagged on the row view, or creates and tags a new one, then refreshes its
     * cells by index and its group and row. SparseArray.append replaces the value of an existing
     * key, so repeated calls keep one entry per column.
     */
    RowViewHolder rowViewHolder_wrap(ViewGroup rowv, int groupPosition, int row) {
    	RowViewHolder rvh = rowViewHolder_tagOf(rowv);
    	if ( rvh == null) {
    		rvh = new RowViewHolder();
    		if (rowv != null)
    			rowv.setTag(ROWVH_TAG, rvh);
    	}
        for( int i = 0; i < rowv.getChildCount(); i++ )
            rvh.vCols.append(i, rowv.getChildAt(i));
        rvh.group = groupPosition;
        rvh.row = row;
        
    	return rvh;
    }
    
    /**
     * Resets every cell at once so a recycled row shows no old image. Each cell gets its new
     * position, the placeholder, no click listener, and hidden check and video marks. Cells past
     * the group's image count become invisible but keep their space, and binding waits until the
     * holder runs.
     */
    protected void updateChildView(int group, int row, View convertView)
        {
        ViewGroup v = (ViewGroup) convertView.findViewById(R.id.photo_grid1);
        RowViewHolder rvh = rowViewHolder_wrap(v, group, row);
        
        for (int col = 0; col < getDefaultRowImage(); col++)
            {
            View item = v.getChildAt(col);
            ChildViewModel model = ChildViewModel.wrap(item, group, row, col);
            item.setVisibility(View.VISIBLE);
            clearViewState(item);
            if (model != null) {
            	model.visiable = !isOutOfImageBounds(group, row, col);
            	item.setVisibility(model.visiable ? View.VISIBLE : View.INVISIBLE);
            }
            }
        // images of the row are loaded by the handler thread
        imgLoadHandler.cancel(rvh);
        // The holder is the one tagged on this row view, so cancel and handle both act on the
        // object whose position was just set.
        imgLoadHandler.handle(rvh);
     }

    /**
     * Builds the whole row through getChild to read one column; a null slot means no image lies
     * within the paged count there.
     */
    protected ImageInfo getChildImage(int groupPosition, int childPosition, int col){
    	PhotoRow row = getChild(groupPosition, childPosition);
        if (row == null)
            return null;
        
        ImageInfo imgInfo = row.rowImage[col];
        
        return imgInfo;
    }
    
    /**
     * Compares the index inside the group with the album's image count: with 10 images and 4
     * columns, row 2 column 1 is index 9 and inside, and column 2 is index 10 and outside.
     */
    protected boolean isOutOfImageBounds(int groupPosition, int row, int col)
        {
        Album group = getGroup(groupPosition);
        int imageSize = group.getImagesCount();
        int index = row * getDefaultRowImage() + col;
        if (index + 1 > imageSize)
            {
            return true;
            }
        return false;
        }

    /**
     * Group -1 and a null image hide the check layout, uncheck the box and hide the video marker.
     */
    protected void clearViewState(View item)
        {
    	clearViewData(item, R.id.item_image);
        item.setOnClickListener(null);
        initState(-1, item, null);
        }
    
    private void clearViewData(View item, int imageViewID){
    	ImageView iv = (ImageView) item.findViewById(imageViewID);
        iv.setImageResource(R.drawable.v4_default_photo);
    }

    /**
     * The check layout is set first because initVideoImg reads its visibility to decide whether to
     * show the duration.
     */
    protected void initState(int group, View item, ImageInfo info)
        {
        initCheckImage(group, item, info);
        initVideoImg(item, info);
        }

    /**
     * The duration block is hidden first and shown again only for a video whose check layout is
     * not visible, so in selection mode a video shows just its marker.
     */
    protected void initVideoImg(View item, ImageInfo info)
        {
        View videImg = item.findViewById(R.id.video_img);
        RelativeLayout layout = (RelativeLayout) item.findViewById(R.id.item_check_relative);
        item.findViewById(R.id.video_duration_layout).setVisibility(View.GONE);
        if (info instanceof VideoImageInfo)
            {
            if (layout.getVisibility() != View.VISIBLE)
                setVideoDuration(item, info.duration);
            videImg.setVisibility(View.VISIBLE);
            }
        else
            {
            videImg.setVisibility(View.GONE);
            }
        }

    /**
     * Shows the duration block while its text view stays invisible.
     */
    private void setVideoDuration(View item, long duration)
        {
        TextView tv = (TextView) item.findViewById(R.id.video_duration);
        tv.setVisibility(View.INVISIBLE);
        item.findViewById(R.id.video_duration_layout).setVisibility(View.VISIBLE);
        }

    /**
     * The check layout appears only with an image and selection mode on; the box and shade follow
     * choosers in both cases.
     */
    protected void initCheckImage(int group, View item, ImageInfo info)
        {
        CheckBox check = (CheckBox) item.findViewById(R.id.item_check_image);
        RelativeLayout layout = (RelativeLayout) item.findViewById(R.id.item_check_relative);
        if (info != null && showCheck) {
        	layout.setVisibility(View.VISIBLE);
        } else { 
        	layout.setVisibility(View.GONE);    
        }
        updateCheckState(group, info, item, check);
        }

    /**
     * In selection mode a cell tap toggles the cell's image; otherwise it reports the image with
     * its position across all groups. A tap on the check area always toggles. A long click is
     * attached only if a long click listener is set at this moment; it notifies that listener and
     * then toggles.
     */
    protected void setListener(final View item)
        {
        item.setOnClickListener(new View.OnClickListener()
            {

                @Override
				public void onClick(View arg0)
                    {
                    ChildViewModel model = ChildViewModel.tagOf(item);
                    if (model == null)
                        return;
                    	int imagePostion = 0;
                    ImageInfo info = model.imgInfo;
                    if (info == null)
                        return;
                    // Position across groups: the images of every earlier group, by short info
                    // list when non-empty or image list otherwise, plus row times columns plus
                    // column. Example with 4 columns: earlier groups of 5 and 3, row 1 column 2,
                    // gives 8 + 6 = 14.
                    if ( model.group == 0 ) {
                    	imagePostion = getImagePosition(model.row, model.col);
                    } else {
                    	for ( int i = 0; i < model.group; i++ )
                    	{
                    		imagePostion += (getGroup(i).getShortImageInfos() != null && getGroup(i).getShortImageInfos().size() > 0)?getGroup(i).getShortImageInfos().size():getGroup(i).imagesList.size();
                    	}
                    	imagePostion += getImagePosition(model.row, model.col);
                    }
                    if (showCheck)
                    	checkRelayoutClick(item);
                    else {
                    	if (onImageClicklistener != null)
                    		onImageClicklistener.onImageClick(loadAlbum, info, imagePostion);
                    }
                    }
            });
        item.findViewById(R.id.item_check_relative).setOnClickListener(new View.OnClickListener()
            {
                @Override
				public void onClick(View arg0)
                    {
                    checkRelayoutClick(item);
                    }
            });
        if (onImageLongClicklistener != null)
            item.setOnLongClickListener(new View.OnLongClickListener()
                {

                    @Override
					public boolean onLongClick(View arg0)
                        {
                        onImageLongClicklistener.onImageLongClick();
                        checkRelayoutClick(item);
                        return true;
                        }

            });
        }

    /**
     * A chosen image gets a checked box and the shade; anything else, a null image included, is
     * unchecked with no shade. The shade view may be absent from the layout.
     */
    protected void updateCheckState(int group, ImageInfo info, View item, CheckBox check)
        {
        RelativeLayout layout = (RelativeLayout)item.findViewById(R.id.item_check_shade);
        if (info != null && choosers != null && choosers.isChoseImage(info))
            {
            check.setChecked(true);
            if (layout != null)
            	layout.setVisibility(View.VISIBLE);
            return;
            }
        check.setChecked(false);
        if (layout != null)
        	layout.setVisibility(View.GONE);
        }

    /**
     * The image view is tagged with the image id, and the same id goes with the thumbnail request.
     */
    protected void loadImage(ImageInfo img, View item, int imageID)
        {
		ImageView imgview = (ImageView) item.findViewById(imageID);
		imgview.setTag(img._id);
		task.loadThumbnailByLaxImage(img, item, img._id);
        }

    public int getSelectedCount()
        {
        return choosers.getChoiceCount();
        }

    public CloudImageChoose getChooser()
        {
        return this.choosers;
        }

    public void setOnDataChangeListener(OnDataChangeListener listener)
        {
        this.mDataChangeListener = listener;
        }

    public void setImageLongClicklistener(OnImageLongClicklistener listener)
        {
        this.onImageLongClicklistener = listener;
        }

    public void setImageClicklistener(onImageClickListener listener)
        {
        this.onImageClicklistener = listener;
        }

    public void setOnCheckNumberChangeListener(OnCheckNumberChangeListener listener)
        {
        this.mCheckClickListener = listener;
        }

    public interface OnDataChangeListener
        {
        public void onDataChange(List<Album> data);
        }

    public interface OnImageLongClicklistener
        {
        public void onImageLongClick();
        }

    public interface onImageClickListener
        {
        public void onImageClick(List<Album> data, ImageInfo iInfo, int imagePostion);
        }

    public interface OnCheckClickListener
        {
        public void onCheckClick(List<Album> deletePhotosList);
        }

    public interface OnCheckNumberChangeListener
        {
        public void onChange();
        }

    public void setOnCheckClickListener(OnCheckClickListener listener)
        {
        }

    public boolean isCheckAll()
        {
        return choosers.isCheckedAll();
        }

    /**
     * Needs exact equality; a loaded count above allcount does not count as complete.
     */
    private boolean isAllLoad()
        {
        return loadImageInfoNumber == allcount;
        }

    /**
     * Affects cells bound afterwards and does not redraw the list by itself.
     */
    public void showCheck(boolean b)
        {
        this.showCheck = b;
        }

    public void clearAllCheck()
        {
        this.choosers.clearChoseImages();
        }

    @Override
    public void setScroll(boolean scroll)
        {
        this.isOnScroll = scroll;
        }
    
    /**
     * Toggles the cell's image in choosers, refreshes its box and shade, and then calls
     * mCheckClickListener, which must be set because it is called without a null check. A newly
     * chosen image is stored with its position inside its group, not its position across groups.
     */
    private void checkRelayoutClick(View item){
    	ChildViewModel model = ChildViewModel.tagOf(item);
        if (model == null)
            return;
        ImageInfo info = model.imgInfo;
        if (info == null)
        	return;
        if (choosers.isChoseImage(info))
            {
            choosers.unChooseImage(info);
            }
        else
            {
            int imagePostion = getImagePosition(model.row, model.col);
            choosers.chooseImage(info,imagePostion);
            }
        CheckBox check = (CheckBox) item.findViewById(R.id.item_check_image);
        updateCheckState(model.group, info, item, check);
        mCheckClickListener.onChange();
    }

    /**
     * The more control calls this with a start index and a count; its body is empty here.
     */
    protected void loadImages(Context mContext, long beginIndex, long count)  {}

	public boolean getPageResumed() {
		return pageResumed;
	}
	/**
	 * Resuming sends every cached view report and empties the cache; pausing only changes the
	 * flag.
	 */
	public void setPageResumed(boolean pageResumed) {
		this.pageResumed = pageResumed;
		if (pageResumed){
			for (ImageInfo imageInfo: cachedImageViewReport){
				reportImageView(imageInfo);
			}
			cachedImageViewReport.clear();
		}
	}
	
	/**
	 * Position math follows the new value at once, but rows already inflated keep their old number
	 * of cells, so call this before the list creates rows.
	 */
	public void setDefaultColumns(int col){
		DEFAULT_ROW_IMAGE = col;
	}
	
	protected void reportImageView(ImageInfo imageInfo) {
	}
    
	/**
	 * Reports at once while the page is resumed; otherwise the report waits in the cache for the
	 * next resume.
	 */
	private void checkReportImageView(ImageInfo imageInfo) {
		if (pageResumed){
			reportImageView(imageInfo);
		} else {
			cacheImageViewReport(imageInfo);
		}
	}
	
	private void cacheImageViewReport(ImageInfo imageInfo) {
		cachedImageViewReport.add(imageInfo);
	}
	
	/**
	 * Rounds to the nearest pixel: at density 1.5, 11 dp gives 16.5 + 0.5, so 17 px.
	 */
	protected int dip2px(int dipValue) {
	    return (int) (dipValue * mScale + 0.5f);
	}
	
	protected int getDefaultRowImage(){
		return DEFAULT_ROW_IMAGE;
	}
	
	/**
	 * State of one cell, stored as a view tag: its position, its bound image and whether it lies
	 * inside the group. Fields are volatile because the loading queue and main-thread callbacks
	 * both read them.
	 */
	static class ChildViewModel {
		static int TAG = R.id.photo_item_tag_id;
		volatile int group;
		volatile int row;
		volatile int col;
		volatile ImageInfo imgInfo;
		volatile boolean visiable;

		/**
		 * Reuses the model already on the view, so the previous image and visibility flag stay
		 * until they are replaced; a null view gets a model that is not attached to any view.
		 */
		static ChildViewModel wrap(View item, int group, int row, int col) {
			ChildViewModel model = tagOf(item);
			if ( model == null ) {
				model = new ChildViewModel();
				if (item != null)
					item.setTag(TAG, model);
			}
			model.group = group;
			model.row = row;
			model.col = col;
			
			return model;
		}

		static ChildViewModel tagOf(final View item) {
			return (ChildViewModel) ( item != null ? item.getTag(TAG) : null );
		}
		
	}
	
    /**
     * Images of one row, built on demand by getChild and not kept by the adapter.
     */
    private class PhotoRow
        {
            /**
             * Sized by the column count at construction; slots past the paged count stay null.
             */
            private ImageInfo[] rowImage = new ImageInfo[getDefaultRowImage()];

			public PhotoRow(Album group, int imagePostion, int row)
			{
				for (int i = 0; i < getDefaultRowImage(); i++) {
					int position = getImagePosition(row, i);
					// Stops at the first position the helper has not paged in, leaving the
					// remaining slots null.
					if (helper.getPagedCount(group) <= position) {
						LogUtil.e("TAG", "(helper.getPagedCount(album) <= imagePostion");
						break;
					}
					// A non-empty short info list wins: the full image comes from
					// PhotoListCacheHelper by the id as a string, and a null short info leaves the
					// slot empty.
					if (group.getShortImageInfos() != null
							&& group.getShortImageInfos().size() > 0) {
						ShortImageInfo sImageInfo = group.getShortImageInfos()
								.get(position);
						
						if (sImageInfo != null) {
							rowImage[i] = PhotoListCacheHelper.getInstance(
									mContext).getImageInfo(
									"" + sImageInfo.get_id());
						}
					} else {
						// Otherwise the helper supplies the image at that position in the group.
						rowImage[i] = helper.getImage(group,
								position);
					}
				}
			}
            
        }
    }
