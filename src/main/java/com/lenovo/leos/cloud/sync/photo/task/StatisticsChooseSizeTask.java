/*
 * Totals the byte sizes of the images chosen in several albums by reading each album's local image
 * list in pages of 500. For every image its ImageChooser reports as chosen, image.size is added to
 * the total. getAllChoosesSize drives backupImagesByChoice, which walks the choosers and calls
 * pagedBackupImages once per page; the images are only read, not written. The running total is
 * kept in allChoosesSize and is not reset between calls.
 */
package com.lenovo.leos.cloud.sync.photo.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimelineAlbum;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalImageManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class StatisticsChooseSizeTask {
	private List<ImageChooser> photoChoosers = null;
	private LocalImageManagerImpl imgManager = null;
	private LocalMediaManagerImpl mediaManager = null;
	private long allChoosesSize = 0;

	public StatisticsChooseSizeTask(Context context,
			List<ImageChooser> photoChoosers) {

		this.imgManager = LocalImageManagerImpl.getInstance(context);
		this.mediaManager = LocalMediaManagerImpl.getInstance();
		this.photoChoosers = photoChoosers;
	}

	public long getAllChoosesSize() throws JSONException, IOException,
			ServiceException, ResourceNotFoundException,
			BadHttpCodeException, UserCancelException, BusinessException {
		
		// Each call reads every page again and adds to the existing total, so a second call on the
		// same instance adds on top of the first result.
		backupImagesByChoice();
		return allChoosesSize;
	}

	private void backupImagesByChoice() throws JSONException,
			IOException, ServiceException, ResourceNotFoundException,
			BadHttpCodeException, UserCancelException, BusinessException {

		int offset = 0, limit = 500;
		for (ImageChooser chooser : photoChoosers) {

			int count = chooser.getChoiceCount();
			// Albums with no chosen image are skipped without being read.
			if (count == 0) {
				continue;
			}
			int albumSize = chooser.getAlbumImageCount();
			// Albums of 500 or fewer images are read in one page. Larger ones need
			// albumSize/limit+1 rounds: 1200 images give 3 rounds at offsets 0, 500 and 1000, and
			// an exact multiple such as 1000 also gives 3, the last starting at offset 1000.
			if (albumSize > limit) {
				int round = albumSize / limit + 1;
				for (int i = 0; i < round; i++) {
					pagedBackupImages(chooser, offset + i * limit, limit);
				}

			} else {
				pagedBackupImages(chooser, offset, limit);

			}
		}
	}

	public void pagedBackupImages(ImageChooser chooser, int offset, int limit)
			throws JSONException, IOException,
			ServiceException, ResourceNotFoundException, BadHttpCodeException,
			BusinessException {

		List<ImageInfo> images = null;
		Album album = chooser.getAlbum();
		if (album == null) {
			return;
		}
		// Timeline albums are read through their baseAlbumId and albumId; any other album is read
		// through chooser.getAlbumKey().
		if (album instanceof TimelineAlbum) {
			images = mediaManager
					.getImageListByAlbumAndTimeline(((TimelineAlbum) album).baseAlbumId,
							album.albumId, offset, limit, false,true);
		} else {

			images = mediaManager.getMediaListByAlbumKey(
					chooser.getAlbumKey(), offset, limit, false);
		}

		// A null page adds nothing; otherwise only images the chooser reports as chosen add their
		// size.
		if (images != null) {
			for (ImageInfo image : images) {

				if (chooser.isChoseImage(image)) {
					long size = image.size;
					allChoosesSize = allChoosesSize + size;
				}

			}

		}

	}

}
