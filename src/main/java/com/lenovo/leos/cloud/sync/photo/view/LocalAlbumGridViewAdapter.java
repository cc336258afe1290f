/*
 * Adapts the local album grid so each cell shows the album's backup status and the first cover
 * image, on top of the layout and name handling in BaseGridViewAdapter. Backup tasks report
 * through onImageTaskAdd, onImageTaskCancel and onImageTaskFinish. These keep two shared lists:
 * images still being worked on, and images that have finished. getView reads the working list to
 * choose between a "working" label and a count label. Finishing also bumps the matching album's
 * backup count. Every change goes through refreshOnDataSetChanged, which collapses bursts of
 * callbacks into one redraw 500 ms later on the main handler.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.CommonUtils;
import com.lenovo.leos.cloud.sync.UIv5.view.RadiusImageView;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;

import java.util.ArrayList;
import java.util.List;

public class LocalAlbumGridViewAdapter extends BaseGridViewAdapter {
	/**
	 * Images whose backup task has been added but has neither finished nor been cancelled; an
	 * album counts as working while any entry here has its uiBucketId.
	 */
	private List<ImageInfo> workingImageInfoList = new ArrayList<ImageInfo>();
	/**
	 * Images already counted as finished, so a repeated finish callback for the same image (by
	 * equals) does not raise an album's backup count twice.
	 */
	private List<ImageInfo> successImageInfoList = new ArrayList<ImageInfo>();

	/**
	 * Posted by refreshOnDataSetChanged; kept as one instance so a pending post can be removed
	 * before a new one is queued.
	 */
	private Runnable notifyDataChangeRunnable = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};

	public LocalAlbumGridViewAdapter(Context context, List<Album> albums, ImageLoadTask imageLoadTask) {
		super(context, albums, imageLoadTask);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		Album album = getItem(position);
		RadiusImageView imageView1 = (RadiusImageView) convertView.findViewById(R.id.photo_image_1);
		if (album != null) {

			TextView signText = (TextView) convertView.findViewById(R.id.cloud_photo_sign_text);
			ImageView workingIcon = (ImageView) convertView.findViewById(R.id.backup_working);

			// The working state takes priority over the counts. The count label is shown only when
			// no task for this album is in progress.
			if (isAlbumWorking(album)) {
				signText.setText(R.string.photo_group_bakcup_working);
				workingIcon.setVisibility(View.VISIBLE);
			} else {
				int total = album.getTotalImageCount();
				int backuped = album.getBackupImagesCount();
				// Shows how many images are still not backed up out of the total; for example
				// total 10 and backuped 7 passes "3" and "10" to the format string.
				if (backuped < total) {
					signText.setText(context.getString(R.string.photo_group_some_backuped, String.valueOf(total - backuped), String.valueOf(total)));
				} else {
					signText.setText(context.getString(R.string.photo_group_all_backuped, String.valueOf(total)));
				}
				workingIcon.setVisibility(View.GONE);
			}

			if (album.coverImageList.size() > 0) {
				// Builds a separate Album for loadImage, whose id has "-01" appended (album "42"
				// becomes "42-01"), and whose index path is the first cover image's data path.
				Album indexAlbum = new Album();
				indexAlbum.albumId = album.albumId + "-01";
				indexAlbum.coverImage = album.coverImageList.get(0);
				indexAlbum.indexImagePath = indexAlbum.coverImage.dataPath;
				loadImage(indexAlbum, imageView1, R.drawable.default_photo_clip);
				imageView1.setVisibility(View.VISIBLE);
			} else {
				imageView1.setVisibility(View.GONE);
			}

		} else {
			// With no album at this position, only the first image view is reset to the
			// placeholder; the status label and working icon are left as the recycled view had
			// them.
			imageView1.setImageResource(R.drawable.default_photo_clip);
		}

		return convertView;
	}

	@Override
	protected int getViewResId() {
		return R.layout.v6_local_album_layout;
	}

	@Override
	protected void setAlbumName(Album album, TextView text) {
		text.setText(CommonUtils.decorateAlbumName(context, album.albumName));
	}

	@Override
	protected void initVideoImg(View convertView, Album album) {
	}

	/**
	 * Linear scan of the working list. TextUtils.equals treats two nulls as equal, so an image
	 * with no uiBucketId matches an album with a null albumId.
	 */
	private boolean isAlbumWorking(Album album) {
		for (ImageInfo image : workingImageInfoList) {
			if (TextUtils.equals(image.uiBucketId, album.albumId))
				return true;
		}
		return false;
	}

	/**
	 * Ignores an image already in the working list, so no redraw is scheduled for a duplicate add.
	 */
	public void onImageTaskAdd(ImageInfo imageInfo) {
		if (!workingImageInfoList.contains(imageInfo)) {
			workingImageInfoList.add(imageInfo);
			refreshOnDataSetChanged();
		}
	}

	public void onImageTaskCancel(ImageInfo info) {
		// Schedules a redraw only if the image was actually in the working list.
		if (workingImageInfoList.remove(info)) {
			refreshOnDataSetChanged();
		}
	}

	/**
	 * Removes the image from the working list. On the first finish for this image, it adds one to
	 * the backup count of the first album whose id matches the image's uiBucketId, never going
	 * above that album's total. A redraw is scheduled even for a repeated finish.
	 */
	public void onImageTaskFinish(ImageInfo info) {
		workingImageInfoList.remove(info);
		if (!successImageInfoList.contains(info)) {
			successImageInfoList.add(info);

			for (Album album : albumList) {
				if (TextUtils.equals(album.albumId, info.uiBucketId)) {
					int backuped = album.getBackupImagesCount();
					if (backuped < album.getTotalImageCount()) {
						album.setBackupImagesCount(backuped + 1);
					}
					break;
				}
			}
		}
		refreshOnDataSetChanged();
	}

	private void refreshOnDataSetChanged() {
		// Cancels any pending redraw before posting a new one 500 ms out, so callbacks arriving
		// within that window produce a single notifyDataSetChanged.
		HandlerHelper.getMainHandler().removeCallbacks(notifyDataChangeRunnable);
		HandlerHelper.getMainHandler().postDelayed(notifyDataChangeRunnable, 500);
	}
}
