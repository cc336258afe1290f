/*
 * Backs an expandable list in which each group is an album and each child row holds up to
 * DEFAULT_ROW_IMAGE thumbnails. Image pages are fetched through a PagedPhotoHelper that posts
 * results to refreshHandler, which merges each page into the matching album and refreshes the
 * list. Selection is kept per album in ImageChooser objects keyed by album id; they are created on
 * first use and can be saved to and restored from a Bundle. The column count drives the row count,
 * the in-album image index and how many cells each row view holds, so changing it forces reused
 * row views to be rebuilt.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.ImagePrivateDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ErrorImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.ImageSyncLoadCallBack;
import com.lenovo.leos.cloud.sync.common.view.LenovoExpandableListAdapter;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhotoListAdapter extends LenovoExpandableListAdapter {
	/**
	 * While false, image-view reports are collected in cachedImageViewReport instead of being
	 * sent; setPageResumed(true) flushes them.
	 */
	private boolean pageResumed;

	public interface OnCheckClickListener {
		void onCheckClick(Album g);
	}

	/**
	 * Snapshot of one row, built anew on every getChild call; slots past the album's paged image
	 * count stay null, e.g. with 4 columns and 10 paged images, row 2 fills slots 0 and 1 with
	 * images 8 and 9.
	 */
	private class PhotoRow {
		private ImageInfo[] rowImage;

		public PhotoRow(Album g, int childPosition) {
			rowImage = new ImageInfo[DEFAULT_ROW_IMAGE];

			for (int i = 0; i < DEFAULT_ROW_IMAGE; i++) {
				int index = getImagePosition(childPosition, i);
				// Indices only grow within a row, so once one is past the paged count the rest are
				// too.
				if (helper.getPagedCount(g) <= index) {// 越界
					break;
				}
				rowImage[i] = helper.getImage(g, index);
			}
		}

	}

	/**
	 * Column count per row; setDefaultColumns can change it at runtime, so it is not a real
	 * constant.
	 */
	protected int DEFAULT_ROW_IMAGE = 4;

	/**
	 * Key of the nested Bundle that holds one ImageChooser per album id.
	 */
	private static final String CHOOSERS = "CHOOSERS";

	protected PagedPhotoHelper.LoadingListener listener;
	/**
	 * Cleared whenever the group data is replaced, so selections do not carry over to a new album
	 * list.
	 */
	protected Map<String, ImageChooser> choosers = new HashMap<String, ImageChooser>();
	protected List<Album> groupData;
	protected Album curAlbum;
	protected ImageLoadTask task;
	protected ImagePrivateDBDao privateDBDao;

	protected boolean selectable;
	protected PagedPhotoHelper helper;
	/**
	 * Receives page results from the helper: arg1 is the numeric album id, arg2 is passed back to
	 * the helper, and what is -1 for a loaded page or -2 for a network error.
	 */
	protected Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int albumId = msg.arg1;
			// Sets curAlbum as a side effect; messages for an album no longer in the list are
			// dropped.
			curAlbum = getGroupData(String.valueOf(albumId));
			if (curAlbum == null) {
				return;
			}
			switch (msg.what) {
				case -1:
					List<ImageInfo> imgUrls = (List<ImageInfo>) msg.obj;
					// A null or empty page counts as failure, so the album is left unchanged and
					// no refresh happens.
					if (isFailed(msg, imgUrls)) {
						if (listener != null)
							listener.onFailed();
						break;
					}
					helper.addImage(curAlbum, imgUrls, msg.arg2);
					if (listener != null)
						listener.onSuccess();
					// While the album still has pending loads, a page shorter than the helper
					// expects for arg2 gets an error placeholder appended; otherwise the album's
					// images are cleared and getImage is called again with arg2.
					if (curAlbum.pendingCount > 0) { // 操作没有结束
						if (helper.getPagedImgCount(curAlbum, msg.arg2) != imgUrls.size()) {
							helper.addFailedImage(curAlbum);// 加一个错误的占位
						} else {
							curAlbum.cleanImage();
							helper.getImage(curAlbum, msg.arg2);
						}
					}
					notifyDataSetChanged();
					break;
				case -2:
					// On a network error the album's pending state is cleared so a later load can
					// start; the list is not refreshed here.
					ToastUtil.showMessage(mContext, R.string.recommend_network_error1);
					helper.clearPending(curAlbum);
					if (listener != null)
						listener.onFailed();
					break;
			}
		}

		private boolean isFailed(Message msg, List<ImageInfo> imgUrls) {
			return imgUrls == null || imgUrls.size() == 0;
		}
	};

	private Set<ImageInfo> cachedImageViewReport = new HashSet<ImageInfo>();
	protected boolean isDiskUpload = false; // 区分磁盘上传和一键备份
	protected boolean isTimeLine;

	/**
	 * Field initializers run after super(context) and before this body, so refreshHandler already
	 * exists when getPhotoHelper hands it to the helper.
	 */
	public PhotoListAdapter(Context context, MediaQueryTask queryTask, ImageLoadTask loadTask, boolean selectable,
			boolean isTimeLine) {
		super(context);
		this.isTimeLine = isTimeLine;
		this.selectable = selectable;
		task = loadTask;
		helper = getPhotoHelper(queryTask);
		privateDBDao = new ImagePrivateDBDao();
	}

	/**
	 * Older form: the album pages come from an ImageQueryTask (the cloud albums of the older
	 * restore screen).
	 */
	public PhotoListAdapter(Context context, ImageQueryTask queryTask, ImageLoadTask loadTask, boolean selectable) {
		// isTimeLine is left false in this form.
		super(context);
		this.selectable = selectable;
		task = loadTask;
		helper = new PagedPhotoHelper(queryTask, refreshHandler);
		privateDBDao = new ImagePrivateDBDao();
	}

	/**
	 * Older name: every album's selection is emptied, the albums stay.
	 */
	public void clearCheckState() {
		for (ImageChooser chooser : choosers.values()) {
			chooser.clearChoseImages();
		}
	}

	protected PagedPhotoHelper getPhotoHelper(MediaQueryTask queryTask) {
		return new PagedPhotoHelper(queryTask, refreshHandler);
	}

	/**
	 * Because choosers are cleared here, restoreState must run after the group data is set, or the
	 * restored selections are wiped.
	 */
	public void setGroupData(List<Album> data) {
		groupData = data;
		choosers.clear();
		notifyDataSetChanged();
	}

	/**
	 * Each saved chooser replaces any existing chooser stored under the same album id.
	 */
	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			Bundle ids = savedInstanceState.getBundle(CHOOSERS);
			if (ids != null) {
				for (String key : ids.keySet()) {
					ImageChooser value = ids.getParcelable(key);
					choosers.put(key, value);
				}
			}
		}
	}

	/**
	 * Writes every chooser under its album id into a nested Bundle under CHOOSERS.
	 */
	public void saveState(Bundle outState) {
		if (outState != null) {
			Bundle ids = new Bundle();
			for (Map.Entry<String, ImageChooser> entry : choosers.entrySet()) {
				String key = entry.getKey();
				ImageChooser value = entry.getValue();
				ids.putParcelable(key, value);
			}
			outState.putBundle(CHOOSERS, ids);
		}
	}

	/**
	 * The refresh makes getChildView rebuild every row view whose cell count no longer matches.
	 */
	public void setDefaultColumns(int columns) {
		this.DEFAULT_ROW_IMAGE = columns;
		notifyDataSetChanged();
	}

	/**
	 * Wraps a single album in a one-element list and clears selections like the list form.
	 */
	public void setGroupData(Album data) {
		List<Album> lst = new ArrayList<Album>();
		lst.add(data);
		setGroupData(lst);
	}

	public List<Album> getGroupData() {
		return groupData;
	}

	public void setLoadingListener(PagedPhotoHelper.LoadingListener listener) {
		this.listener = listener;
	}

	/**
	 * Linear search matching the handler's String.valueOf(arg1) against each album id; albums with
	 * a null id are skipped and the first match wins.
	 */
	private Album getGroupData(String albumId) {
		for (Album album : groupData) {
			if (album.albumId != null && album.albumId.equals(albumId)) {
				return album;
			}
		}
		return null;
	}

	/**
	 * Maps a row and cell to an index within the album, e.g. 4 columns, row 3, cell 1 gives 13.
	 */
	protected int getImagePosition(int childPosition, int i) {
		return DEFAULT_ROW_IMAGE * childPosition + i;
	}

	@Override
	public int getGroupCount() {
		if (groupData == null) {
			return 0;
		} else {
			return groupData.size();
		}
	}

	/**
	 * Sums total minus backed-up per album; an album with no images or more backed-up than total
	 * adds nothing, e.g. 10 and 4 add 6, while 3 and 5 add 0.
	 */
	public int getUnbackupCount() {
		int sum = 0;
		if (groupData == null) {
			return 0;
		}
		for (Album album : groupData) {
			int count = album.getTotalImageCount();
			int backup = album.getBackupImagesCount();
			if (count > 0 && count >= backup) {
				sum = sum + (count - backup);
			}
		}
		return sum;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Album group = getGroup(groupPosition);
		if (group == null || group.getImagesCount() == 0) {
			return 0;
		}
		return computeChildCount(group);
	}

	private int computeChildCount(Album g) {
		int size = getPagedImageCount(g);
		// Rounds up so a partial last row still counts, e.g. 10 images in 4 columns give 3 rows.
		int rows = (int) Math.ceil(((double) size / DEFAULT_ROW_IMAGE));
		return rows;
	}

	protected int getPagedImageCount(Album g) {
		return helper.getPagedCount(g);
	}

	@Override
	public Album getGroup(int groupPosition) {
		if (groupData == null || groupPosition < 0 || groupPosition >= groupData.size()) {
			return null;
		}
		return groupData.get(groupPosition);
	}

	@Override
	public PhotoRow getChild(int groupPosition, int childPosition) {

		Album album = getGroup(groupPosition);

		if (null == album) {
			return null;
		}

		return new PhotoRow(album, childPosition);
	}

	/**
	 * Builds a whole PhotoRow to read one cell; i must be below the current column count.
	 */
	protected ImageInfo getChildImage(int groupPosition, int childPosition, int i) {
		PhotoRow row = getChild(groupPosition, childPosition);
		if (row == null) {
			return null;
		}
		return row.rowImage[i];
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.v4_photo_group_item1, null);
		}
		updateGroupInfo(convertView, groupPosition, isExpanded);
		return convertView;
	}

	private void updateGroupInfo(View v, int groupPosition, boolean isExpanded) {
		final Album album = getGroup(groupPosition);
		if (null == album) {
			return;
		}
		ImageView albumImage = (ImageView) v.findViewById(R.id.photo_album_picture);
		// The default picture is set before the asynchronous cover load, so a reused view does not
		// keep showing the previous album's cover.
		albumImage.setBackgroundResource(R.drawable.v4_default_photo);
		updateGroupText(v, album);

		// The cover is requested only when the album has a cover with a non-empty data path.
		if (album.coverImage != null && !TextUtils.isEmpty(album.coverImage.dataPath)) {
			loadAlbumImage(album, v, R.id.photo_album_picture);
		}

		updateCheckGroup(v, album);
	}

	private void updateGroupText(View v, Album album) {
		TextView title = (TextView) v.findViewById(R.id.group_name);
		TextView groupNumber = (TextView) v.findViewById(R.id.group_number);
		TextView albumNumber = (TextView) v.findViewById(R.id.album_number);
		title.setText(album.albumName);
		groupNumber.setText(mContext.getString(R.string.photo_group_number, String.valueOf(album.getImagesCount())));
		groupNumber.setVisibility(View.VISIBLE);
		albumNumber.setVisibility(View.GONE);
	}

	/**
	 * The check control is shown and given a click handler only when the adapter is selectable.
	 */
	private void updateCheckGroup(View v, final Album album) {
		final View checkLayout = v.findViewById(R.id.photo_check_linearlayout);
		if (selectable) {
			updateGroupCheckState(album, checkLayout);
			checkLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCheckClick(album, checkLayout);
				}
			});
			checkLayout.setVisibility(View.VISIBLE);
		} else {
			checkLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Creates an album's chooser on first use and copies isDiskUpload into it then, so a later
	 * setDiskUpload does not change choosers that already exist.
	 */
	protected ImageChooser getChooser(Album album) {
		ImageChooser chooser = choosers.get(album.albumId);
		if (chooser == null) {
			chooser = new ImageChooser(album);
			chooser.setDiskUpload(isDiskUpload);
			choosers.put(album.albumId, chooser);
		}
		return chooser;
	}

	/**
	 * Returns a new list of the choosers in the map's iteration order, which follows HashMap and
	 * is not the album order.
	 */
	public ArrayList<ImageChooser> getChoosers() {
		ArrayList<ImageChooser> chooserList = new ArrayList<ImageChooser>();
		for (Map.Entry<String, ImageChooser> entry : choosers.entrySet()) {
			chooserList.add(entry.getValue());
		}
		return chooserList;
	}

	protected OnCheckClickListener mGroupCheckClickListener;

	/**
	 * A partly checked album is switched to mode 0, any other to mode 1; the group view is updated
	 * before the listener runs and the whole list is refreshed last.
	 */
	protected void onCheckClick(final Album album, View checkLayout) {
		ImageChooser chooser = getChooser(album);
		if (chooser.isCheckedPart()) {
			chooser.setChooserMode(0);
		} else {
			chooser.setChooserMode(1);
		}
		updateGroupCheckState(album, checkLayout);
		if (mGroupCheckClickListener != null) {
			mGroupCheckClickListener.onCheckClick(album);
		}

		notifyDataSetChanged();

	}

	protected OnCheckClickListener mImageCheckClickListener;

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.v4_photo_list_grid1, null);
			// The grid cells and the row padding are built when a new view is inflated, or when a
			// reused view has a different number of cells than the current column count.
			initChildView(convertView, groupPosition, childPosition);
		} else if (((ViewGroup) convertView.findViewById(R.id.photo_grid1)).getChildCount() != DEFAULT_ROW_IMAGE) {
			initChildView(convertView, groupPosition, childPosition);
		}

		// The range check comes after inflation so a valid view is still returned for a position
		// outside the group list.
		if (groupPosition >= groupData.size() || groupPosition < 0) {
			return convertView;
		}

		updateChildView(groupPosition, childPosition, convertView);

		showMoreView(groupPosition, childPosition, convertView);

		return convertView;
	}

	/**
	 * stopLoading resets a reused view first; the more button appears only on an album's last row
	 * when the album reports isPageBottom.
	 */
	protected void showMoreView(final int groupPosition, final int childPosition, View convertView) {
		final MorePagerView moreView = (MorePagerView) convertView.findViewById(R.id.more_view);
		moreView.stopLoading();
		final Album album = getGroup(groupPosition);
		if (album == null) {
			return;
		}
		if (isFinalRow(groupPosition, childPosition) && album.isPageBottom()) {
			moreView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The button is disabled while the next page loads; the refresh from
					// refreshHandler rebinds the row and stops the spinner.
					view.setEnabled(false);
					moreView.startLoading();
					helper.loadImageInfos(album, 2);
				}
			});
			moreView.setVisibility(View.VISIBLE);
		} else {
			moreView.setVisibility(View.GONE);
		}
	}

	/**
	 * True for the last row, e.g. childPosition 2 when an album has 3 rows.
	 */
	private boolean isFinalRow(int groupPosition, int childPosition) {
		return childPosition + 1 == getChildrenCount(groupPosition);
	}

	/**
	 * Cells are removed only when a grid already holds a different count, so a freshly inflated
	 * empty grid simply gets DEFAULT_ROW_IMAGE new cells.
	 */
	private void initChildView(View convertView, int groupPosition, int childPosition) {
		ViewGroup photoGrid = (ViewGroup) convertView.findViewById(R.id.photo_grid1);
		if (photoGrid.getChildCount() > 0 && photoGrid.getChildCount() != DEFAULT_ROW_IMAGE) {
			photoGrid.removeAllViews();
		}

		// The first row gets no top padding, the last no bottom padding, and middle rows half on
		// each side, e.g. 16 px becomes 8 and 8; a one-row album takes the first-row branch.
		int vPadding = mContext.getResources().getDimensionPixelOffset(R.dimen.recent_photo_padding_v_space);
		if (childPosition == 0) {
			photoGrid.setPadding(photoGrid.getPaddingLeft(), 0, photoGrid.getPaddingRight(), vPadding);
		} else if (getChildrenCount(groupPosition) - 1 == childPosition) {
			photoGrid.setPadding(photoGrid.getPaddingLeft(), vPadding, photoGrid.getPaddingRight(), 0);
		} else {
			photoGrid.setPadding(photoGrid.getPaddingLeft(), vPadding / 2, photoGrid.getPaddingRight(), vPadding / 2);
		}

		for (int i = 0; i < DEFAULT_ROW_IMAGE; i++) {
			View item = mInflater.inflate(R.layout.v4_photo_list_grid_item, photoGrid, false);
			photoGrid.addView(item);
		}
	}

	/**
	 * Each cell is reset, hidden when past the album's image count, shown as a placeholder when
	 * its image is missing or an error entry, and otherwise loaded and marked.
	 */
	protected void updateChildView(int groupPosition, int childPosition, View convertView) {
		ViewGroup photoGrid = (ViewGroup) convertView.findViewById(R.id.photo_grid1);

		for (int i = 0; i < DEFAULT_ROW_IMAGE; i++) {
			View child = photoGrid.getChildAt(i);
			// 清除前一次的状态
			child.setVisibility(View.VISIBLE);
			clearViewState(child);
			// 检查是否超出数据范围
			if (isOutOfImageBounds(groupPosition, childPosition, i)) {
				child.setVisibility(View.GONE);
				continue;
			}

			// 更新ｖｉｅｗ内容
			final ImageInfo ii = getChildImage(groupPosition, childPosition, i);
			ImageView imageView = (ImageView) child.findViewById(R.id.item_image);
			if (ii == null || (ii instanceof ErrorImageInfo)) {
				imageView.setImageResource(R.drawable.v4_default_photo);
				continue;
			}

			// While scrolling, no click listener is attached, so after clearViewState the cell
			// stays unclickable until it is rebound.
			if (!isOnScroll())
				setListener(groupPosition, childPosition, i, child, ii);
			loadImage(ii, child, R.id.item_image, imageView, R.drawable.v4_default_photo, isOnScroll());
			initState(groupPosition, child, ii);
		}
	}

	public boolean getPageResumed() {
		return pageResumed;
	}

	/**
	 * Sends every report cached while the page was not resumed, then empties the cache.
	 */
	public void setPageResumed(boolean pageResumed) {
		this.pageResumed = pageResumed;
		if (pageResumed) {
			for (ImageInfo ii : cachedImageViewReport) {
				reportImageView(ii);
			}
			cachedImageViewReport.clear();
		}
	}

	/**
	 * Reports immediately while the page is resumed, otherwise keeps the image for the next
	 * resume.
	 */
	private void checkReportImageView(ImageInfo ii) {
		if (this.pageResumed)
			reportImageView(ii);
		else
			cacheImageViewReport(ii);
	}

	/**
	 * Empty hook for subclasses that report viewed images.
	 */
	protected void reportImageView(ImageInfo ii) {
	}

	protected void cacheImageViewReport(ImageInfo ii) {
		// Backed by a set, so an image viewed repeatedly before resume is reported once.
		this.cachedImageViewReport.add(ii);
	}

	/**
	 * Albums with no images skip the base class's expand handling.
	 */
	@Override
	public void onGroupExpanded(int groupPosition) {
		Album g = getGroup(groupPosition);
		if (g == null)
			return;
		if (g.getImagesCount() == 0)
			return;
		super.onGroupExpanded(groupPosition);
	}

	/**
	 * Passing -1 and null hides the check overlay and the video badge; getGroup(-1) returns null,
	 * so updateCheckState returns before touching the checkbox.
	 */
	protected void clearViewState(View child) {
		child.setOnClickListener(null);
		initState(-1, child, null);
	}

	protected boolean isOutOfImageBounds(int groupPosition, int childPosition, int i) {
		Album g = getGroup(groupPosition);
		if (g == null) {
			return true;
		}
		int imageCount = g.getImagesCount();
		// E.g. 4 columns and 10 images: row 2 cell 1 gives 10, which is in bounds, while cell 2
		// gives 11 and is hidden.
		return !(childPosition * DEFAULT_ROW_IMAGE + i + 1 <= imageCount);
	}

	protected void initState(int groupPosition, View child, final ImageInfo ii) {
		initCheckImage(groupPosition, child, ii);
		initVideoImg(child, ii);
	}

	protected void initVideoImg(View child, ImageInfo ii) {
		View videoImage = child.findViewById(R.id.video_img);
		if (ii instanceof VideoImageInfo) {
			videoImage.setVisibility(View.VISIBLE);
		} else {
			videoImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Duration is in milliseconds: 75500 gives 75 s and shows 01:15, anything under a second shows
	 * 00:01, and minutes are not capped, so 6000 s shows 100:00.
	 */
	protected void setVideoDuration(View child, long duration) {
		TextView durationText = (TextView) child.findViewById(R.id.video_duration);
		if (duration <= 0) {
			// INVISIBLE rather than GONE keeps the text's space in the layout.
			durationText.setVisibility(View.INVISIBLE);
		} else {
			long second = duration / 1000;
			if (second <= 0) {
				second = 1;
			}
			long min = second / 60;
			long sec = second % 60;
			durationText.setText((min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec);
			durationText.setVisibility(View.VISIBLE);
		}
		child.findViewById(R.id.video_duration_layout).setVisibility(View.VISIBLE);
	}

	public void setDiskUpload(boolean isDiskUpload) {
		this.isDiskUpload = isDiskUpload;
	}

	/**
	 * The check overlay appears only in selectable mode for a present image that is either in
	 * disk-upload mode or not yet backed up.
	 */
	protected void initCheckImage(final int groupPosition, final View view, ImageInfo ii) {
		final CheckBox mCheckImage = (CheckBox) view.findViewById(R.id.item_check_image);
		RelativeLayout mCheckRelativeLayout = (RelativeLayout) view.findViewById(R.id.item_check_relative);
		if (ii != null && (isDiskUpload || !ii.isBackuped()) && selectable) {
			mCheckRelativeLayout.setVisibility(View.VISIBLE);
		} else {
			mCheckRelativeLayout.setVisibility(View.GONE);
		}
		updateCheckState(groupPosition, ii, view, mCheckImage);
	}

	/**
	 * Refreshes only when the value really changes.
	 */
	public void setSelectable(boolean selectable) {
		if (this.selectable != selectable) {
			this.selectable = selectable;
			notifyDataSetChanged();
		}
	}

	/**
	 * A click toggles the image in its album's chooser using its in-album index, except that
	 * backed-up images cannot be chosen outside disk-upload mode; this cell is updated at once and
	 * then the whole list refreshes.
	 */
	protected void setListener(final int groupPosition, final int childPosition, final int i, final View view,
			final ImageInfo ii) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Album g = getGroup(groupPosition);
				if (g == null)
					return;
				ImageChooser chooser = getChooser(g);
				CheckBox mCheckImage = (CheckBox) v.findViewById(R.id.item_check_image);
				if (!isDiskUpload && ii.isBackuped()) { // 一键备份不能点击已备份的
					if (ii instanceof VideoImageInfo) {
						ToastUtil.showMessage(mContext, R.string.video_is_backuped);
					} else {
						ToastUtil.showMessage(mContext, R.string.photo_list_is_backuped);
					}
					return;
				}
				if (chooser.isChoseImage(ii)) {
					chooser.unChooseImage(ii);
				} else {
					chooser.chooseImage(ii, getImagePosition(childPosition, i));
				}
				updateCheckState(groupPosition, ii, view, mCheckImage);
				notifyDataSetChanged();
				if (mClickListener != null) {
					// The album is looked up again after the refresh before its index goes to the
					// click listener.
					g = getGroup(groupPosition);
					if (g == null) {
						return;
					}
					mClickListener.onImageClick(g, getImagePosition(childPosition, i));
				}

			}
		});
		if (mLongClickListener != null) {
			// The long-click handler is attached only if a listener exists when the cell is bound.
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Album g = getGroup(groupPosition);
					if (g != null) {
						mLongClickListener.onImageLongClick(g, ii, getImagePosition(childPosition, i));
					}
					return true;
				}
			});

		}
	}

	/**
	 * A cell is checked and shaded only when its album's chooser holds the image; the shade view
	 * may be absent from the layout, hence the null checks.
	 */
	protected void updateCheckState(int groupPosition, final ImageInfo ii, final View view, final CheckBox mCheckImage) {
		Album g = getGroup(groupPosition);
		if (g == null)
			return;
		ImageChooser chooser = null;
		if (groupPosition >= 0) {
			chooser = getChooser(g);
		}
		RelativeLayout mDoShade = (RelativeLayout) view.findViewById(R.id.item_check_shade);
		if (ii != null && (chooser != null && chooser.isChoseImage(ii))) {
			mCheckImage.setChecked(true);
			if (mDoShade != null)
				mDoShade.setVisibility(View.VISIBLE);
		} else {
			mCheckImage.setChecked(false);
			if (mDoShade != null)
				mDoShade.setVisibility(View.GONE);
		}
	}

	/**
	 * Empty hook for subclasses that draw an album-level check state.
	 */
	protected void updateGroupCheckState(Album album, View checkLayout) {
	}

	/**
	 * The album id is set as the view's tag, and the callback's reloadImage repeats the same
	 * thumbnail request with the same callback.
	 */
	private void loadAlbumImage(final Album album, View view, final int imgId) {
		final ImageView imageView = (ImageView) view.findViewById(imgId);
		imageView.setTag(album.albumId);
		task.loadAlbumThumbnail(album, new ImageSyncLoadCallBack(view, album.albumId, true, true, 1) {
			@Override
			protected void reloadImage() {
				task.loadAlbumThumbnail(album, this, imageView);
			}
		}, imageView);
	}

	/**
	 * view的ImageView上设置Long类型的id，用于标识是否进行重载。以imgId为匹配标识。
	 */
	private void loadImage(final ImageInfo ii, final View view, final int imgId, final ImageView imageView,
			final int default_drawable, boolean onScroll) {
		// The load is skipped only when both the main tag and the loaded-id tag equal this image
		// id; the loaded-id tag is cleared before each new request, so the skip needs it to have
		// been set again after a request for this id.
		Object objLoaded = imageView.getTag();
		if (objLoaded instanceof Long && (((Long) objLoaded).longValue() == ii._id)) {
			objLoaded = imageView.getTag(R.id.image_loaded_id_tag);
			if (objLoaded instanceof Long && (((Long) objLoaded).longValue() == ii._id)) {
				return;
			}
		}

		View viewId = view.findViewById(imgId);
		viewId.setTag(Long.valueOf(ii._id));
		imageView.setTag(R.id.image_loaded_id_tag, null);
		// The retry flag comes from isReTryImage, which subclasses can override; reloadImage
		// reissues the request into the same ImageView.
		task.loadThumbnail(ii, new ImageSyncLoadCallBack(view, Long.valueOf(ii._id), false, isReTryImage(), 1, ii) {
			@Override
			protected void reloadImage() {
				task.loadThumbnail(ii, this, imageView);
			}
		}, imageView, default_drawable, onScroll);
	}

	protected boolean isReTryImage() {
		return true;
	}

	/**
	 * getChooser creates a chooser for any album that lacks one, so counting also fills the
	 * chooser map.
	 */
	public int getSelectedCount() {
		int count = 0;
		for (Album album : groupData) {
			ImageChooser chooser = getChooser(album);
			if (chooser == null) {
				continue;
			}
			count += chooser.getChoiceCount();
		}
		return count;
	}

	public void setOnGroupCheckClickListener(OnCheckClickListener listener) {
		this.mGroupCheckClickListener = listener;
	}

	public void setOnImageCheckClickListener(OnCheckClickListener listener) {
		this.mImageCheckClickListener = listener;
	}

	/**
	 * Returns 0 unless exactly one image is chosen; the position comes from the chooser's stored
	 * ids, or else from scanning the loaded list and adding the album offset, e.g. offset 40 and
	 * list index 3 give 43.
	 */
	public int getImagePosition(Album album) {
		ImageChooser chooser = getChooser(album);
		int position = 0;
		if (chooser.getChoiceCount() != 1)
			return position;
		if (chooser.getChoiceImageIds() != null) {
			position = chooser.getChoiceImagePosition(chooser.getChoiceImageIds().get(0));
		} else {
			List<ImageInfo> list = album.getImagesList();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					ImageInfo image = list.get(i);
					if (chooser.isChoseImage(image)) {
						position = album.offset + i;
					}
				}
			}
		}
		return position;
	}

	/**
	 * Drops every chooser without refreshing the list.
	 */
	public void clearAllCheck() {
		choosers.clear();
	}

	/**
	 * When checking outside disk-upload mode, fully backed-up albums are skipped and unchecking
	 * affects every album; the toast shows only when no album was changed, e.g. when all albums
	 * are backed up or the list is empty.
	 */
	public void setCheckAll(boolean checked, boolean needToast) {
		if (groupData != null) {
			boolean hasBackupped = false;
			for (int i = 0; i < groupData.size(); i++) {
				Album group = groupData.get(i);
				if (checked && group.getBackupImagesCount() == group.getTotalImageCount() && !isDiskUpload) { // 一键备份情况下，已经备份过的图片不参与选择全部的操作
					continue;
				}
				hasBackupped = true;
				getChooser(group).setChooserMode(checked ? 2 : 0);
			}
			if (needToast && !hasBackupped)
				ToastUtil.showMessage(mContext, R.string.photo_no_backup_image);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Same as the two-argument form with the toast enabled.
	 */
	public void setCheckAll(boolean checked) {
		setCheckAll(checked, true);
	}

	/**
	 * A null list counts as all selected, and fully backed-up albums outside disk-upload mode
	 * count as selected; the loop also creates missing choosers.
	 */
	public boolean isSelectedAll() {
		if (groupData == null) {
			return true;
		}
		for (Album group : groupData) {
			ImageChooser chooser = getChooser(group);
			if (chooser == null
					|| ((group.getBackupImagesCount() == group.getTotalImageCount() && !isDiskUpload) ||
							chooser.isCheckedAll())) {
				continue;
			} else {
				return false;
			}
		}
		return true;
	}
}
