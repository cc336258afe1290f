/*
 * Full-screen gallery adapter that shows one photo per page from the first album it is given,
 * loading image info from the cloud a page at a time as the user nears the end of what is loaded.
 * Each position has a try counter in tryTimeList: getView raises it when the position changes and,
 * once it passes 2, shows an error layout whose refresh button resets it. A successful image load
 * also resets the counter, and a failed one shows the error layout on the handler's thread. A
 * content-show event is reported once per image id for the adapter's lifetime.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhotosGalleryAdapter extends GalleryAdapter {
	
	private int allcount;
	private Set<Long> reportedIdSet;
	
	public PhotosGalleryAdapter(Context context, MediaQueryTask mediaQueryTask, ImageLoadTask imageLoadTask, List<Album> list, int startIndex, int photoType) {

		super(context, mediaQueryTask, imageLoadTask, list, startIndex, photoType);
		allcount = 0;
		reportedIdSet = new HashSet<Long>();

		// Only the first album is used, so the list must hold at least one.
		mAlbum = list.get(0);
		// One try counter per image in the album, each starting at 0.
		for (int i = 0; i < mAlbum.getTotalImageCount(); i++) {
			tryTimeList.add(i, 0);
		}
		// Leaves loadImageInfoNumber raised by the number of image infos already loaded into the
		// album.
		for (int i = 0; i < mAlbum.getImagesList().size(); i++) {
			loadImageInfoNumber++;
		}
		allcount = mAlbum.getTotalImageCount();
		helper = getPagedPhotoHelper(mediaQueryTask);
		this.photoType = photoType;
	}
	
	@Override
	public void setLoadingListener(PagedPhotoHelper.LoadingListener listener){
		this.listener  = listener;
	}
	
	@Override
	public Runnable getRun() {
		return run;
	}

	@Override
	public void setRun(Runnable run) {
		this.run = run;
	}
	
	@Override
	public int getCount() {
		return mAlbum.getTotalImageCount();
	}

	@Override
	public ImageInfo getItem(int arg0) {
		return helper.getImage(mAlbum, arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parentViewGroup) {
		GalleryAdapter.ViewHolder viewHolder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.v4_cloud_query_single_loading_main, null);
			convertView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
			viewHolder = new GalleryAdapter.ViewHolder();
			viewHolder.pictureView = (ImageView) convertView.findViewById(R.id.cloud_query_single_loading_main_image);
			viewHolder.loadingLayout = (RelativeLayout) convertView.findViewById(R.id.cloud_loading_layout);// loading界面
			viewHolder.loadError = (RelativeLayout) convertView.findViewById(R.id.loading_layout_failure);// loaderror界面
			viewHolder.querySingleFrame = (RelativeLayout) convertView.findViewById(R.id.cloud_query_single_loading_main_frame);
			viewHolder.videoView = (ImageView) convertView.findViewById(R.id.video_img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GalleryAdapter.ViewHolder) convertView.getTag();
		}
			
		viewHolder.loadingLayout.setVisibility(View.VISIBLE);
		viewHolder.loadError.setVisibility(View.GONE);
		viewHolder.pictureView.setVisibility(View.INVISIBLE);

		// Positions with no counter get only the loading layout.
		if (tryTimeList.size() <= position) {
			return convertView;
		}
		int trytimes = tryTimeList.get(position);
		// 每次加载视图 加载次数+1
		if (lastPosition != position) {
			trytimes++;
			lastPosition = position;
		}
		// A fourth distinct visit would give 3, so the error layout is shown; since 3 is never
		// stored, the counter stays at 2 and later visits fail the same way until a refresh resets
		// it.
		if (trytimes <= 2) {
			tryTimeList.set(position, trytimes);
			// 如果最后一页不是全拉时，拉下一页 isAllLoad()只拉一次就行
			if (isFinalRow(position) && !isAllLoad()) {
				// Requests only what remains when a full page would pass allcount; if
				// DEFAULT_PAGE_COUNT were 20 with 80 of 95 loaded, 80 + 20 > 95, so 15 infos are
				// requested from offset 80.
				if (loadImageInfoNumber + PagedPhotoHelper.DEFAULT_PAGE_COUNT > allcount) {
					helper.loadCloudPhotosImageInfos(context, loadImageInfoNumber, allcount - loadImageInfoNumber);
				} else {
					helper.loadCloudPhotosImageInfos(context, loadImageInfoNumber, PagedPhotoHelper.DEFAULT_PAGE_COUNT);
				}
				// The page is left on its loading layout while more info is requested; no image is
				// loaded for it in this call.
				return convertView;
			}
			final ImageInfo imageInfo = getItem(position);
			if(imageInfo == null) {
				return convertView;
			}
			loadOriginalImage(imageInfo, convertView, viewHolder, position);
			
			ImageView imageView = viewHolder.videoView;
			if (imageInfo instanceof VideoImageInfo) {//显示视频标识
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
			}
			
			// The set keeps the event to one report per id even when the page is shown again.
			if (!reportedIdSet.contains(imageInfo._id)) {
				reportedIdSet.add(imageInfo._id);
				V5TraceEx.INSTANCE.contentShowEvent(
						"PhotoRecybin", "Photo", "Sphoto", String.valueOf(imageInfo._id));
			}
			
		} else {
			imageloadFailed(convertView, viewHolder, position);
		}
		return convertView;
	}
	
	@Override
	protected void imageloadFailed(final View convertView, final GalleryAdapter.ViewHolder viewHolder, final int index) {
		viewHolder.loadingLayout.setVisibility(View.GONE);
		viewHolder.querySingleFrame.setVisibility(View.GONE);
		viewHolder.loadError.setVisibility(View.VISIBLE);
		// The refresh resets the counter and rebuilds views so getView tries this position again.
		convertView.findViewById(R.id.app_list_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewHolder.loadingLayout.setVisibility(View.VISIBLE);
				viewHolder.querySingleFrame.setVisibility(View.GONE);
				viewHolder.loadError.setVisibility(View.GONE);
				tryTimeList.set(index, 0);
				notifyDataSetChanged();
			}
		});
	}
	
	@Override
	protected void loadOriginalImage(final ImageInfo info, final View convertView, final GalleryAdapter.ViewHolder viewHolder,
			final int position) {
		imageLoadTask.loadImage(info, new ImageLoadTask.LoadCallBack() {
					@Override
					public void onSuccess(final Bitmap bitmap) {
						// Success clears the counter so later visits to this page start with a
						// fresh set of tries.
						tryTimeList.set(position, 0);
						// The callback may come on any thread, so the views are only changed on
						// the UI thread.
						if (ThreadUtil.isUiThread()) {
							loadingPicture(info, convertView, viewHolder, bitmap, position);
						} else {
							ThreadUtil.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadingPicture(info, convertView, viewHolder, bitmap, position);
								}
							});
						}
					}

					@Override
					public void onFail(String message) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								imageloadFailed(convertView, viewHolder, position);
							}
						});
					}
				},
				viewHolder.pictureView);
	}
	
	@Override
	protected void loadingPicture(final ImageInfo info, final View convertView, final GalleryAdapter.ViewHolder viewHolder,
			Bitmap bmp, final int position) {
		ImageView imageView = viewHolder.pictureView;
		// With a null bitmap the error layout is shown, and its refresh reloads this image
		// directly instead of going through getView.
		if (bmp != null) {
			viewHolder.loadError.setVisibility(View.GONE);
			viewHolder.querySingleFrame.setVisibility(View.VISIBLE);
			if (imageView != null) {
				imageView.setImageBitmap(bmp);
				imageView.setVisibility(View.VISIBLE);
			}
		} else {
			viewHolder.loadError.setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.app_list_refresh).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tryTimeList.set(position, 0);
					loadOriginalImage(info, convertView, viewHolder, position);
				}
			});
		}
		viewHolder.loadingLayout.setVisibility(View.GONE);
	}
	
	@Override
	protected boolean isInCurPage(int position) {
		return mAlbum.isInCurPage(position);
	}

	private boolean isFinalRow(int position) {
		// A position counts as the final row when it is at or past the larger of the loaded info
		// count and DEFAULT_PAGE_COUNT.
		return position >= (loadImageInfoNumber > PagedPhotoHelper.DEFAULT_PAGE_COUNT ? loadImageInfoNumber : PagedPhotoHelper.DEFAULT_PAGE_COUNT);
	}

	private boolean isAllLoad() {
		// Loading is complete only when the loaded count equals the album's total count.
		return loadImageInfoNumber == allcount;
	}
	
	static class ViewHolder {
		
		RelativeLayout loadingLayout;//loading界面
		View loadError;//loaderror界面
		ImageView pictureView;
		ImageView videoView;
		RelativeLayout querySingleFrame;
	}

	
}
