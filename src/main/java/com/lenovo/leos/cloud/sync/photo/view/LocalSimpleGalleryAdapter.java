/*
 * Shows the photos of a fixed album list as a paged gallery. The paging helper is created with
 * type 4 and can be given another album type later. Loading more is turned off, so the gallery
 * shows only what the helper delivers.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;

import java.util.ArrayList;

/**
 * 相册 Gallery适配器； 按相册浏览相片
 *
 */
public class LocalSimpleGalleryAdapter extends GalleryPagerAdapter{

	
	public LocalSimpleGalleryAdapter(Context context,
			MediaQueryTask mediaQueryTask, ImageLoadTask imageLoadTask,
			ArrayList<Album> albumList, int pageSize, int pagedCount) {
		// Passes the album list and paging sizes to the base class, with 0 as its final argument.
		super(context, mediaQueryTask, imageLoadTask, albumList, pageSize, pagedCount, 0);
	}

	@Override
	protected PagedPhotoHelper getPagedPhotoHelper(MediaQueryTask mediaQueryTask) {
		// The base class calls this to obtain its helper, which is bound to the base refresh
		// handler and created with type 4.
		return new PagedPhotoHelper(mediaQueryTask, getRefreshHandler(), 4);
	}

	@Override
	public boolean loadMoreImagesIfNeed(int positionInAlbum) {
		// Always returns false, so scrolling near the end never triggers more loading from this
		// adapter.
		return false;
	}

	/**
	 * Writes the type into the shared helper and returns this, so the call can be chained right
	 * after construction.
	 */
	public LocalSimpleGalleryAdapter setAlbumType(int albumType) {
		getHelper().setmAlbumType(albumType);
		return this;
	}

}
