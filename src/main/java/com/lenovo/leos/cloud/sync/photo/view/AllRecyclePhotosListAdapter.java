/*
 * Shows photos grouped by day, with a header that gives the date parsed from the album id and the
 * days left for that group, and rows that each hold a fixed number of square image cells. Tapping
 * a cell, long-pressing it or tapping its check overlay changes the shared selection held in
 * choosers. The per-image and per-group checkboxes both read that selection. After every selection
 * change the code calls mCheckClickListener.onChange() and then notifyDataSetChanged(), so all
 * visible rows and headers redraw from the same state. Cells are inflated once per row in
 * initChildView and refilled in updateChildView, which skips listeners and image loads while the
 * list is scrolling.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ErrorImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;

import java.util.HashSet;
import java.util.Set;

public class AllRecyclePhotosListAdapter extends AllPhotosListAdapter {
	private String trackPageName;
	private int trackPosition;
	/**
	 * Holds the image ids passed to reportImageView. The set is private and is only ever added to,
	 * so it keeps each id once and grows for the adapter's lifetime.
	 */
	private Set<Long> reportedIdSet = new HashSet<Long>();
	

	public AllRecyclePhotosListAdapter(Context context,
			MediaQueryTask mediaQueryTask, ImageLoadTask imageTask,
			boolean isLoadVideoThumbnail, boolean onGoing) {
		super(context, mediaQueryTask, imageTask, isLoadVideoThumbnail, onGoing,
				2);
	}
	
	/**
	 * Only switches the chooser's mode and redraws; the bind methods then reread the selection for
	 * the per-image and group checkboxes.
	 */
	public void setCheckAll(boolean isCheckAll){
		if (isCheckAll){
			choosers.setChooserMode(1);
		}
		else {
			choosers.setChooserMode(0);
		}
		notifyDataSetChanged();
	}
	
	
	
	@Override
	protected void updateGroupText(View viewHolder, Album currentalbum) {
		TextView daymTextView = (TextView) viewHolder
				.findViewById(R.id.photo_group_item_day);
		TextView yearTextView = (TextView) viewHolder
				.findViewById(R.id.photo_group_item_year);
		String strAlbumId = currentalbum.albumId;
		// Reads the album id as an eight-character date: characters 0–3 are the year, 4–5 the
		// month and 6–7 the day. A null id or any other length hides the whole time header.
		if (strAlbumId != null && strAlbumId.length() == 8) {

			String day = strAlbumId.substring(6, 8);
			String month = strAlbumId.substring(4, 6);
			String year = strAlbumId.substring(0, 4);
			if (isToday(year, month, day)) {
				daymTextView.setText(mContext.getResources().getString(
						R.string.v6_today));
				yearTextView.setVisibility(View.GONE);
			} else if (isYesToday(year, month, day)) {
				daymTextView.setText(mContext.getResources().getString(
						R.string.v6_yesterday));
				yearTextView.setVisibility(View.GONE);
			} else {
				daymTextView.setText(month
						+ mContext.getResources().getString(
								R.string.v61_month)
						+ day
						+ mContext.getResources().getString(
								R.string.photo_time_group_item_day));
				yearTextView.setVisibility(View.VISIBLE);
				yearTextView.setText(year
						+ mContext.getResources().getString(R.string.v61_year));
			}
			viewHolder.findViewById(R.id.photo_group_time_item).setVisibility(
					View.VISIBLE);
		} else {
			viewHolder.findViewById(R.id.photo_group_time_item).setVisibility(
					View.GONE);
		}
	}

	@Override
	protected void updateChildView(int groupPosition, int childPosition,
			View viewHolder) {

		ViewGroup rl = (ViewGroup) viewHolder.findViewById(R.id.photo_grid1);
		// Each cell is reset to visible and cleared first, because row views are recycled and may
		// still carry the previous row's state.
		for (int imagePosition = 0; imagePosition < DEFAULT_ROW_IMAGE; imagePosition++) {
			View item = rl.getChildAt(imagePosition);
			item.setVisibility(View.VISIBLE);
			clearViewState(item);

			// Cells past the group's last image become INVISIBLE rather than GONE, so the
			// remaining cells keep their width and grid position.
			if (isOutOfImageBounds(groupPosition, childPosition, imagePosition)) {
				item.setVisibility(View.INVISIBLE);
			} else {
				final ImageInfo info = getChildImage(groupPosition,
						childPosition, imagePosition);
				if (info != null && !(info instanceof ErrorImageInfo)) {
					// While scrolling, only the check state is applied; the image load and the
					// listeners wait for a bind made when isOnScroll is false.
					if (!isOnScroll) {
						LogHelper.d("chenmingdebug", "groupPosition:"
								+ groupPosition + "childPosition:"
								+ childPosition + "imagePosition:"
								+ imagePosition + "info.dataPath:"
								+ info.dataPath);
						loadImage(info, item, R.id.item_image);
						setListener(groupPosition,childPosition,imagePosition,item,info);
					}
					initState(groupPosition, item, info);
				}
			}
		}
	}
	
	
	/**
	 * Binds three listeners to each cell. The click position is the image's index across all
	 * groups: the images in earlier groups, plus the row times the cells per row, plus the cell.
	 * With four cells per row and earlier groups of 7 and 5 images, row 2 cell 1 gives 12 + 2*4 +
	 * 1 = 21. Group 0 adds nothing, the same as the loop running zero times.
	 */
	protected void setListener(final int groupPosition,final int childPosition,final int imagePosition,final View item,final ImageInfo info){
		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position;
				if (groupPosition == 0) {
					position = childPosition * DEFAULT_ROW_IMAGE
							+ imagePosition;
				} else {
					int plusPosition = 0;
					for (int index = 0; index < groupPosition; index++) {
						plusPosition += getGroup(index).imagesList.size();
					}
					position = childPosition * DEFAULT_ROW_IMAGE
							+ imagePosition + plusPosition;
				}
				// In check mode a tap toggles the selection instead of opening the image.
				if (showCheck) {
					checkRelayoutClick(info, item, childPosition,
							groupPosition, imagePosition);
				} else if (onImageClicklistener != null) {
					onImageClicklistener.onImageClick(loadAlbum, info,
							position);
				}
			}
		});
		item.findViewById(R.id.item_check_relative).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkRelayoutClick(info, item, childPosition,
						groupPosition, imagePosition);
			}
		});
		// Returning true consumes the long press, so the plain click does not also fire. The long
		// press both notifies the listener and toggles this image.
		if (onImageLongClicklistener != null) {
			item.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					onImageLongClicklistener.onImageLongClick();
					checkRelayoutClick(info, item, childPosition,
							groupPosition, imagePosition);
					return true;
				}
			});
		}
	}
	
	/**
	 * Toggles one image in the shared selection and, when adding, stores the in-group position
	 * from getImagePosition. It then updates this cell's checkbox at once and redraws the list so
	 * the group header checkbox catches up.
	 */
	private void checkRelayoutClick(ImageInfo info, View item, int childPosition, int groupPosition, int imagePosition){
		if (choosers.isChoseImage(info)) {
			choosers.unChooseImage(info);
		} else {
			choosers.chooseImage(info,
					getImagePosition(childPosition,
							imagePosition));
		}
		CheckBox checkBox = (CheckBox) item.findViewById(R.id.item_check_image);
		updateCheckState(groupPosition, info, item, checkBox);
		mCheckClickListener.onChange();
		notifyDataSetChanged();
	}

	@Override
	protected void initChildView(View viewHolder) {
		/**
		 * init View
		 */
		View childContainer = viewHolder.findViewById(R.id.photo_grid1);
		// Each cell is a square whose side is the screen width divided by the cells per row; for
		// example, 1080 px over 4 cells gives 270 × 270, and any integer remainder goes unused.
		// The 1 px left and top padding forms the gaps between cells.
		for (int childIndex = 0; childIndex < this.getDefaultRowImage(); childIndex++) {
			View child = mInflater.inflate(R.layout.v4_photo_list_grid_item,
					null);
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(dm.widthPixels
					/ this.getDefaultRowImage(),
					dm.widthPixels / this.getDefaultRowImage());
			child.setLayoutParams(params);
			child.setPadding(1, 1, 0, 0);
			((ViewGroup) childContainer).addView(child);
		}

	}

	@Override
	protected void updateCheckGroup(View viewHolder,
			final Album currentalbum) {

		TextView remainTv = (TextView) viewHolder.findViewById(R.id.photo_group_item_showday);
		// The remaining-days label comes from the first image only, so the whole group shows that
		// image's count. A missing or empty list hides the label.
		if (currentalbum != null && currentalbum.imagesList != null
				&& !currentalbum.imagesList.isEmpty()) {
			remainTv
					.setText(mContext.getString(R.string.v53_photo_recyle_remain_day,
							currentalbum.imagesList.get(0).remainDay));
			remainTv.setVisibility(View.VISIBLE);
		} else {
			remainTv.setVisibility(View.GONE);
		}
		
		
		CheckBox checkBox = (CheckBox) viewHolder
				.findViewById(R.id.photo_group_item_select);
		if (showCheck) {
			checkBox.setVisibility(View.VISIBLE);

			// With no album or image list, the checkbox stays visible but gets no listener, so
			// toggling it changes no selection.
			if (currentalbum == null || currentalbum.imagesList == null) {
				checkBox.setOnCheckedChangeListener(null);
				return;
			}

			// An empty image list leaves this true, so such a group shows as checked.
			boolean isCkeckedAll = true;
			for (ImageInfo info : currentalbum.imagesList) {
				if (!choosers.isChoseImage(info)) {
					isCkeckedAll = false;
					break;
				}
			}

			// Detach the listener so setting the initial state does not trigger it
			checkBox.setOnCheckedChangeListener(null);
			// The box is checked when every image in this group is chosen or when the chooser
			// reports check-all. It is unchecked only when neither holds.
			boolean toBeChange = true;
			if (!isCkeckedAll && !choosers.isCheckedAll()) {
				toBeChange = false;
			}
			checkBox.setChecked(toBeChange);

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Applies the new state to each image in the group, touching only images whose
					// state differs, then notifies and redraws once for the whole group.
					if (currentalbum != null && currentalbum.imagesList != null) {
						for (ImageInfo info : currentalbum.imagesList) {
							if (isChecked) {
								if (!choosers.isChoseImage(info)) {
									choosers.chooseImage(info);
								}
							} else {
								if (choosers.isChoseImage(info)) {
									choosers.unChooseImage(info);
								}
							}
						}
						mCheckClickListener.onChange();
						notifyDataSetChanged();
					}
				}
			});

		} else {

			checkBox.setVisibility(View.GONE);

		}

	}

	/**
	 * Pages the query through helper using the adapter's own mContext; the context argument is not
	 * used.
	 */
	@Override
	protected void loadImages(Context context, long offset, long defaultCount) {
		helper.loadPagedImages(mContext, offset, defaultCount);
	}
	
	public void setInitInfo(String pageName, int pageIndex) {
		this.trackPageName = pageName;
		this.trackPosition = pageIndex;
	}
	
	/**
	 * Each id is recorded once; viewing the same image again adds nothing.
	 */
	@Override
	protected void reportImageView(ImageInfo info) {
		if (!reportedIdSet.contains(info._id)) {
			reportedIdSet.add(info._id);
		}
	}
	


}
