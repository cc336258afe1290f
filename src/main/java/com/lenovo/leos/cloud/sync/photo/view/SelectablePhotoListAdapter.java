/*
 * Expandable photo list adapter that shows day-grouped albums and tracks the backup state of each
 * image. Backup task events (add, cancel, finish, success) update the working and success lists
 * and the per-album counters in groupData. It then redraws either at once, when albums or images
 * were removed, or through a 500 ms debounced runnable on the main handler. Cell and group
 * rendering read the same lists to show running or backed-up badges. The lists and each album's
 * ImageChooser also decide which images may be selected: backed-up or in-progress images are
 * refused.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimelineAlbum;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SelectablePhotoListAdapter extends PhotoListAdapter {

	/**
	 * When true, finished images are removed from timeline albums instead of being counted as
	 * backed up; setInitInfo also passes the inverse to the helper.
	 */
	private boolean removeBackuped;
	/**
	 * The manual-backup badge is shown only when this is true and the adapter is not selectable.
	 */
	private boolean showManualView;

	/**
	 * Stays -1 until setInitInfo supplies a position.
	 */
	protected int trackPosition = -1;
	protected String trackPageName;
	private String trackAlbumName;

	/**
	 * Images whose backup task is running. Membership uses equals; it drives the running badge,
	 * hides the check overlay and blocks selection.
	 */
	private List<ImageInfo> workingImageInfoList = new ArrayList<ImageInfo>();
	/**
	 * Images whose backup finished while this adapter lived. Any equal ImageInfo rendered later is
	 * marked isBackup = 1 in initBackupImage.
	 */
	private List<ImageInfo> successImageInfoList = new ArrayList<ImageInfo>();
	protected Set<Long> reportedIdSet = new HashSet<Long>();
	/**
	 * May be null; when set it is told after every data-change notification from
	 * doNotifyDataChange.
	 */
	private BackupStatusListener backupStatusListener;

	private OnScrollStateChangedListener mOnScrollListener;
	
	public SelectablePhotoListAdapter(Context context,
			MediaQueryTask mediaQueryTask, ImageLoadTask imageLoadTask,
			boolean selectable) {
		super(context, mediaQueryTask, imageLoadTask, selectable, false);
	}

	public SelectablePhotoListAdapter(Context context,
			MediaQueryTask task, ImageLoadTask imageLoadTask,
			boolean reported, String baseAlbumId,
			BackupStatusListener backupStatusListener) {
		// The reported flag is passed on as the selectable flag of the four-argument constructor.
		this(context, task, imageLoadTask, reported);
		helper.setmAlbumType(7);
		helper.setBaseAlbumId(baseAlbumId);
		this.backupStatusListener = backupStatusListener;

	}

	@Override
	protected PagedPhotoHelper getPhotoHelper(MediaQueryTask mediaQueryTask) {
		return new PagedPhotoHelper(mediaQueryTask, refreshHandler, 3);
	}

	public void setInitInfo(boolean removeBackuped, String trackPageName,
			String trackAlbumName, int trackPosition) {
		this.removeBackuped = removeBackuped;
		this.trackPageName = trackPageName;
		this.trackAlbumName = trackAlbumName;
		this.trackPosition = trackPosition;
		// The helper includes backed-up photos exactly when they are not being removed from view.
		helper.setIsContainBackupedPhoto(!removeBackuped);
	}

	public interface BackupStatusListener {
		public void onTotalCountChanged();
	}

	/**
	 * A duplicate add returns before any counter moves, so one image raises workingBackupCount at
	 * most once per album.
	 */
	public void onImageTaskAdd(ImageInfo imageInfo) {
		if (!workingImageInfoList.contains(imageInfo)) {
			workingImageInfoList.add(imageInfo);
		} else {
			return;
		}
		boolean needRefresh = false;
		for (Album album : groupData) {
			// A timeline album must match both its base id and its album id; other albums match if
			// they hold the image or share its bucket id.
			if (album instanceof TimelineAlbum) {
				TimelineAlbum timelineAlbum = (TimelineAlbum) album;
				if (TextUtils.equals(timelineAlbum.baseAlbumId,
						imageInfo.uiBucketId)
						&& TextUtils.equals(timelineAlbum.albumId,
								imageInfo.bucketId)) {
					timelineAlbum.workingBackupCount++;
					needRefresh = true;
				}
			} else {
				// albumId is dereferenced directly, so every non-timeline album must have a
				// non-null albumId.
				if (album.imagesList.contains(imageInfo)
						|| album.albumId.equals(imageInfo.bucketId)) {
					album.workingBackupCount++;
					needRefresh = true;
				}
			}
		}
		if (needRefresh) {
			// Counter changes only alter badges, so the redraw is debounced rather than immediate.
			refreshOnDataSetChanged(false);
		}
	}

	public void onImageTaskCancel(ImageInfo imageInfo) {
		// Counters move only if the image was really working; each decrement is also guarded by >
		// 0, so a count never goes negative.
		boolean workingRemoved = workingImageInfoList.remove(imageInfo);
		if (!workingRemoved) {
			return;
		}
		boolean needRefresh = false;
		for (Album album : groupData) {
			if (album instanceof TimelineAlbum) {
				TimelineAlbum timelineAlbum = (TimelineAlbum) album;
				if (TextUtils.equals(timelineAlbum.baseAlbumId,
						imageInfo.uiBucketId)
						&& TextUtils.equals(timelineAlbum.albumId,
								imageInfo.bucketId)
						&& timelineAlbum.workingBackupCount > 0) {
					timelineAlbum.workingBackupCount--;
					needRefresh = true;
				}
			} else {
				if ((album.imagesList.contains(imageInfo)
						|| album.albumId.equals(imageInfo.bucketId))
						&& album.workingBackupCount > 0) {
					album.workingBackupCount--;
					needRefresh = true;
				}
			}
		}
		if (needRefresh) {
			refreshOnDataSetChanged(false);
		}
	}

	public void onImageTaskFinish(ImageInfo imageInfo) {
		// Removal from the working list comes first, so later renders drop the running badge even
		// if no album matches.
		workingImageInfoList.remove(imageInfo);
		if (!successImageInfoList.contains(imageInfo)) {
			successImageInfoList.add(imageInfo);
		}
		boolean countChanged = false;
		// set when the list structure changed and must be redrawn without delay
		boolean notifyNow = false;
		int allImageCount = 0;
		for (Iterator<Album> iterator = groupData.iterator(); iterator
				.hasNext();) {
			Album album = iterator.next();
			if (album instanceof TimelineAlbum) {
				TimelineAlbum timelineAlbum = (TimelineAlbum) album;
				if (TextUtils.equals(timelineAlbum.baseAlbumId,
						imageInfo.uiBucketId)
						&& TextUtils.equals(timelineAlbum.albumId,
								imageInfo.bucketId)) {
					// Clamped at zero in case the cancel path already decremented it.
					if (timelineAlbum.workingBackupCount > 0)
						timelineAlbum.workingBackupCount--;
					// In remove mode both counts are reset to the remaining list size, e.g. 5
					// images with one finished leaves total and images count at 4.
					if (removeBackuped) {
						timelineAlbum.imagesList.remove(imageInfo);
						timelineAlbum.setTotalImageCount(timelineAlbum.imagesList
								.size());
						timelineAlbum.setImagesCount(timelineAlbum
								.getTotalImageCount());
						notifyNow = true;
					} else {
						timelineAlbum.setBackupImagesCount(timelineAlbum
								.getBackupImagesCount() + 1);
					}
					countChanged = true;
				}
				// Checked for every timeline album, not only the matched one, so any empty
				// timeline album is dropped here.
				if (timelineAlbum.getTotalImageCount() <= 0) {
					iterator.remove();
					countChanged = true;
					notifyNow = true;
					// Timeline albums never reach the allImageCount sum, whether or not they are
					// removed.
					continue;
				}
			} else {
				if (album.imagesList.contains(imageInfo)
						|| album.albumId.equals(imageInfo.bucketId)) {
					if (album.workingBackupCount > 0)
						album.workingBackupCount--;
					// imagesCount drops only if the image was in the list, but the backup count
					// grows either way.
					boolean removed = album.imagesList.remove(imageInfo);
					if (removed)
						album.setImagesCount(album.getImagesCount() - 1);
					album.setBackupImagesCount(album.getBackupImagesCount() + 1);
					countChanged = true;
					notifyNow = true;
				}
				// Once backups reach the total, the remaining images are cleared, e.g. total 10
				// with 9 backed up becomes 10 >= 10, and the album is removed just below.
				if (album.getBackupImagesCount() >= album.getTotalImageCount()) {
					album.getImagesList().clear();
					album.setImagesCount(0);
				}
				if (album.getImagesCount() <= 0) {
					// Iterator.remove is needed because groupData is modified during iteration.
					iterator.remove();
					countChanged = true;
					notifyNow = true;
				}
				// Only non-timeline albums add to this sum; with only timeline albums in groupData
				// it stays 0 and onAllBackupFinish runs after each finish.
				allImageCount += album.getImagesCount();
			}
		}
		if (countChanged) {
			refreshOnDataSetChanged(notifyNow);
		}
		if (allImageCount <= 0) {
			onAllBackupFinish();
		}
	}

	/**
	 * Hook for subclasses, called when no non-timeline album has images left; empty here.
	 */
	protected void onAllBackupFinish() {

	}

	/**
	 * Both paths first cancel any pending runnable. The immediate path then notifies
	 * synchronously; the other re-arms a 500 ms delay, so a burst of events yields one redraw.
	 */
	private void refreshOnDataSetChanged(boolean changeNowWhenNoDelay) {
		if (changeNowWhenNoDelay) {
			HandlerHelper.getMainHandler().removeCallbacks(
					notifyDataChangeRunnable);
			doNotifyDataChange();
		} else {
			HandlerHelper.getMainHandler().removeCallbacks(
					notifyDataChangeRunnable);
			HandlerHelper.getMainHandler().postDelayed(
					notifyDataChangeRunnable, 500);
		}
	}

	private Runnable notifyDataChangeRunnable = new Runnable() {

		@Override
		public void run() {
			doNotifyDataChange();
		}
	};

	/**
	 * The adapter is refreshed before the listener, so a listener reading getTotalCount sees the
	 * updated groups.
	 */
	private void doNotifyDataChange() {
		notifyDataSetChanged();
		if (backupStatusListener != null)
			backupStatusListener.onTotalCountChanged();
	}

	/**
	 * No-op here: this adapter draws no video image overlay in this step.
	 */
	@Override
	protected void initVideoImg(View imgBox, ImageInfo imageInfo) {

	}

	/**
	 * No-op: image views are not reported from this adapter.
	 */
	@Override
	protected void reportImageView(ImageInfo imageInfo) {
	}

	@Override
	protected void onCheckClick(Album album, View checkBox) {
		// If all images are checked, mode 0 clears the album; otherwise mode 2 selects it.
		ImageChooser imageChooser = getChooser(album);
		if (imageChooser.isCheckedAll()) {
			imageChooser.setChooserMode(0);
		} else {
			imageChooser.setChooserMode(2);
			// If nothing ended up checked after mode 2, no image in the album could be chosen, and
			// a toast explains why.
			if (!imageChooser.isCheckedPart()) {
				ToastUtil.showMessage(mContext,
						R.string.photo_no_backup_image);
			}
		}
		updateGroupCheckState(album, checkBox);
		if (mGroupCheckClickListener != null) {
			mGroupCheckClickListener.onCheckClick(album);
		}
		// A full refresh is needed because every child cell of the album changes its check state.
		notifyDataSetChanged();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView) {
		if (convertView == null) {
			// Inflated without a parent; recycled views are reused as is.
			convertView = mInflater.inflate(
					R.layout.v4_photo_group_timeline_item_new, null);
		}
		updateGroupInfo(convertView, groupPosition, isExpanded);

		return convertView;
	}

	private void updateGroupInfo(View convertView, int groupPosition,
			boolean isExpanded) {
		final Album album = getGroup(groupPosition);
		// A missing group leaves a recycled view showing its previous content.
		if (album == null) {
			return;
		}
		updateGroupText(convertView, album);
		updateCheckGroup(convertView, album);
	}

	public void updateGroupText(View convertView, Album album) {
		if (album instanceof TimelineAlbum) {
			final TimelineAlbum timelineAlbum = (TimelineAlbum) album;
			TextView group_item_day = (TextView) convertView.findViewById(R.id.photo_group_item_day);
			TextView group_item_year = (TextView) convertView.findViewById(R.id.photo_group_item_year);
			// yyyyMMdd yields eight digits: characters 0-4 are the year, 4-6 the month and 6-8 the
			// day, which the substrings below cut out.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");  
			String time = formatter.format(timelineAlbum.timeline);
			// The length check guards the fixed substring offsets; any other result hides the
			// whole time header.
			if(time != null && time.length()==8){
				String day = time.substring(6, 8);
				String month = time.substring(4, 6);
				String year = time.substring(0, 4);
				
				if(isToday(year, month, day)) {
					group_item_day.setText(mContext.getResources().getString(R.string.v6_today));
					group_item_year.setVisibility(View.GONE);
				} else if(isYesToday(year, month, day)) {
					group_item_day.setText(mContext.getResources().getString(R.string.v6_yesterday));
					group_item_year.setVisibility(View.GONE);
				} else {
					// Older days show month and day text with the year line made visible.
					group_item_day.setText(month+mContext.getResources().getString(R.string.v61_month)+day+mContext.getResources().getString(R.string.photo_time_group_item_day));
					group_item_year.setVisibility(View.VISIBLE);
					group_item_year.setText(year+mContext.getResources().getString(R.string.v61_year));
					group_item_year.setVisibility(View.VISIBLE);
				}
				convertView.findViewById(R.id.photo_group_time_item).setVisibility(View.VISIBLE);
			}else {
				convertView.findViewById(R.id.photo_group_time_item).setVisibility(View.GONE);
			}
		} else {
			// Non-timeline albums have no date, so the time header is hidden.
			convertView.findViewById(R.id.photo_group_time_item).setVisibility(View.GONE);
		}
	}

	private void updateCheckGroup(View convertView, final Album album) {
		CheckBox checkBox = (CheckBox) convertView
				.findViewById(R.id.photo_group_item_select);
		if (selectable) {
			updateGroupCheckState(album, checkBox);
			// A new click listener is set on each bind so the recycled checkbox acts on the album
			// now shown.
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onCheckClick(album, v);
				}
			});
			checkBox.setVisibility(View.VISIBLE);
		} else {
			checkBox.setVisibility(View.GONE);
		}
	}

	@Override
	protected void updateGroupCheckState(Album album, View v) {
		if (v instanceof CheckBox) {
			CheckBox checkBox = (CheckBox) v;
			ImageChooser imageChooser = getChooser(album);
			// Checked only if all are chosen and at least one choice exists, so an album with
			// nothing selectable stays unchecked.
			checkBox.setChecked(imageChooser.isCheckedAll()
					&& imageChooser.getChoiceCount() > 0);
		}
	}

	@Override
	protected void initState(int groupPosition, View child, ImageInfo imageInfo) {
		// The parent sets the base cell state first; backup badges are then layered on top.
		super.initState(groupPosition, child, imageInfo);
		initBackupImage(child, imageInfo);
	}

	private void initBackupImage(View child, ImageInfo imageInfo) {
		TextView imgBackup = (TextView) child
				.findViewById(R.id.item_backup_image);
		TextView imgManualBackup = (TextView) child
				.findViewById(R.id.item_manualbackup_image);
		ImageView imgRestoreRunning = (ImageView) child
				.findViewById(R.id.restore_running);
		View videoDurationLayout = child
				.findViewById(R.id.video_duration_layout);
		RelativeLayout relativeLayoutCheck = (RelativeLayout) child.findViewById(R.id.item_check_relative);
		RelativeLayout relativeLayoutShade = (RelativeLayout) child.findViewById(R.id.item_check_shade);

		// Every badge is reset first because cells are recycled and may carry another image's
		// badges.
		imgBackup.setVisibility(View.GONE);
		imgManualBackup.setVisibility(View.GONE);
		imgRestoreRunning.setVisibility(View.GONE);
		videoDurationLayout.setVisibility(View.GONE);

		if (imageInfo != null) {
			// A finished image is flagged here so the backed-up branch below applies to it.
			if (successImageInfoList.contains(imageInfo)) {
				imageInfo.isBackup = 1;
			}
			// In disk-upload mode no backup badges or video duration are shown.
			if (!isDiskUpload) {
				if (imageInfo.isBackuped()) {
					imgRestoreRunning
							.setImageResource(R.drawable.photo_image_backuped);
					imgRestoreRunning.setVisibility(View.VISIBLE);
				} else {
					if (showManualView && imageInfo.needManualBackup()
							&& !selectable)
						imgManualBackup.setVisibility(View.VISIBLE);
					if (workingImageInfoList.contains(imageInfo)) {
						// In selectable mode a working image loses its check overlay, so it cannot
						// be toggled while uploading.
						if (selectable) {
							relativeLayoutCheck.setVisibility(View.GONE);
							relativeLayoutShade.setVisibility(View.GONE);
						}
						imgRestoreRunning
								.setImageResource(R.drawable.photo_running_backup);
						imgRestoreRunning.setVisibility(View.VISIBLE);
					} else {
						imgRestoreRunning.setVisibility(View.GONE);
					}
				}

				// The duration is shown only when neither the manual badge nor the check overlay
				// is visible, so they never overlap.
				if (imageInfo instanceof VideoImageInfo
						&& imgManualBackup.getVisibility() != View.VISIBLE && relativeLayoutCheck.getVisibility() != View.VISIBLE) {
					setVideoDuration(child, imageInfo.duration);
				}
			}
		}
	}

	public void setShowManualView(boolean showManualView) {
		this.showManualView = showManualView;
	}

	@Override
	public int getSelectedCount() {
		int selectedCount = 0;
		for (Album album : groupData) {
			ImageChooser chooser = getChooser(album);
			if (chooser == null) {
				continue;
			}
			selectedCount += chooser.getChoiceCount();
		}
		return selectedCount;
	}

	@Override
	protected void setListener(final int groupPosition, final int iLooper,
			final int imagePosition, final View child, final ImageInfo imageInfo) {
		final CheckBox checkBox = (CheckBox) child
				.findViewById(R.id.item_check_image);
		RelativeLayout relativeLayout = (RelativeLayout) child
				.findViewById(R.id.item_check_relative);
		ImageView imageItem = (ImageView) child.findViewById(R.id.item_image);

		// A tap on the check area toggles selection and may show a toast for refused images.
		relativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onCheckClick(groupPosition, iLooper, imagePosition, child,
						checkBox, imageInfo, true);
			}
		});

		if (mClickListener != null)
			imageItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// In selectable mode a tap on the image toggles selection instead of opening
					// it.
					if (selectable) {
						onCheckClick(groupPosition, iLooper,
								imagePosition, child, checkBox, imageInfo, true);
						return;
					}
					Album album = getGroup(groupPosition);
					if (album != null)
						mClickListener.onImageClick(album, getImagePosition(iLooper, imagePosition));
				}
			});
		if (mLongClickListener != null) {
			imageItem.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(final View view) {
					// In non-selectable mode the listener is told first. The toggle is then posted
					// to the view's queue so it runs after this event, with toasts suppressed.
					if (!selectable) {
						mLongClickListener.onImageLongClick(null, null, -1);
						view.post(new Runnable() {
							@Override
							public void run() {
								onCheckClick(groupPosition, iLooper,
										imagePosition, child, checkBox,
										imageInfo, false);
							}
						});
					}
					// Returning true consumes the long press in both modes, so no normal click
					// follows it.
					return true;
				}
			});
		}
	}

	private void onCheckClick(int groupPosition, int iLooper, int imagePosition, View v, CheckBox checkBox, ImageInfo imageInfo, boolean showInfo) {
		Album album = getGroup(groupPosition);
		if (album == null) {
			return;
		}

		ImageChooser imageChooser = getChooser(album);

		// Backed-up images are refused, with a toast only when showInfo is set; running images
		// below are refused silently.
		if (!isDiskUpload && imageInfo.isBackuped()) {
			if (showInfo) {
				if (imageInfo instanceof VideoImageInfo)
					ToastUtil.showMessage(mContext,
							R.string.video_is_backuped);
				else
					ToastUtil.showMessage(mContext,
							R.string.photo_list_is_backuped);
			}
			return;
		}
		if (workingImageInfoList.contains(imageInfo)) {
			return;
		}
		// Selection toggles: a chosen image is unchosen, otherwise it is chosen with its flat
		// position from getImagePosition.
		if (imageChooser.isChoseImage(imageInfo)) {
			imageChooser.unChooseImage(imageInfo);
		} else {
			imageChooser.chooseImage(imageInfo, getImagePosition(iLooper, imagePosition));
		}

		updateCheckState(groupPosition, imageInfo, v, checkBox);
		notifyDataSetChanged();
		if (mImageCheckClickListener != null) {
			// The group is looked up again after the refresh before it is passed to the listener.
			Album tempAlbum = getGroup(groupPosition);
			if (tempAlbum != null) {
				mImageCheckClickListener.onCheckClick(tempAlbum);
			}
		}
	}

	/**
	 * Empty: choosers are not restored through this method.
	 */
	public void initChoosers(ArrayList<ImageChooser> choosers) {

	}

	@Override
	public boolean isOnScroll() {
		// Always reports not scrolling.
		return false;
	}

	/**
	 * Returns 0 when groupData is null; otherwise sums getTotalImageCount over all albums.
	 */
	public int getTotalCount() {
		if (groupData != null) {
			int totalCount = 0;
			for (Album album : groupData) {
				totalCount += album.getTotalImageCount();
			}
			return totalCount;
		}
		return 0;
	}

	/**
	 * Marks one image as backed up, removes it from its chooser and raises its album's backup
	 * count. The working list and workingBackupCount are left unchanged.
	 */
	public void onBackupSuccess(String albumId, long imageId) {
		boolean isBucketNull = TextUtils.isEmpty(albumId);
		Album albumAffect = null;
		ImageInfo imageAffect = null;
		if (!isBucketNull) {
			// only the first album with a matching id is searched
			for (Album album : groupData) {
				// The search stops after the first album with this id, whether or not the image
				// was found.
				if (!albumId.equals(album.albumId)) {
					continue;
				}

				for (ImageInfo imageInfo : album.imagesList) {
					if (imageInfo._id != imageId) {
						continue;
					}
					albumAffect = album;
					imageAffect = imageInfo;
					break;
				}
				break;
			}
		} else {
			// Without an album id, break leaves only the inner loop, so all albums are searched
			// and the last match wins.
			for (Album album : groupData) {
				for (ImageInfo imageInfo : album.imagesList) {
					if (imageInfo._id != imageId) {
						continue;
					}
					albumAffect = album;
					imageAffect = imageInfo;
					break;
				}
			}
		}
		if (imageAffect != null) {
			ImageChooser chooser = getChooser(albumAffect);
			imageAffect.isBackup = 1;
			if (chooser.isChoseImage(imageAffect)) {
				chooser.unChooseImage(imageAffect);
			}
			albumAffect.setBackupImagesCount(albumAffect
					.getBackupImagesCount() + 1);
			// The redraw is immediate, not debounced, since selection and badges both change.
			notifyDataSetChanged();
			if (mImageCheckClickListener != null) {
				mImageCheckClickListener.onCheckClick(albumAffect);
			}
		}
	}

	// Adapter 滚动监听
	public void setOnScrollListener(OnScrollStateChangedListener onScrollListener) {
		this.mOnScrollListener = onScrollListener;
	}

	public interface OnScrollStateChangedListener {
		public void onScrollStateChanged(AbsListView view, int scrollState);
	}
	/**
	 * The parent handles the scroll state first, then the optional external listener receives the
	 * same arguments.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		super.onScrollStateChanged(view, scrollState);
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}
}
