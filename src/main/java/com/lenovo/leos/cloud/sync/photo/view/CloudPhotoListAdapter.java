/*
 * An expandable list adapter that shows cloud photo albums as date groups, where each child row
 * holds up to DEFAULT_ROW_IMAGE thumbnail cells. Group data comes from setGroupData and grows
 * through refreshHandler, which merges pages returned by PagedPhotoHelper into loadAlbum by
 * albumId and advances loadImageInfoNumber. getChildView resets a row's cells, tags the grid with
 * a RowViewHolder and each cell with a ChildViewModel, and hands the holder to imgLoadHandler. The
 * holder's run resolves images through getChild and PhotoRow, then binds listeners, check state
 * and the thumbnail on the main thread. Selection lives in the ImageChooser given to
 * setImageChoose, which must be set before check mode or clicks are used, and the running-task
 * list in infos hides a cell's checkbox and marks that image as ignored in the chooser.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.ex.ScreenEx;
import com.lenovo.base.lib.util.HandlerDeputy;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.PhotoListCacheHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.ImagePrivateDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ErrorImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo;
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

public class CloudPhotoListAdapter extends LenovoExpandableListAdapter {
	/**
	 * View-tag key under which the row grid keeps its RowViewHolder; it differs from
	 * ChildViewModel.TAG, so a grid and its cells can carry both tags at once.
	 */
	static int ROWVH_TAG = R.id.photo_row_tag_id;
	protected boolean isDiskUpload = false;
	private PagedPhotoHelper helper;
	private OnCheckNumberChangeListener mCheckClickListener;
	/**
	 * Total image count of the paging album, taken from setAlbum; isAllLoad compares
	 * loadImageInfoNumber against it.
	 */
	private long allcount = 0;
	private boolean pageResumed;
	private String trackPageName;
	private int trackPosition;
	private ImagePrivateDBDao privateDBDao;
	private Album curAlbum;
	/**
	 * Groups on screen. setGroupData stores the caller's list itself, not a copy, so
	 * refreshHandler's appends also land in that list.
	 */
	private List<Album> loadAlbum = new ArrayList<Album>();
	/**
	 * Tasks currently running. updateRunningState matches cells against them by image _id and
	 * album name.
	 */
	private List<PhotoTaskInfo> infos = new ArrayList<PhotoTaskInfo>();
	/**
	 * Receives RowViewHolder jobs from updateChildView, which calls cancel and then handle for the
	 * same holder on every rebind.
	 */
	HandlerDeputy imgLoadHandler = new HandlerDeputy(12, "imgLoadHandler");
	private String mFirstImgThumb;
	private ImageChooser choosers;
	private ImageLoadTask task;
	/**
	 * Called after a group or cell selection changes, so the host can refresh its selected count.
	 */
	public interface OnCheckNumberChangeListener {
		public void onChange();
	}
	public interface OnCloudImageClicklistener{
		public void onImageClick(Album album, int position, ImageInfo info);
	}

	/**
	 * Removing an equal entry first and then adding keeps a single copy and moves it to the end of
	 * infos; the refresh lets bound cells re-run updateRunningState.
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
	
	/**
	 * Drops one task so its image's running badge is hidden on the next bind.
	 */
	public void clearRunningState(PhotoTaskInfo info){
		if (info == null) {
			return;
		}
		if (infos.contains(info)) {
			infos.remove(info);
		}
		notifyDataSetChanged();
	}
	
	public void clearAllRunningState(){
		infos.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * The parameter shadows the field, so this.infos is needed. Each element gets the same
	 * remove-then-add as the single-item overload, and the list refreshes only once.
	 */
	public void updateState(PhotoTaskInfo[] infos) {
		if (infos == null) {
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

	public interface OnDataChangeListener {
		public void onDataChange(List<Album> loadAlbum);
	}

	private OnDataChangeListener mDataChangeListener;
	
	private OnCloudImageClicklistener mCloudImageClicklistener;
	private Album allPhotoalbum;
	/**
	 * Number of images loaded so far across groups. It also serves as the start offset of the next
	 * page request and is persisted after each merge.
	 */
	private int loadImageInfoNumber = 0;
	private PagedPhotoHelper.LoadingListener listener;
	
	/**
	 * Field initializers run before this body, so refreshHandler already exists when
	 * getPhotoHelper passes it to the helper. The image-load task is stored in the field named
	 * task.
	 */
	public CloudPhotoListAdapter(Context context, MediaQueryTask task, ImageLoadTask imgLoad) {
		super(context);
		this.task = imgLoad;
		helper = getPhotoHelper(task);
		privateDBDao = new ImagePrivateDBDao();
	}

	/**
	 * Overridable factory. The helper posts its paged results to refreshHandler.
	 */
	protected PagedPhotoHelper getPhotoHelper(MediaQueryTask task) {
		return new PagedPhotoHelper(task, refreshHandler);
	}

	/**
	 * Recounts loaded images from scratch. Only albums with a non-empty short-info list add to the
	 * count, so albums with short lists of 3 and 5 give 8.
	 */
	public void setGroupData(List<Album> albums) {
		loadAlbum = albums;
		loadImageInfoNumber = 0;
		for (int i = 0; i < loadAlbum.size(); i++) {
			Album album = albums.get(i);
			if(album!=null){
				// short mode
				if (album.getShortImageInfos() != null && album.getShortImageInfos().size() > 0) {
					loadImageInfoNumber += album.getShortImageInfos().size();
				}
			} else if (loadAlbum.get(i) != null) {
				for(int j = 0;j<loadAlbum.get(i).getImagesList().size();j++) {
					loadImageInfoNumber += 1;
				}
			}
		}
		
		notifyDataSetChanged();
	}

	public void setLoadingListener(PagedPhotoHelper.LoadingListener listener) {
		this.listener = listener;
	}

	/**
	 * Snapshot of one row's images, built fresh on each getChild call. Columns past the loaded
	 * images stay null.
	 */
	private class PhotoRow {
		private ImageInfo[] rowImage = new ImageInfo[DEFAULT_ROW_IMAGE];

		public PhotoRow(Album album, int imageCount, int row) {
			for (int col = 0; col < DEFAULT_ROW_IMAGE; col++) {
				// Linear index of this cell within its album; the row stops early once this
				// reaches the helper's paged count.
				int imagePostion = getImagePosition(row, col);
				if (helper.getPagedCount(album) <= imagePostion) {
					LogUtil.e("TAG", "(helper.getPagedCount(album) <= imagePostion");
					break;
				}
				// short mode
				if (album.getShortImageInfos() != null && album.getShortImageInfos().size() > 0) {
					ShortImageInfo shortImageInfo = album.getShortImageInfos().get(imagePostion);
					if(shortImageInfo != null){
						rowImage[col] = PhotoListCacheHelper.getInstance(mContext).getImageInfo(""+shortImageInfo.get_id());
					}
				} else {
					rowImage[col] = helper.getImage(album, imagePostion);
				}
			}
		}
	}

	/**
	 * Sets the album that paging and click callbacks refer to; a null album throws on the count
	 * read.
	 */
	public void setAlbum(Album album) {
		allPhotoalbum = album;
		allcount = album.getTotalImageCount();
	}

	/**
	 * Column count, read once from PhotoUtils when the class loads and shared by layout, row math
	 * and bounds checks.
	 */
	private static final int DEFAULT_ROW_IMAGE = PhotoUtils.getPhotoColsInGrid();

	/**
	 * Row-major index within one album. With four columns, row 2 col 1 gives 2*4+1 = 9.
	 */
	protected int getImagePosition(int row, int col) {
		return row * DEFAULT_ROW_IMAGE + col;
	}

	@Override
	public int getGroupCount() {
		if(loadAlbum == null){
			return 0;
		}
		return loadAlbum.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Album album = getGroup(groupPosition);
		// Null or empty groups report no rows, so they render as a header only.
		if (album == null || album.getImagesCount() == 0) {
			return 0;
		}
		return computeChildCount(album);
	}

	/**
	 * Rows needed for the album, rounding up. With 10 images and four columns, ceil(10/4) = 3
	 * rows, and the last row holds 2 images.
	 */
	private int computeChildCount(Album album) {
		return (int) Math.ceil((double) getPagedImageCount(album) / DEFAULT_ROW_IMAGE);
	}

	/**
	 * Hook for subclasses to count rows from a different image total.
	 */
	protected int getPagedImageCount(Album album) {
		return album.getImagesCount();
	}

	@Override
	public Album getGroup(int groupPosition) {
		return loadAlbum.get(groupPosition);
	}

	@Override
	public PhotoRow getChild(int groupPosition, int childPosition) {
		Album album = getGroup(groupPosition);
		if (album == null) {
			return null;
		}
		// Sums the images in all earlier groups, using the short-info size where present and the
		// image list size otherwise, and passes the total to PhotoRow as imageCount.
		int offset = 0;
		for (int i = 0; i < groupPosition; i++) {
			// short mode
			if (getGroup(i).getShortImageInfos() != null && getGroup(i).getShortImageInfos().size() > 0) {
				offset += getGroup(i).getShortImageInfos().size();
			} else {
				offset += getGroup(i).imagesList.size();
			}
		}
		return new PhotoRow(album, offset, childPosition);
	}

	/**
	 * Shares the adapter monitor with the merge block in refreshHandler, so a RowViewHolder lookup
	 * does not interleave with groups being appended. Returns null when the group is null or the
	 * column is empty.
	 */
	private synchronized ImageInfo getChildImage(int groupPostion, int childPostion, int colPosition) {
		PhotoRow photoRow = getChild(groupPostion, childPostion);
		if (photoRow == null) {
			return null;
		}
		return photoRow.rowImage[colPosition];
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView) {
		// The header is inflated only when not recycled; updateGroupInfo rewrites all of its state
		// on every call.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.v4_photo_group_timeline_item_new, null);
		}
		updateGroupInfo(convertView, groupPosition, isExpanded);
		return convertView;
	}

	private void updateGroupInfo(View convertView, int groupPosition, boolean isExpanded) {
		final Album album = getGroup(groupPosition);
		if (album == null) {
			return;
		}
		// Making the header clickable consumes taps, so tapping it does not reach the list's own
		// group click handling.
		convertView.setClickable(true);
		updateGroupText(convertView, album);
		updateCheckGroup(convertView, album);
	}

	/**
	 * 更新分组时间信息
	 * 
	 * @param convertView
	 *            分组视图
	 * @param album
	 *            当前分组信息
	 */
	protected void updateGroupText(View convertView, Album album) {
		TextView dayTextView = (TextView) convertView.findViewById(R.id.photo_group_item_day);
		TextView yearTextView = (TextView) convertView.findViewById(R.id.photo_group_item_year);
		String day, mouth, year;
		// albumId is read as eight digits: year in the first four, month in the next two, day in
		// the last two. Any other length hides the whole time block.
		String time = album.albumId;
		if (time != null && time.length() == 8) {
			day = time.substring(6, 8);
			mouth = time.substring(4, 6);
			year = time.substring(0, 4);
			// Today and yesterday show a word and hide the year line; other days show month and
			// day with the year on its own line.
			if (isToday(year, mouth, day)) {
				dayTextView.setText(mContext.getResources().getString(R.string.v6_today));
				yearTextView.setVisibility(View.GONE);
			} else {
				if (isYesToday(year, mouth, day)) {
					dayTextView.setText(mContext.getResources().getString(R.string.v6_yesterday));
					yearTextView.setVisibility(View.GONE);
				} else {
					dayTextView.setText(mouth + mContext.getResources().getString(R.string.v61_month) + day
							+ mContext.getResources().getString(R.string.photo_time_group_item_day));
					yearTextView.setVisibility(View.VISIBLE);
					yearTextView.setText(year + mContext.getResources().getString(R.string.v61_year));
				}
			}
			convertView.findViewById(R.id.photo_group_time_item).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.photo_group_time_item).setVisibility(View.GONE);
		}
	}

	/**
	 * 更新多选
	 * 
	 * @param convertView
	 *            分组视图
	 * @param album
	 *            相册相片信息
	 */
	private void updateCheckGroup(View convertView, final Album album) {
		final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.photo_group_item_select);
		// In check mode the group box reflects whether every image in the group is chosen, or
		// whether the chooser reports checked-all.
		if (!showCheck) {
			checkBox.setVisibility(View.GONE);
		} else {
			checkBox.setVisibility(View.VISIBLE);
			boolean isAll = true;
			// Even in short mode, this branch needs imagesList to be non-null.
			if (album != null && album.imagesList != null) {

				// short mode
				if (album.getShortImageInfos() != null && album.getShortImageInfos().size() > 0) {
					for (ShortImageInfo shortImageInfo : album.getShortImageInfos()) {
						if (!choosers.isChoseImage(shortImageInfo.get_id())) {
							isAll = false;
							break;
						}
					}
				} else {
					for (ImageInfo imageInfo : album.imagesList) {
						if (!choosers.isChoseImage(imageInfo)) {
							isAll = false;
							break;
						}
					}
				}
				// The old listener is detached before setChecked. Otherwise, on a recycled header,
				// programmatic checking would fire the previous album's listener and change its
				// selection.
				checkBox.setOnCheckedChangeListener(null);
				checkBox.setChecked(isAll || choosers.isCheckedAll());
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean checked) {

						if (album == null || (album.imagesList == null && album.getShortImageInfos() == null)) {
							return;
						}
						// short mode
						if (album.getShortImageInfos() != null && album.getShortImageInfos().size() > 0) {
							for (ShortImageInfo shortImageInfo : album.getShortImageInfos()) {
								if (checked) {
									if (!choosers.isChoseImage(shortImageInfo.get_id())) {
										// Short mode selects by numeric id, while full mode
										// selects by the ImageInfo object.
										choosers.chooseImage(Long.valueOf(shortImageInfo.get_id()));
									}
								} else {
									if (choosers.isChoseImage(shortImageInfo.get_id())) {
										choosers.unChooseImage(Long.valueOf(shortImageInfo.get_id()));
									}
								}
							}
						} else {
							for (ImageInfo imageInfo : album.imagesList) {
								if (checked) {
									if (!choosers.isChoseImage(imageInfo)) {
										choosers.chooseImage(imageInfo);
									}
								} else {
									if (choosers.isChoseImage(imageInfo)) {
										choosers.unChooseImage(imageInfo);
									}
								}
							}
						}

						mCheckClickListener.onChange();
						notifyDataSetChanged();
					}
				});
			} else {
				// With no image list, the box stays visible but has no listener, so toggling it
				// changes no selection.
				checkBox.setOnCheckedChangeListener(null);

			}
		}
	}

	public String getFirstImageThumb() {
		return mFirstImgThumb;
	}

	public int getLoadNumber() {
		return loadImageInfoNumber;
	}

	public ImageChooser getChooser() {
		return choosers;
	}

	public ImageChooser getChooser(Album album) {
		return choosers;
	}

	/**
	 * Wraps the single shared chooser in a new one-element list.
	 */
	public List<ImageChooser> getChoosers() {
		List<ImageChooser> list = new ArrayList<ImageChooser>();
		list.add(choosers);
		return list;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,  ViewGroup parent) {
		// Cells are inflated and added only for a new row view; recycled rows keep their cells,
		// and updateChildView rebinds them.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.v4_photo_list_grid1, null);
			initChildView(convertView);
		}
		updateChildView(groupPosition, childPosition, convertView);
		return convertView;
	}

	private void showMoreView(final int groupPostion, int childPostion, View convertView) {
		final MorePagerView morePagerView = (MorePagerView) convertView.findViewById(R.id.more_view);
		morePagerView.stopLoading();
		if (getGroup(groupPostion) == null) {
			return;
		}
		if (isFinalRow(groupPostion, childPostion) && !isAllLoad()) {
			morePagerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setEnabled(false);
					morePagerView.startLoading();
					if ((loadImageInfoNumber + PagedPhotoHelper.DEFAULT_PAGE_COUNT) > allcount) {
						helper.loadPagedAlbums(allPhotoalbum, loadImageInfoNumber, allcount  - loadImageInfoNumber);
					} else {
						helper.loadPagedAlbums(allPhotoalbum, loadImageInfoNumber, PagedPhotoHelper.DEFAULT_PAGE_COUNT);
					}
				}
			});
			morePagerView.setVisibility(View.VISIBLE);
		} else {
			morePagerView.setVisibility(View.GONE);
		}
	}

	private boolean isFinalRow(int groupPosition, int childPosition) {
		int currentLoadIndex = 0;
		if (groupPosition == 0) {
			currentLoadIndex = childPosition * DEFAULT_ROW_IMAGE;
			if ((getGroup(groupPosition).getImagesList().size() - (childPosition * DEFAULT_ROW_IMAGE)) >= DEFAULT_ROW_IMAGE) {
				currentLoadIndex = currentLoadIndex + DEFAULT_ROW_IMAGE;
			} else {
				currentLoadIndex = getGroup(groupPosition).getImagesList().size();
			}
			if (currentLoadIndex >= (loadImageInfoNumber > PagedPhotoHelper.DEFAULT_PAGE_COUNT ? loadImageInfoNumber  : PagedPhotoHelper.DEFAULT_PAGE_COUNT)) {
				return true;
			}
		} else {
			for (int i = 0; i < groupPosition; i++) {
				currentLoadIndex += getGroup(i).getImagesList().size();
			}
			currentLoadIndex = currentLoadIndex + (childPosition * DEFAULT_ROW_IMAGE);
			if ((getGroup(groupPosition).getImagesList().size() - (DEFAULT_ROW_IMAGE * childPosition)) >= DEFAULT_ROW_IMAGE) {
				currentLoadIndex = currentLoadIndex + DEFAULT_ROW_IMAGE;
			} else {
				currentLoadIndex = currentLoadIndex + getGroup(groupPosition).getTotalImageCount() - (childPosition * DEFAULT_ROW_IMAGE);
			}
			if (currentLoadIndex >= (loadImageInfoNumber > PagedPhotoHelper.DEFAULT_PAGE_COUNT ? loadImageInfoNumber  : PagedPhotoHelper.DEFAULT_PAGE_COUNT)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Job for one row. run reads each cell's own ChildViewModel rather than the holder's group and
	 * row, because the cell tags are what updateChildView rewrote most recently.
	 */
	class RowViewHolder implements Runnable {
		volatile int group;
		volatile int row;
		SparseArray<View> vCols = new SparseArray<View>();

		@Override
		public void run() {
			for (int imgIndex = 0; imgIndex < vCols.size(); imgIndex++) {
				final View childV = vCols.valueAt(imgIndex);
				final ChildViewModel childModel = ChildViewModel.tagOf(childV);

				if (childModel == null) {
					LogHelper.d("updateChildView got no ChildViewModel or position error");

				} else if (childModel.visiable) {
					// update childView
					final int imgPos = imgIndex;
					final ChildViewModel model = childModel;
					final ImageInfo childImage = (model != null) ? getChildImage(model.group, model.row, model.col)
							: null;

					model.imgInfo = childImage;
					if (childImage != null && !(childImage instanceof ErrorImageInfo)) {
						final ImageInfo imageInfo = childImage;

						// The main-thread step re-reads the cell's tag, because the view may have
						// been rebound while the lookup ran. Binding is skipped while the list
						// scrolls, leaving the placeholder until the row is bound again.
						TheApp.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								ChildViewModel m = ChildViewModel.tagOf(childV);
								if (m != null && m.imgInfo != null){
									if(!isOnScroll()){
										LogHelper.d("alexdebug", "groupPosition:" + group + " g:" + m.group + " childPosition:" + row +" row:"+m.row + " imagePosition:" + imgPos +  " col:" + m.col + " info.dataPath:" +m.imgInfo.dataPath);
										setListener(childV);
										initState(m.group, childV, m.imgInfo);
										loadImage(imageInfo, childV, R.id.item_image);
									}
								}
							}
						});

					} else {
						LogHelper.d("imgInfo of updateChildView is null or error:" + childImage);
						// Null and ErrorImageInfo entries both fall back to the default photo.
						TheApp.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								clearViewData(childV, R.id.item_image);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Returns null for a null view or a grid without a holder tag.
	 */
	RowViewHolder rowViewHolder_tagOf(View convertView) {
		return (RowViewHolder) ((convertView != null) ? convertView.getTag(ROWVH_TAG) : null);
	}

	/**
	 * Reuses the holder already stored on the grid. append with keys that already exist replaces
	 * their values, so vCols keeps mirroring the grid's current child views.
	 */
	RowViewHolder rowViewHolder_wrap(ViewGroup photo_grid, int groupPosition, int childPosition) {
		RowViewHolder holder = rowViewHolder_tagOf(photo_grid);
		if (holder == null) {
			holder = new RowViewHolder();
			if (photo_grid != null) {
				photo_grid.setTag(ROWVH_TAG, holder);
			}
		}
		for (int i = 0; i < photo_grid.getChildCount(); i++) {
			holder.vCols.append(i, photo_grid.getChildAt(i));
		}
		holder.group = groupPosition;
		holder.row = childPosition;

		return holder;
	}

	private void clearViewData(View convertView, int viewId) {
		((ImageView) convertView.findViewById(viewId)).setImageResource(R.drawable.v4_default_photo);
	}

	/**
	 * Per-cell binding state stored as a view tag. Its fields are volatile so that values written
	 * in updateChildView are visible to whichever thread runs the RowViewHolder.
	 */
	static class ChildViewModel {
		static int TAG = R.id.photo_item_tag_id;

		/**
		 * visiable is false for cells past the album's last image; run skips those cells.
		 */
		volatile int col;
		volatile int row;
		volatile int group;
		volatile ImageInfo imgInfo;
		volatile boolean visiable;

		/**
		 * Creates and attaches a model only on first use, then overwrites its position on every
		 * bind. imgInfo is left for run to fill.
		 */
		static ChildViewModel wrap(View view, int group, int row, int col) {
			ChildViewModel model = tagOf(view);
			if (model == null) {
				model = new ChildViewModel();
				if (view != null) {
					view.setTag(TAG, model);
				}
			}
			model.group = group;
			model.row = row;
			model.col = col;
			return model;
		}

		static ChildViewModel tagOf(View view) {
			return (ChildViewModel) ((view != null) ? view.getTag(TAG) : null);
		}
	}

	protected void initChildView(View convertView) {
		View linearLayout = convertView.findViewById(R.id.photo_grid1);
		// Each cell is a square of screen width divided by the column count, so 1080 px over four
		// columns gives 270 px. The first cell has no left padding, the others 4 dp, and all have
		// 4 dp on top.
		int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		int itemPicWidth = screenWidth / DEFAULT_ROW_IMAGE;
		for (int i = 0; i < DEFAULT_ROW_IMAGE; i++) {
			View convertItem = mInflater.inflate(R.layout.v4_photo_list_grid_item, null);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(itemPicWidth, itemPicWidth);
			convertItem.setLayoutParams(lp);
			if (i == 0) {
				convertItem.setPadding(ScreenEx.dip2px(0), ScreenEx.dip2px(4), 0, 0);
			} else {
				convertItem.setPadding(ScreenEx.dip2px(4), ScreenEx.dip2px(4), 0, 0);
			}
			((ViewGroup) linearLayout).addView(convertItem);
		}
	}

	/**
	 * Order matters: every cell is reset to the placeholder with no click listener before the job
	 * is queued, so a recycled row never shows the previous position's images or handles its taps.
	 */
	private void updateChildView(int groupPosition, int childPosition, View convertView) {
		ViewGroup gridImages = (ViewGroup) convertView.findViewById(R.id.photo_grid1);
		RowViewHolder holder = rowViewHolder_wrap(gridImages, groupPosition, childPosition);

		for (int imgPos = 0; imgPos < DEFAULT_ROW_IMAGE; imgPos++) {
			final View childV = gridImages.getChildAt(imgPos);
			final ChildViewModel model = ChildViewModel.wrap(childV, groupPosition, childPosition, imgPos);

			childV.setVisibility(View.VISIBLE);
			clearViewState(childV);

			if (model != null) {

				model.visiable = !isOutOfImageBounds(groupPosition, childPosition, imgPos);
				// INVISIBLE rather than GONE keeps the empty cells' space, so a short last row
				// stays aligned to the grid.
				childV.setVisibility(model.visiable ? View.VISIBLE : View.INVISIBLE);
			}
		}

		imgLoadHandler.cancel(holder);
		imgLoadHandler.handle(holder);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		// Empty groups refuse to expand.
		if (getGroup(groupPosition).getImagesCount() == 0) {
			return;
		}
		super.onGroupExpanded(groupPosition);
	}

	/**
	 * True only when the loaded count equals the album total exactly.
	 */
	private boolean isAllLoad() {
		return loadImageInfoNumber == allcount;
	}

	private void clearViewState(View convertView) {
		clearViewData(convertView, R.id.item_image);
		convertView.setOnClickListener(null);
		// Group -1 with null info hides the running badge, the checkbox and the video marks.
		initState(-1, convertView, null);
	}

	/**
	 * True for cells past the group's last image. With four columns and 10 images, row 2 col 2
	 * gives 2*4+2+1 = 11 > 10, so the cell is out of bounds.
	 */
	protected boolean isOutOfImageBounds(int groupPostion, int childPostion, int imgPos) {
		int count = getGroup(groupPostion).getImagesCount();
		return childPostion * DEFAULT_ROW_IMAGE + imgPos + 1 > count;
	}

	protected void initState(int group, View convertView, ImageInfo info) {
		initCheckImage(group, convertView, info);
		initVideoImg(convertView, info);
	}

	protected void initVideoImg(View converView, ImageInfo imgInfo) {
		View video = converView.findViewById(R.id.video_img);
		RelativeLayout checkRelative = (RelativeLayout) converView.findViewById(R.id.item_check_relative);
		// The duration layout is hidden first and shown again only for videos while the check
		// overlay is not visible, so it never appears in check mode.
		converView.findViewById(R.id.video_duration_layout).setVisibility(View.GONE);
		if (imgInfo instanceof VideoImageInfo) {
			video.setVisibility(View.VISIBLE);
			if ((checkRelative.getVisibility() != View.VISIBLE)) {
				setVideoDuration(converView, imgInfo.duration);
			}
		} else {
			video.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the duration layout but leaves its text view invisible.
	 */
	private void setVideoDuration(View converView, long duration) {
		((TextView) converView.findViewById(R.id.video_duration)).setVisibility(View.INVISIBLE);
		converView.findViewById(R.id.video_duration_layout).setVisibility(View.VISIBLE);

	}

	public void setDiskUpload(boolean isDiskUpload) {
		this.isDiskUpload = isDiskUpload;
	}

	/**
	 * Shows the badge when a running task has the same image _id and an album name equal to the
	 * paging album's name. The result is mirrored into the chooser's ignore ids on every bind:
	 * matches are added and non-matches removed.
	 */
	private boolean updateRunningState(View view, ImageInfo imageInfo) {
		if (imageInfo == null || allPhotoalbum == null) {
			view.setVisibility(View.GONE);
			return false;
		}
		boolean isHas = false;
		for (PhotoTaskInfo info : infos) {
			if (info.getImageInfo() != null && info.getImageInfo()._id == imageInfo._id && info.getAlbumName() != null) {
				if (info.getAlbumName().equals(allPhotoalbum.albumName)) {
					view.setVisibility(View.VISIBLE);
					choosers.setCLoudIngoreImageIds(imageInfo);
					isHas = true;
					break;
				}
			}
		}
		if (!isHas) {
			choosers.removeCloudIngoreImageIds(imageInfo);
			view.setVisibility(View.GONE);
		}
		return isHas;
	}

	private void initCheckImage(int group, View convertView, ImageInfo imgInfo) {
		View restoreRunning = convertView.findViewById(R.id.restore_running);
		CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.item_check_image);
		RelativeLayout checkRelative = (RelativeLayout) convertView.findViewById(R.id.item_check_relative);

		// A running image hides its checkbox entirely and skips check-state updates.
		boolean isRun = updateRunningState(restoreRunning, imgInfo);
		if (isRun) {
			checkRelative.setVisibility(View.GONE);
			return;
		}

		if (imgInfo != null && showCheck) {
			checkRelative.setVisibility(View.VISIBLE);
		} else {
			checkRelative.setVisibility(View.GONE);
		}
		updateCheckState(group, imgInfo, convertView, checkbox);

	}

	/**
	 * Click callbacks compute a flat index across groups: the earlier groups' sizes plus the
	 * row-major index. With groups of 5 and 7 images and four columns, group 1 row 1 col 2 gives
	 * 5+6 = 11.
	 */
	protected void setListener(final View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ChildViewModel model = ChildViewModel.tagOf(view);
				if (model == null || model.imgInfo == null) {
					return;
				}
				int position = 0;
				if(model.group == 0){
					position = getImagePosition(model.row, model.col);
				}else{
					int offset = 0;
					for (int i = 0; i < model.group; i++) {
						if (getGroup(i).getShortImageInfos() != null && getGroup(i).getShortImageInfos().size() > 0) {
							offset += getGroup(i).getShortImageInfos().size();
						} else {
							offset += getGroup(i).imagesList.size();
						}
					}
					position  = offset + getImagePosition(model.row, model.col);
				}
				// In check mode a tap toggles selection; otherwise it opens the image through the
				// click listener, if one is set.
				if (showCheck) {
					checkRelayoutClick(view);
				} else {
					if (mCloudImageClicklistener != null) {
						mCloudImageClicklistener.onImageClick(allPhotoalbum, position, model.imgInfo);
					}
				}
			}
		});
		view.findViewById(R.id.item_check_relative).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkRelayoutClick(view);
			}
		});
		// A long press first toggles selection, then reports the image with its flat index, and
		// returns true so that no ordinary click follows.
		if (mLongClickListener != null) {
			view.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					checkRelayoutClick(view);
					ChildViewModel model = ChildViewModel.tagOf(view);
					if (model != null && model.imgInfo != null) {
						int position = 0;
						if(model.group == 0){
							position = getImagePosition(model.row, model.col);
						}else{
							int offset = 0;
							for (int i = 0; i < model.group; i++) {
								if (getGroup(i).getShortImageInfos() != null && getGroup(i).getShortImageInfos().size() > 0) {
									offset += getGroup(i).getShortImageInfos().size();
								} else {
									offset += getGroup(i).imagesList.size();
								}
							}
							position  = offset + getImagePosition(model.row, model.col);
						}
						mLongClickListener.onImageLongClick(allPhotoalbum, model.imgInfo, position);
					}
					return true;
				}
			});
		}
	}

	protected void updateCheckState(int group, ImageInfo imgInfo, View convertView, CheckBox checkbox) {
		RelativeLayout checkShade = (RelativeLayout) convertView.findViewById(R.id.item_check_shade);

		// A cell shows as chosen only with non-null info and a chooser; in every other case the
		// box is cleared and the shade hidden.
		if (imgInfo != null && choosers != null && choosers.isChoseImage(imgInfo)) {

			checkbox.setChecked(true);
			if (checkShade != null) {
				checkShade.setVisibility(View.VISIBLE);
			}
		} else {
			if (checkShade != null) {
				checkShade.setVisibility(View.GONE);
			}
			checkbox.setChecked(false);
		}
	}

	private void loadImage(ImageInfo imgInfo, View view, int viewId) {
		// The image view is tagged with the image _id before the thumbnail request, which is also
		// keyed by that id.
		view.findViewById(viewId).setTag(imgInfo._id);
		task.loadThumbnailByLaxImage(imgInfo, view, imgInfo._id);
	}

	public int getSelectedCount() {
		return choosers.getChoiceCount();
	}

	public void setOnCheckNumberChangeListener(OnCheckNumberChangeListener listener) {
		this.mCheckClickListener = listener;
	}

	public void setOnDataChangeListener(OnDataChangeListener listener) {
		this.mDataChangeListener = listener;
	}

	private boolean checkAll = false;

	/**
	 * Changes the chooser's mode and refreshes, so the group and cell boxes re-read isCheckedAll
	 * and isChoseImage.
	 */
	public void setCheckAll(boolean checkAll) {
		if (checkAll) {
			this.choosers.setChooserMode(3);
		} else {
			this.choosers.setChooserMode(0);

		}
		this.notifyDataSetChanged();
	}

	public void setmCloudImageClicklistener(OnCloudImageClicklistener mCloudImageClicklistener) {
		// Null is ignored, so an existing listener cannot be removed through this setter.
		if (mCloudImageClicklistener != null) {
			this.mCloudImageClicklistener = mCloudImageClicklistener;
		}

	}

	private boolean showCheck = false;

	/**
	 * Only stores the flag; the caller must refresh the list for the checkboxes to appear or hide.
	 */
	public void showCheck(boolean show) {
		this.showCheck = show;
	}

	public void clearAllCheck() {
		choosers.clearChoseImages();
	}

	public boolean isCheckAll() {
		return choosers.isCheckedAll();
	}

	public void setImageChoose(ImageChooser chooser) {
		choosers = chooser;

	}

	/**
	 * Toggles one cell. chooseImage receives the position within the album row grid, not the flat
	 * index used by click callbacks. Both choosers and mCheckClickListener must be set.
	 */
	private void checkRelayoutClick(View view) {
		ChildViewModel model = ChildViewModel.tagOf(view);
		if (model == null || model.imgInfo == null) {
			return;
		}
		if (choosers.isChoseImage(model.imgInfo)) {
			choosers.unChooseImage(model.imgInfo);
		} else {
			choosers.chooseImage(model.imgInfo, getImagePosition(model.row, model.col));
		}
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_check_image);
		updateCheckState(model.group, model.imgInfo, view, checkBox);
		mCheckClickListener.onChange();

	}

	protected Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Page loaded: a null or empty list counts as failure. Otherwise, each returned album
			// is merged into loadAlbum under the adapter lock.
			case -1:
				@SuppressWarnings("unchecked")
				List<Album> albums = (List<Album>) msg.obj;
				if (isFailed(msg, albums)) {
					if (listener != null) {
						listener.onFailed();
					}
					return;
				}

				synchronized (CloudPhotoListAdapter.this) {
				for (int i = 0; i < albums.size(); i++) {
					curAlbum = albums.get(i);
					boolean isHad = false;
					for (int j = 0; j < loadAlbum.size(); j++) {
						// albumId is matched ignoring case. Each appended image raises that
						// group's image and total counts by one, so 12 new images add 12 to each.
						if (loadAlbum.get(j).albumId.equalsIgnoreCase(curAlbum.albumId)) {
							for (int k = 0; k < albums.get(i).getImagesList().size(); k++) {
								loadAlbum.get(j).getImagesList().add(curAlbum.getImagesList().get(k));
								loadAlbum.get(j).setImagesCount(loadAlbum.get(j).getImagesCount() + 1);
								loadAlbum.get(j).setTotalImageCount(loadAlbum.get(j).getTotalImageCount() + 1);
							}
							isHad = true;
						}
					}
					// Unknown dates become new groups at the end, with the count taken from their
					// list, and the data-change listener sees the updated list.
					if (!isHad) {
						curAlbum.setImagesCount(curAlbum.imagesList.size());
						loadAlbum.add(curAlbum);
						if(mDataChangeListener != null){
							mDataChangeListener.onDataChange(loadAlbum);
						}
					}
					// The running total is persisted under a key built from the user name and the
					// paging album's id, so setAlbum must have been called first. For example, 40
					// loaded plus 12 returned stores 52.
					loadImageInfoNumber += curAlbum.imagesList.size();
					SettingTools.saveInt("photo_has_show_number" + LSFUtil.getUserName() +allPhotoalbum.albumId, loadImageInfoNumber);
				}
				}
				
				if (listener != null) {
					listener.onSuccess();
				}
				notifyDataSetChanged();
				break;
			// Network error: curAlbum is whichever album the last merge visited, or null if none
			// has run.
			case -2:
				ToastUtil.showMessage(mContext, R.string.recommend_network_error1);
				helper.clearPending(curAlbum);
				if (listener != null) {
					listener.onFailed();
				}
			}
		}

		private boolean isFailed(Message msg, List<Album> albums) {
			return albums == null || albums.size() == 0;
		}
	};

	public boolean getPageResumed() {
		return pageResumed;
	}

	public void setInitInfo(String trackPageName, int trackPosition) {
		this.trackPageName = trackPageName;
		this.trackPosition = trackPosition;
	}

	/**
	 * When resumed, images held back while paused are recorded into reportedIdSet, and the backlog
	 * is then cleared.
	 */
	public void setPageResumed(boolean pageResumed) {
		this.pageResumed = pageResumed;
		if (pageResumed) {
			for (ImageInfo p : cachedImageViewReport) {
				reportImageView(p);
			}
			cachedImageViewReport.clear();
		}
	}

	private Set<Long> reportedIdSet = new HashSet<Long>();
	private Set<ImageInfo> cachedImageViewReport = new HashSet<ImageInfo>();

	private void checkReportImageView(ImageInfo imageInfo) {
		if (pageResumed) {
			reportImageView(imageInfo);
		} else {
			cacheImageViewReport(imageInfo);
		}
	}

	private void reportImageView(ImageInfo imageInfo) {
		if (!reportedIdSet.contains(imageInfo._id)) {
			reportedIdSet.add(imageInfo._id);
		}
	}

	private void cacheImageViewReport(ImageInfo imageInfo) {
		this.cachedImageViewReport.add(imageInfo);
	}
	
	/**
	 * A position equal to the group count clamps to the last group. Eight-digit ids become today,
	 * yesterday, or the day, the day unit, " | ", year, ".", month; other ids are returned
	 * unchanged.
	 */
	public String getGroupTime(int groupPosition){
		int index = groupPosition;
		if(groupPosition == loadAlbum.size()){
			index = loadAlbum.size() - 1;
		}
		String time = loadAlbum.get(index).albumId;
		String day,mouth,year;
		if (time != null && time.length() == 8) {
			day = time.substring(6, 8);
			mouth = time.substring(4, 6);
			year = time.substring(0, 4);
			if (isToday(year, mouth, day)) {
				time = mContext.getResources().getString(R.string.v6_today);
			} else if (isYesToday(year, mouth, day)) {
				time = mContext.getResources().getString(R.string.v6_yesterday);	
			}else{
				time = day + mContext.getResources().getString(R.string.photo_time_group_item_day) + " | " + year  + "." +  mouth;
			}
		}
		return time;
	}
	
	/**
	 * Total rows across all groups, each group counted the same way as getChildrenCount.
	 */
	public int getChildItem(){
		if(loadAlbum == null){
			return 0 ;
		}
		int count = 0;
		for(int group = 0; group < loadAlbum.size(); group++){
			count += getChildrenCount(group);
		}
		return count;
	}

	/**
	 * Hook for subclasses; this class always answers true.
	 */
	protected boolean isReTryImage() {
		return true;
	}
}
