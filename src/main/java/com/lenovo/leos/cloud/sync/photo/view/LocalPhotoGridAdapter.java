/*
 * Extends the photo grid adapter so each cell shows a backup marker and so backed-up items cannot
 * be picked. initState and clearState are paired: one shows or hides backupView for the bound
 * image, the other hides it before a cell is reused. setListener wires the check area so that a
 * tap flips the image in mChooser, tells the count listener and redraws the grid. checkAll
 * switches the chooser's mode and drops back to mode 0, with a toast, if that selects nothing.
 * Whenever isDiskUpload is true, the backup flag is ignored for both the marker and the selection
 * check.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.view.View;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;

/**
 * 相片列表Adapter
 *
 */
public class LocalPhotoGridAdapter extends PhotoGridAdapter {

	/**
	 * Builds the adapter around a MediaManager and hands both tasks to the base class unchanged.
	 */
	public LocalPhotoGridAdapter(Context context, MediaQueryTask queryTask,
			MediaManager mediaManager) {
		super(context, queryTask, mediaManager);
	}

	public LocalPhotoGridAdapter(Context context, MediaQueryTask queryTask,
			ImageLoadTask imageLoadTask) {
		// Unlike the other constructor, this one takes an ImageLoadTask and passes false as the
		// base class's extra flag.
		super(context, queryTask, imageLoadTask,false);
	}

	/**
	 * Runs the base binding first, then adds the backup marker on top of it.
	 */
	@Override
	protected void initState(ImageViewHolder viewHolder, ImageInfo image) {
		super.initState(viewHolder, image);
		// 初始化备份状态
		initBackupImage(viewHolder, image);
	}
	
	/**
	 * Hides the marker so a recycled cell never keeps the badge of the image it showed before.
	 */
	@Override
	protected void clearState(ImageViewHolder viewHolder) {
		super.clearState(viewHolder);
		// 清空备份状态
		viewHolder.backupView.setVisibility(View.GONE);
	}

	// 初始化备份状态
	private void initBackupImage(final ImageViewHolder viewHolder,
			final ImageInfo image) {
		// A cell with no image never shows the marker.
		if (image == null) {
			viewHolder.backupView.setVisibility(View.GONE);
			return;
		}
		// The marker is shown only when both hold: isDiskUpload is false and the image reports
		// that it is backed up. In every other case the marker is hidden.
		if (!isDiskUpload && image.isBackuped()) {
			viewHolder.backupView.setVisibility(View.VISIBLE);
			return;
		}
		viewHolder.backupView.setVisibility(View.GONE);
	}

	/**
	 * The base listeners are set first, and then the check area's click handler is replaced by
	 * this one.
	 */
	@Override
	protected void setListener(
			final int albumPosition,
			final int positionInAlbum,
			final ImageViewHolder viewHolder,
			final ImageInfo image) {

		super.setListener(albumPosition, positionInAlbum, viewHolder,image);

		// 为checkRelayout 设置点击事件
		viewHolder.checkRelayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Taps are ignored until an album has been bound to the adapter.
				if (LocalPhotoGridAdapter.this.mAlbum == null) {
					return;
				}

				// This uses the same condition as the marker, so a tap on a marked item only shows
				// a toast, with a separate text for videos, and leaves the selection unchanged.
				if (!isDiskUpload && image.isBackuped()) {

					if (image instanceof VideoImageInfo) {
						ToastUtil.showMessage(mContext,
								R.string.video_is_backuped);
					} else {
						ToastUtil.showMessage(mContext,
								R.string.photo_list_is_backuped);
					}
					return;
				}

				// 选择或取消选择
				if (mChooser.isChoseImage(image)) {
					// The tap toggles: an image that is already chosen is removed, and any other
					// image is added.
					mChooser.unChooseImage(image);
				} else {
					mChooser.chooseImage(image);
				}

				// 更新界面
				mCheckNumberChangedListener.change();
				// The count listener is told first, then every visible cell is rebound so that the
				// check states match mChooser.
				notifyDataSetChanged();

			}
		});
		// The image tap is wired only when a listener is registered. It forwards the album, the
		// image and the album position.
		if (mLongClickListener != null) {
			viewHolder.imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mLongClickListener.onImageLongClick(mAlbum, image,
							albumPosition);
				}
			});
		}

	}

	/**
	 * 全选相册
	 */
	@Override
	public void checkAll(boolean checkedAll) {

		// Selecting all sets mode 2 and then reads the resulting choice count.
		if (checkedAll) {
			mChooser.setChooserMode(2);
			// If mode 2 chose nothing (for example, every item is excluded), the chooser goes back
			// to mode 0 and a toast explains why the boxes stay clear.
			if (mChooser.getChoiceCount() == 0) {
				mChooser.setChooserMode(0);
				ToastUtil.showMessage(mContext, R.string.photo_no_backup_image);
			}
		} else {
			// Clearing the selection simply returns to mode 0.
			mChooser.setChooserMode(0);
		}
		// The grid is redrawn in every branch so the check boxes follow the new mode.
		notifyDataSetChanged();
	}

}
