/*
 * A local photo list adapter in which every row shows a backup marker, and a tap on the whole row
 * toggles selection. Rows for backed-up images refuse selection and show a toast instead. Unlike
 * the grid version, the backed-up check here does not depend on isDiskUpload. checkAll uses the
 * chooser's mode 2 and falls back to mode 0 with a toast when nothing ends up chosen.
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
 * 本地相片列表适配器
 * 
 *
 */
public class LocalStatablePhotoListAdapterV2 extends StatablePhotoListAdapterV2 {	
	
	/**
	 * Hands the MediaManager variant straight to the base class.
	 */
	public LocalStatablePhotoListAdapterV2(Context context,
			MediaQueryTask queryTask, MediaManager mediaManager) {
		super(context, queryTask,mediaManager);
	}
	
	/**
	 * Hands the ImageLoadTask variant straight to the base class.
	 */
	public LocalStatablePhotoListAdapterV2(Context context,
			MediaQueryTask queryTask, ImageLoadTask imageLoadTask) {
		super(context, queryTask, imageLoadTask);
	}
	

	/**
	 * Adds the backup marker after the base binding has run.
	 */
	@Override
	protected void initState(ImageViewHolder viewHolder, final ImageInfo image) {
		super.initState(viewHolder, image);
		// 初始化备份状态
		initBackupImage(viewHolder, image);
	}

	/**
	 * Hides the marker before a row view is reused, so no stale badge is left behind.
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
		// Without an image, the marker stays hidden.
		if (image == null) {
			viewHolder.backupView.setVisibility(View.GONE);
			return;
		}
		// Here the marker depends only on the image's own backed-up flag.
		if (image.isBackuped()) {
			viewHolder.backupView.setVisibility(View.VISIBLE);
			return;
		}
		viewHolder.backupView.setVisibility(View.GONE);
	}

	@Override
	protected void setListener(
			final int albumPosition, final int positionInAlbum, final View contentView,
			final ImageInfo image) {

		// The base listeners are set first. The row's click handler set below then replaces any
		// click handler the base put on contentView.
		super.setListener(albumPosition, positionInAlbum, contentView, image);

		contentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clicks do nothing until an album is bound.
				if (LocalStatablePhotoListAdapterV2.this.mAlbum == null) {
					return;
				}

				// A backed-up item cannot be selected; the tap shows a video or photo toast and
				// returns early.
				if (image.isBackuped()) {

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
					// Toggles the image: it is removed if already chosen, otherwise it is added.
					mChooser.unChooseImage(image);
				} else {
					mChooser.chooseImage(image);
				}

				// 更新界面
				mCheckNumberChangedListener.change();
				// The count listener is told before the list redraws, so any counter and the check
				// marks change together.
				notifyDataSetChanged();
			}
		});

	}

	/**
	 * 全选相册
	 */
	@Override
	public void checkAll(boolean checkedAll) {

		// Mode 2 is tried first. An empty result is treated as "nothing can be picked".
		if (checkedAll) {
			mChooser.setChooserMode(2);
			if (mChooser.getChoiceCount() == 0) {
				// Reverts to mode 0 so no partial state is left, then tells the user there is
				// nothing to select.
				mChooser.setChooserMode(0);
				ToastUtil.showMessage(mContext, R.string.photo_no_backup_image);
			}
		} else {
			// Unchecking all returns to mode 0.
			mChooser.setChooserMode(0);
		}
		// Refreshes every row in every branch.
		notifyDataSetChanged();
	}

	
}
