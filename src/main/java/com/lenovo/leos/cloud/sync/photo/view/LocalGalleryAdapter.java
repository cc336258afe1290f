/*
 * Gallery adapter for local photos that changes only one thing in GalleryAdapter: the paging
 * helper it builds. The helper is a PagedPhotoHelper over the given MediaQueryTask that reports
 * through the inherited refreshHandler, with 3 as its third argument.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;

import java.util.List;

public class LocalGalleryAdapter extends GalleryAdapter {

    public LocalGalleryAdapter(Context context, MediaQueryTask task, ImageLoadTask imageLoadTask, List<Album> albums, int position, int totalCnt) {
        super(context, task, imageLoadTask, albums, position, totalCnt);
    }

    /**
     * Called by the base class with the task passed to the constructor; returns a new helper on
     * every call.
     */
    @Override
    protected PagedPhotoHelper getPagedPhotoHelper(MediaQueryTask task) {
        PagedPhotoHelper helper = new PagedPhotoHelper(task, refreshHandler, 3);
        return helper;
    }
}
