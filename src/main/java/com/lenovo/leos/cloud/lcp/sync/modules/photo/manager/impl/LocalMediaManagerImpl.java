/*
 * Presents local images and videos as one media source by sending each query to two DAO objects
 * held in imageDao and videoDao and then combining their answers. Plain lists are concatenated
 * with image entries first. Albums with the same albumId are folded together by mergeAlbum, and
 * paging is mostly done in memory after each DAO returns every row. getImage resolves a cache key,
 * returns a cached bitmap when one exists, and otherwise decodes a 1024 or 512 bounded bitmap from
 * the file path in the request URL and caches it. The cloud-related methods return null.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.ImageCacheProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.impl.ImageFileSystemCache;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.ImageDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.AbstractImageDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.DBImageDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.DBVideoDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageDetail;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.NewMediaObject;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimelineAlbum;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ImageThumbnailUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.sync.common.util.ScalingUtilities;
import com.lenovo.leos.cloud.sync.common.util.ScalingUtilities.ScalingLogic;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class LocalMediaManagerImpl implements MediaManager {
	/**
	 * Lazily created single instance, shared by every caller of getInstance.
	 */
	private static LocalMediaManagerImpl mInstance = null;
	private ImageDao imageDao = null;
	private ImageDao videoDao = null;

	private LocalMediaManagerImpl() {
		imageDao = new DBImageDaoImpl();
		videoDao = new DBVideoDaoImpl();
	}

	/**
	 * Synchronized so that two threads making the first call at the same moment cannot build two
	 * instances, each with its own DAO pair.
	 */
	public synchronized static LocalMediaManagerImpl getInstance() {
		if (mInstance == null) {
			mInstance = new LocalMediaManagerImpl();
		}

		return mInstance;
	}

	@Override
	public synchronized List<ImageInfo> getAllMediaList() {
		List<ImageInfo> mediaList = new ArrayList<ImageInfo>();
		mediaList.addAll(imageDao.getAllImageList());
		mediaList.addAll(videoDao.getAllImageList());

		return mediaList;
	}

	@Override
	public int[] getMediaCount() throws UserCancelException, IOException,
			JSONException {
		// Each DAO must return at least two counters, and they are added index by index. For
		// example, image {3, 5} plus video {1, 2} gives {4, 7}.
		int[] imageCount = imageDao.getAlbumStatistics();
		int[] videoCount = videoDao.getAlbumStatistics();

		int[] count = new int[2];
		count[0] = imageCount[0] + videoCount[0];
		count[1] = imageCount[1] + videoCount[1];

		return count;
	}

	@Override
	public int getMediaCountByAlbum() {
		// Only imageDao is asked, with a null album, so video items are not part of this count.
		return imageDao.getMediaCountByAlbum(null);
	}

	public List<Album> getTimelineAlbumListByAlbumKey(String albumKey) {

		// Timeline albums restricted to one album key, combined in the same way as
		// getTimelineAlbumList.
		return mergeAlbumList(
				imageDao.getTimelineAlbumListByAlbumKey(albumKey),
				videoDao.getTimelineAlbumListByAlbumKey(albumKey));
	}

	@Override
	public List<Album> getTimelineAlbumList() {
		return mergeAlbumList(imageDao.getTimelineAlbumList(),
				videoDao.getTimelineAlbumList());
	}

	/**
	 * Keys image albums by albumId. A video album whose id is already present is folded into that
	 * image album object, which is modified in place; any other video album is added as is. A null
	 * or empty input counts as an empty list. If one input holds the same id twice, the later
	 * entry replaces the earlier one. Example: image [A(id 1)] and video [B(id 1), C(id 2)] become
	 * A (now holding B's counts and images) and C. HashMap order is discarded by the name sort
	 * that follows.
	 */
	static List<Album> mergeAlbumList(List<Album> imageAlbumList,
			List<Album> videoAlbumList) {
		Map<String, Album> tmpAlbumMap = new HashMap<String, Album>();
		List<Album> albumList = new ArrayList<Album>();
		if (imageAlbumList != null && imageAlbumList.size() > 0) {
			for (Album album : imageAlbumList) {
				tmpAlbumMap.put(album.albumId, album);
			}
		}

		if (videoAlbumList != null && videoAlbumList.size() > 0) {
			for (Album album : videoAlbumList) {
				Album tmpAlbum = tmpAlbumMap.get(album.albumId);
				if (tmpAlbum != null) {
					mergeAlbum(tmpAlbum, album);
				} else {
					tmpAlbumMap.put(album.albumId, album);
				}
			}
		}

		albumList.addAll(tmpAlbumMap.values());
		if (albumList.size() > 0) {
			// Sorts by albumName in descending order. Albums with a null name sort last.
			Collections.sort(albumList, new Comparator<Album>() {
				@Override
				public int compare(Album left, Album right) {
					if (right.albumName == null || left.albumName == null) {
						if (left.albumName == right.albumName)
							return 0;
						return left.albumName == null ? 1 : -1;
					}
					return right.albumName.compareTo(left.albumName);
				}
			});
		}

		return albumList;
	}

	/**
	 * Writes into imageAlbum and returns it, or returns whichever argument is non-null. Both
	 * lastModifyTime strings must parse as longs, or a NumberFormatException escapes. Example:
	 * image "100" and video "200" means the image album takes "200" along with the video cover and
	 * index path. The four counters are always summed.
	 */
	private static Album mergeAlbum(Album imageAlbum, Album videoAlbum) {
		if (imageAlbum != null && videoAlbum != null) {
			if (Long.parseLong(imageAlbum.lastModifyTime) < Long
					.parseLong(videoAlbum.lastModifyTime)) {
				imageAlbum.lastModifyTime = videoAlbum.lastModifyTime;
				imageAlbum.coverImage = videoAlbum.coverImage;
				imageAlbum.indexImagePath = videoAlbum.indexImagePath;
			}

			imageAlbum.setTotalImageCount(imageAlbum.getTotalImageCount()
					+ videoAlbum.getTotalImageCount());
			imageAlbum.setImagesCount(imageAlbum.getImagesCount()
					+ videoAlbum.getImagesCount());
			imageAlbum
					.setBackupImagesCount(imageAlbum.getBackupImagesCount()
							+ videoAlbum.getBackupImagesCount());
			imageAlbum.setNeedManualBackupImagesCount(imageAlbum
					.getNeedManualBackupImagesCount()
					+ videoAlbum.getNeedManualBackupImagesCount());

			// Both imagesList fields must be non-null. The combined list is re-sorted because
			// appending puts every video entry after every image entry.
			imageAlbum.imagesList.addAll(videoAlbum.imagesList);

			Collections.sort(imageAlbum.imagesList,
					new ImageInfo.ImageInfoComparator());
		}

		return (imageAlbum == null) ? videoAlbum : imageAlbum;
	}

	@Override
	public List<Album> getAllAlbumList() throws IOException, UserCancelException {

		// Each DAO returns groups of albums, and groups 0 and 1 are merged separately. The same
		// albumId can therefore appear once per group, and all group 0 albums come before group 1.
		List<List<Album>> imageAlbumList = imageDao.getAlbumList();
		List<List<Album>> videoAlbumList = videoDao.getAlbumList();

		List<Album> albumList = mergeAlbumList(imageAlbumList.get(0),
				videoAlbumList.get(0));
		albumList.addAll(mergeAlbumList(imageAlbumList.get(1),
				videoAlbumList.get(1)));

		return albumList;
	}

	@Override
	public List<Album> getAlbumList() {

		// getSimpleAlbumList must return at least three groups. Each group is merged on its own,
		// and the groups are concatenated in index order 0, 1, 2.
		List<List<Album>> imageAlbumList = imageDao.getSimpleAlbumList();
		List<List<Album>> videoAlbumList = videoDao.getSimpleAlbumList();

		List<Album> commonAlbumList = mergeAlbumList(imageAlbumList.get(0),
				videoAlbumList.get(0));
		List<Album> hiddenAlbumList = mergeAlbumList(imageAlbumList.get(1),
				videoAlbumList.get(1));
		List<Album> whiteAlbumList = mergeAlbumList(imageAlbumList.get(2),
					videoAlbumList.get(2));

		// Runs after merging, so each cover list already holds entries from both DAOs before it is
		// sorted and the cover is taken out.
		refreshCoverImageList(commonAlbumList);
		refreshCoverImageList(hiddenAlbumList);
		refreshCoverImageList(whiteAlbumList);

		commonAlbumList.addAll(hiddenAlbumList);
		commonAlbumList.addAll(whiteAlbumList);

		return commonAlbumList;
	}

	/**
	 * Sorts each album's coverImageList with ImageInfoComparator, then removes the first element
	 * equal to coverImage so the cover is not listed twice.
	 */
	private void refreshCoverImageList(List<Album> albumList) {
		for (Album albumObj : albumList) {
			Collections.sort(albumObj.coverImageList,
					new ImageInfo.ImageInfoComparator());
			albumObj.coverImageList.remove(albumObj.coverImage);
		}
	}

	@Override
	public List<Album> getHotAlbumList() {
		// sortHotAlbumByName reorders the result after mergeAlbumList, replacing the
		// descending-name order that mergeAlbumList applied.
		return AbstractImageDao.sortHotAlbumByName(mergeAlbumList(
				imageDao.getHotAlbumList(), videoDao.getHotAlbumList()));
	}

	@Override
	public ImageDetail getImageDetail(String photoId) throws IOException,
			UserCancelException {
		// Details come from imageDao only; videoDao is never asked here.
		return imageDao.getPhotoDetail(photoId);
	}

	@Override
	public List<ImageInfo> getMediaListByAlbum(Album album, int start,
			int count, String sortType, Map<String, PrivateDBImageVO> privateMap) throws JSONException,
			IOException, BusinessException {

		// A TimelineAlbum with no baseAlbumId is read by timeline alone, and sortType and
		// privateMap are not used. One with a baseAlbumId is read by album key plus timeline, with
		// onlyBackuped set to true. Any other album is read by its albumId as an album key.
		if (album instanceof TimelineAlbum) {
			TimelineAlbum timelineAlbum = (TimelineAlbum) album;
			if (TextUtils.isEmpty(timelineAlbum.baseAlbumId)) {
				return getMediaListByTimeline(album.albumId, start, count, false);
			} else {
				return getImageListByAlbumAndTimeline(
						timelineAlbum.baseAlbumId, timelineAlbum.albumId,
						start, count, false, true, sortType, privateMap);
			}
		}

		return getMediaListByAlbumKey(album.albumId, start, count, false, privateMap);
	}
	
	@Override
	public List<ImageInfo> getMediaListByAlbum(Album album, int start,
			int count) throws JSONException, IOException, BusinessException {
		// Passes null for sortType and privateMap.
		return getMediaListByAlbum(album, start, count, null, null);
	}

	@Override
	public List<ImageInfo> getMediaListByAlbumKey(String albumKey, int start,
			int count, boolean sortByTitle) throws JSONException, IOException,
			BusinessException {
		// Passes a null privateMap.
		return getMediaListByAlbumKey(albumKey, start, count, sortByTitle, null);
	}
	
	@Override
	public List<ImageInfo> getMediaListByAlbumKey(String albumKey, int start,
			int count, boolean sortByTitle, Map<String, PrivateDBImageVO> privateMap) {
		// Both DAOs are called with start 0 and count 0, and the slice is cut here. A count of 0
		// returns the whole list. Otherwise the result is subList(start, min(start + count,
		// size)): with 25 items, start 20 and count 10 gives tmp 30, clamped to 25, so 5 items
		// come back. start must not be greater than the list size. The returned sublist is a view
		// of a list made on this call.
		List<ImageInfo> list = new ArrayList<ImageInfo>();
		List<ImageInfo> imageList = imageDao.getImageListByAlbumKey(albumKey, 0,
				0, true, privateMap);
		List<ImageInfo> videoList = videoDao.getImageListByAlbumKey(albumKey, 0,
				0, true, privateMap);
		list.addAll(imageList);
		list.addAll(videoList);

		// Without sorting, every image item comes before every video item.
		if (sortByTitle) {
			Collections.sort(list, new ImageInfo.ImageInfoComparator());
		}

		int tmp = start + count;
		if (tmp >= list.size()) {
			tmp = list.size();
		}

		if (count == 0)
			return list;
		else
			return list.subList(start, tmp);
	}

	@Override
	public List<ImageInfo> getMediaListByTimeline(String timeline, int start,
			int count, boolean sortByTitle) {
		// Uses the same fetch-everything-then-slice scheme and limits as getMediaListByAlbumKey,
		// keyed by timeline.
		List<ImageInfo> list = new ArrayList<ImageInfo>();
		List<ImageInfo> imageList = imageDao.getImageListByTimeline(timeline,
				0, 0);
		List<ImageInfo> videoList = videoDao.getImageListByTimeline(timeline,
				0, 0);
		list.addAll(imageList);
		list.addAll(videoList);

		if (sortByTitle) {
			Collections.sort(list, new ImageInfo.ImageInfoComparator());
		}

		int tmp = start + count;
		if (tmp >= list.size()) {
			tmp = list.size();
		}

		if (count == 0)
			return list;
		else
			return list.subList(start, tmp);
	}

	@Override
	public List<ImageInfo> getImageListByAlbumAndTimeline(String albumKey,
			String timeline, int start, int count, boolean sortByTitle,
			boolean onlyBackuped) {
		// Passes null for sortType and privateMap.
		return getImageListByAlbumAndTimeline(albumKey, timeline, start, count, sortByTitle, onlyBackuped, null, null);
	}
	
	@Override
	public List<ImageInfo> getImageListByAlbumAndTimeline(String albumKey,
			String timeline, int start, int count, boolean sortByTitle,
			boolean onlyBackuped, String sortType, Map<String, PrivateDBImageVO> privateMap) {
		// Uses the same fetch-then-slice scheme as getMediaListByAlbumKey. onlyBackuped, sortType
		// and privateMap are passed through to both DAOs unchanged.
		List<ImageInfo> list = new ArrayList<ImageInfo>();
		List<ImageInfo> imageList = imageDao.getImageListByAlbumAndTimeline(
				albumKey, timeline, 0, 0, onlyBackuped, sortType, privateMap);
		List<ImageInfo> videoList = videoDao.getImageListByAlbumAndTimeline(
				albumKey, timeline, 0, 0, onlyBackuped, sortType, privateMap);
		list.addAll(imageList);
		list.addAll(videoList);

		if (sortByTitle) {
			Collections.sort(list, new ImageInfo.ImageInfoComparator());
		}

		int tmp = start + count;
		if (tmp >= list.size()) {
			tmp = list.size();
		}

		if (count == 0)
			return list;
		else
			return list.subList(start, tmp);
	}

	@Override
	public List<ImageInfo> getImageListByAlbumKey(String albumKey, int start,
			int count, boolean sortByTitle, boolean onlyBackuped)
			throws IOException, JSONException, UserCancelException {
		// Uses the same fetch-then-slice scheme as getMediaListByAlbumKey, passing onlyBackuped to
		// both DAOs.
		List<ImageInfo> list = new ArrayList<ImageInfo>();
		List<ImageInfo> imageList = imageDao.getImageListByAlbumKey(albumKey, 0,
				0, onlyBackuped);
		List<ImageInfo> videoList = videoDao.getImageListByAlbumKey(albumKey, 0,
				0, onlyBackuped);
		list.addAll(imageList);
		list.addAll(videoList);

		if (sortByTitle) {
			Collections.sort(list, new ImageInfo.ImageInfoComparator());
		}

		int tmp = start + count;
		if (tmp >= list.size()) {
			tmp = list.size();
		}

		if (count == 0)
			return list;
		else
			return list.subList(start, tmp);
	}

	@Override
	public List<ImageInfo> getFailedMediaListByAlbumKey(String key,
			boolean isInstantUpload, int start, int size)
			throws JSONException, IOException, BusinessException {
		// start and size go to each DAO separately, so the result can hold up to twice size items.
		// For example, size 10 can return 20. A null list from either DAO is skipped, and the
		// merged list is always sorted.
		List<ImageInfo> list = new ArrayList<ImageInfo>();
		List<ImageInfo> list1 = imageDao.getFailedImageListByAlbumKey(key,
				isInstantUpload, start, size);
		List<ImageInfo> list2 = videoDao.getFailedImageListByAlbumKey(key,
				isInstantUpload, start, size);
		if (list1 != null)
			list.addAll(list1);
		if (list2 != null)
			list.addAll(list2);

		Collections.sort(list, new ImageInfo.ImageInfoComparator());

		return list;
	}

	@Override
	public List<Album> getFailedAlbumList() {
		// Failed albums from both DAOs are combined by albumId, as in mergeAlbumList.
		List<Album> list1 = imageDao.getFailedAlbumList();
		List<Album> list2 = videoDao.getFailedAlbumList();
		return mergeAlbumList(list1, list2);
	}

	@Override
	public Map<String, Object> getImage(String requestUrl, String orgURI,
			ImageInfo imageInfo) {
		// Returns null only when no cache key can be derived. Any exception leaves the map empty.
		// Otherwise the map holds "bitmap", and that value may itself be null when decoding
		// failed.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			String fileKey = PhotoUtils.getCacheKey(
					ContextUtil.getContext(), requestUrl, orgURI);
			if (TextUtils.isEmpty(fileKey))
				return null;

			// A cache hit skips URL parsing and decoding entirely.
			Bitmap bitmap = ImageCacheProxy.getFileCachedBitmap(fileKey);
			if (bitmap != null) {
				map.put("bitmap", bitmap);
				return map;
			}

			// format, photoId and isvideo are read from the request URL. A missing or non-numeric
			// photoId makes Long.valueOf throw, and the outer catch then returns the empty map.
			// Boolean.valueOf treats anything but "true" in any case as false.
			String pathInfo = PhotoUtils
					.getRequestParameter(requestUrl, "format=");
			long photoId = Long.valueOf(PhotoUtils.getRequestParameter(
					requestUrl, "photoId="));
			boolean isVideo = Boolean.valueOf(PhotoUtils.getRequestParameter(
					requestUrl, "isvideo="));
			String filepath = PhotoUtils.getRequestPath(requestUrl);
			// For a video, a micro-size frame is written to the file cache as "original_" plus the
			// key, and filepath then points to that still image. If that write returns no file,
			// filepath is taken from videoDao's thumbnail path. If no frame is produced, filepath
			// stays the video path.
			if (isVideo) {
				bitmap = ThumbnailUtils.createVideoThumbnail(filepath,
						Thumbnails.MICRO_KIND);
				if (bitmap != null) {
					File file = ImageFileSystemCache.getInstance()
							.writeBitmapToFile(
									"original_" + fileKey, bitmap, null);
					if (file != null) {
						filepath = file.getAbsolutePath();
					} else {
						filepath = videoDao.getImageThumbnailPath(photoId);
					}
				}
			}
			// Matching ignores case. An "original" request gets the 1024-bounded decode; any other
			// format gets the 512-bounded thumbnail.
			if ("original".equalsIgnoreCase(pathInfo)) {
				map.put("bitmap", getImageOriginalBitmap(filepath, fileKey));
				return map;
			}

			bitmap = getImageThumbnailBitmap(filepath, fileKey, photoId,
					isVideo);
			map.put("bitmap", bitmap);
			return map;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Scales to fit within 1024 by 1024 and applies checkAndRotateImage to the file at filepath.
	 * The result is stored in ImageCacheProxy, not the file system cache used for thumbnails.
	 * Returns null on failure.
	 */
	private Bitmap getImageOriginalBitmap(String filepath, String fileKey) {
		try {
			Bitmap bitmap = ScalingUtilities.createThumbnailScaledBitmap(
					filepath, ScalingLogic.FIT, 1024, 1024);
			if (bitmap != null) {
				bitmap = PhotoUtils.checkAndRotateImage(filepath, bitmap);
				ImageCacheProxy.putBitmap(fileKey, bitmap);
				return bitmap;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.d("MediaManager", "create thumbnail error");
		}

		return null;
	}

	/**
	 * For images, the thumbnail path stored by imageDao is tried first, and the full file is used
	 * if that path is null or fails to decode. For videos, filepath is decoded directly. Rotation
	 * is always checked against filepath, even when the pixels came from the thumbnail path. The
	 * result is kept in ImageFileSystemCache under fileKey.
	 */
	private Bitmap getImageThumbnailBitmap(String filepath, String fileKey,
			long photoId, boolean isVideo) {
		Bitmap bitmap = null;
		try {
			String filepath_filter = null;
			if (!isVideo) {
				filepath_filter = imageDao.getImageThumbnailPath(photoId);
			}

			if (filepath_filter == null) {
				bitmap = ImageThumbnailUtils
						.createThumbnailScaledBitmapWithSpecialSize(filepath,
								ScalingLogic.FIT, 512, 512);
			} else {
				bitmap = ImageThumbnailUtils
						.createThumbnailScaledBitmapWithSpecialSize(
								filepath_filter, ScalingLogic.FIT, 512, 512);
				if (bitmap == null) {
					bitmap = ImageThumbnailUtils
							.createThumbnailScaledBitmapWithSpecialSize(
									filepath, ScalingLogic.FIT, 512, 512);
				}
			}

			if (bitmap != null) {
				bitmap = PhotoUtils.checkAndRotateImage(filepath, bitmap);
				ImageFileSystemCache.getInstance().putBitmap(fileKey, bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	@Override
	public List<ImageInfo> getAllMediaList(int start, int count) {
		// start and count go to each DAO, so up to 2 * count items come back, images first,
		// unsorted.
		List<ImageInfo> list = new ArrayList<ImageInfo>();
		list.addAll(imageDao.getAllImageList(start, count));
		list.addAll(videoDao.getAllImageList(start, count));

		return list;
	}

	@Override
	public Album getAlbumByTimeline(String timeline) {
		// Video is queried before image, but mergeAlbum still folds the video album into the image
		// album when both exist.
		Album videoAlbum = videoDao.getAlbumByTimeline(timeline);
		return mergeAlbum(imageDao.getAlbumByTimeline(timeline), videoAlbum);
	}

	@Override
	public Album getAlbumByAlbumKeyAndTimeline(String timeline, String albumKey) {
		// Argument order is timeline first, then albumKey, matching the DAO method.
		return mergeAlbum(
				imageDao.getAlbumByAlbumKeyAndTimeLine(timeline, albumKey),
				videoDao.getAlbumByAlbumKeyAndTimeLine(timeline, albumKey));
	}

	@Override
	public Album getAlbumByAlbumKey(String albumKey) {
		return mergeAlbum(imageDao.getAlbumByAlbumKey(albumKey),
				videoDao.getAlbumByAlbumKey(albumKey));
	}

	public NewMediaObject getNewMediaObject() {
		return mergeNewMediaObject(imageDao.getNewMediaObject(),
				videoDao.getNewMediaObject());
	}

	/**
	 * Both arguments must be non-null, since their lists and counts are read directly.
	 * tipMediaList is sorted and cut to its first 10 entries: 7 + 6 = 13 tips leaves 10.
	 * mediaCount is the plain sum.
	 */
	private NewMediaObject mergeNewMediaObject(NewMediaObject left,
			NewMediaObject right) {
		NewMediaObject newMediaObject = new NewMediaObject();

		newMediaObject.tipMediaList.addAll(left.tipMediaList);
		newMediaObject.tipMediaList.addAll(right.tipMediaList);
		Collections.sort(newMediaObject.tipMediaList,
				new ImageInfo.ImageInfoComparator());
		if (newMediaObject.tipMediaList.size() > 10) {
			newMediaObject.tipMediaList.subList(10,
					newMediaObject.tipMediaList.size()).clear();
		}

		newMediaObject.mediaCount = left.mediaCount + right.mediaCount;
		newMediaObject.chooserList.addAll(mergeNewChooserList(left.chooserList,
				right.chooserList));

		return newMediaObject;
	}

	/**
	 * Keys choosers by album key, and a later left chooser with a repeated key replaces the
	 * earlier one. The returned list follows HashMap order, so it has no defined order.
	 */
	private List<ImageChooser> mergeNewChooserList(
			List<ImageChooser> leftChooserList,
			List<ImageChooser> rightChooserList) {
		Map<String, ImageChooser> chooserMap = new HashMap<String, ImageChooser>();
		for (ImageChooser chooser : leftChooserList) {
			chooserMap.put(chooser.getAlbumKey(), chooser);
		}

		for (ImageChooser chooser : rightChooserList) {
			ImageChooser existingChooser = chooserMap.get(chooser.getAlbumKey());
			if (existingChooser == null) {
				chooserMap.put(chooser.getAlbumKey(), chooser);
			} else {
				Album newAlbum = existingChooser.getAlbum();
				Album oldAlbum = chooser.getAlbum();
				// mergeAlbum writes into the left chooser's Album object, so that chooser's album
				// also reflects the combined counts.
				ImageChooser newChooser = new ImageChooser(mergeAlbum(newAlbum, oldAlbum));
				// both choosers in mode 0: keep their check lists; otherwise switch to mode 2
				if (existingChooser.getChoiceMode() == 0
						&& chooser.getChoiceMode() == 0) {
					newChooser.addCheckList(existingChooser.getCheckList());
					newChooser.addCheckList(chooser.getCheckList());
				} else {
					newChooser.setChooserMode(2);
				}
				chooserMap.put(chooser.getAlbumKey(), newChooser);
			}
		}

		return new ArrayList<ImageChooser>(chooserMap.values());
	}

	@Override
	public List<Album> getNewTimelineAlbumList() {
		// New timeline albums from both DAOs are combined by albumId, as in mergeAlbumList.
		List<Album> list1 = imageDao.getNewTimelineAlbumList();
		List<Album> list2 = videoDao.getNewTimelineAlbumList();

		return mergeAlbumList(list1, list2);
	}

	@Override
	public List<ImageInfo> getNewMediaByTimeLine(String timeline, int offset,
			int pageSize) {
		// Both full lists are fetched and always sorted. A pageSize of 0 returns everything;
		// otherwise the slice is subList(offset, min(offset + pageSize, size)), and offset must
		// not exceed the size.
		List<ImageInfo> list = new ArrayList<ImageInfo>();
		list.addAll(imageDao.getNewImageByTimeLine(timeline));
		list.addAll(videoDao.getNewImageByTimeLine(timeline));
		Collections.sort(list, new ImageInfo.ImageInfoComparator());

		int tmp = offset + pageSize;
		if (tmp >= list.size()) {
			tmp = list.size();
		}

		if (pageSize == 0)
			return list;
		else
			return list.subList(offset, tmp);
	}

	@Override
	public synchronized List<ImageInfo> getMediaListByModifiedDate(int count) {
		List<ImageInfo> modifiedDateImageList = new ArrayList<ImageInfo>();
		// Image entries first, then video entries, unsorted.
		modifiedDateImageList.addAll(imageDao
				.getInvalidModifiedDateImageList());
		modifiedDateImageList.addAll(videoDao
				.getInvalidModifiedDateImageList());

		return modifiedDateImageList;
	}
	
	@Override
	public List<ImageInfo> getImageInfosV6(String albumId, int start, int count)
			throws JSONException, IOException, BusinessException {
		// Answered by imageDao alone.
		return imageDao.getImageInfosV6(albumId, start, count);
	}

	@Override
	public List<ShortImageInfo> getCLoudImageInfosV6(String albumId, int start,
			int count) throws JSONException, IOException, BusinessException {
		// Returns null for every call, so callers must handle a null list.
		return null;
	}

	@Override
	public List<ShortImageInfo> getCLoudImageInfosV6(String albumId,
			List<String> photoIds) throws JSONException, IOException,
			BusinessException {
		// Returns null for every call.
		return null;
	}

	@Override
	public List<Album> getCloudPhotosAlbum(long start, long end) {
		// Returns null for every call, whatever range is given.
		return null;
	}

	@Override
	public List<ImageInfo> getCloudPhotosImageInfos(long start, long end) {
		// Returns null for every call, whatever range is given.
		return null;
	}
}
