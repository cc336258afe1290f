/*
 * Shows timeline albums as a paged gallery. The constructor prepares the shared paging helper with
 * album type 7, the choice of whether backed-up photos are included, and the base album id taken
 * from the first timeline album. Loading more is disabled, as in the album gallery.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimelineAlbum;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;

import java.util.ArrayList;

/**
 * 时光轴 Gallery适配器； 按时光轴浏览相片
 *
 */
public class LocalTimelineGalleryAdapter extends GalleryPagerAdapter{

	
	/**
	 * 构造方法
	 * @param context
	 * @param queryTask
	 * @param imageLoadTask
	 * @param timeLineSummAlbums 时光轴相册
	 * @param pageSize
	 * @param oneTimePageSize
	 * @param isContainBackupedPhoto
	 */
	public LocalTimelineGalleryAdapter(Context context,
			MediaQueryTask queryTask, ImageLoadTask imageLoadTask,
			ArrayList<Album> timeLineSummAlbums, int pageSize, int oneTimePageSize,boolean isContainBackupedPhoto) {		
		// The base constructor must run first because getHelper only returns the helper it
		// created.
		super(context, queryTask, imageLoadTask, timeLineSummAlbums, pageSize,
				oneTimePageSize, 0);
		// The album type is fixed at 7 for every instance.
		getHelper().setmAlbumType(7);
		//时光轴相册中的照片是否包含已备份照片
		getHelper().setIsContainBackupedPhoto(isContainBackupedPhoto);
		// The list must be non-empty and its first entry must be a TimelineAlbum. Otherwise the
		// index lookup or the cast throws before the adapter exists.
		getHelper().setBaseAlbumId(((TimelineAlbum)timeLineSummAlbums.get(0)).baseAlbumId);
	}

	@Override
	protected PagedPhotoHelper getPagedPhotoHelper(MediaQueryTask mediaQueryTask) {
		// This helper is created with type 3, unlike the album gallery's 4.
		return new PagedPhotoHelper(mediaQueryTask, getRefreshHandler(), 3);
	}


	@Override
	public boolean loadMoreImagesIfNeed(int positionInAlbum) {
		// Never asks for more images.
		return false;
	}



}
