/*
 * A selectable photo list in which selection is switched off. The listener and check-box hooks do
 * nothing, and binding adds only the video marker. The paging helper is created with type 6, and
 * page counts come from it using each album's chooser. Callers can supply choosers from outside,
 * keyed by album.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.view.View;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper;

import java.util.List;

public class NewSelectablePhotoListAdapter extends SelectablePhotoListAdapter {

	public NewSelectablePhotoListAdapter(Context context, MediaQueryTask queryTask, ImageLoadTask imageLoadTask,
			boolean showEventGroup) {
		super(context, queryTask, imageLoadTask, showEventGroup);
	}

	@Override
	protected PagedPhotoHelper getPhotoHelper(MediaQueryTask queryTask) {
		// The base class calls this to create its helper, bound to the base refresh handler and
		// created with type 6.
		return new PagedPhotoHelper(queryTask,refreshHandler,6);
	}

	/**
	 * Left empty so rows get no click handling from this adapter.
	 */
	@Override
	protected void setListener(final int albumPosition, final int positionInAlbum, final int position,
			final View convertView, final ImageInfo image) {
	}

	/**
	 * Left empty, so no check box is prepared for any row.
	 */
	@Override
	protected void initCheckImage(int group, View convertView, ImageInfo image) {
	}

	@Override
	protected int getPagedImageCount(final Album album) {
		// The count is taken from the helper and depends on the chooser kept for that album.
		return helper.getPagedCount(getChooser(album));
	}
	
	@Override
	protected void initState(final int albumPosition, View convertView, final ImageInfo image) {
		// Only the video marker is applied; all other base state setup is skipped.
		initVideoImg(convertView, image);
	}

	public void setChoosers(List<ImageChooser> imageChoosers) {
		// A null list leaves the existing choosers untouched.
		if (imageChoosers == null) {
			return;
		}
		
		for (ImageChooser imageChooser : imageChoosers) {
			// A chooser whose album key is already present replaces the old entry. Within a single
			// list, the last entry with a given key wins.
			choosers.put(imageChooser.getAlbumKey(), imageChooser);
		}
	}
}
