/*
 * Reads and deletes device images through the MediaStore external images table. Rows become
 * ImageInfo objects, and consecutive rows of one bucket become an Album. The album, all-image,
 * per-album, statistics and size queries share one minimum-size filter. Each image query uses the
 * IMAGE_FIELDS projection, which cursor2ImageInfo reads by column position. Several list calls end
 * by rebuilding an in-memory map from image id to thumbnail path, and the thumbnail lookups read
 * that map before falling back to a query.
 */
package com.lenovo.leos.cloud.sync.photo.dao.impl;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Thumbnails;

import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.photo.dao.ImageDao;
import com.lenovo.leos.cloud.sync.photo.dao.mock.PrivateDBProvider;
import com.lenovo.leos.cloud.sync.photo.domain.Album;
import com.lenovo.leos.cloud.sync.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.photo.manager.PhotoChooser;
import com.lenovo.leos.cloud.sync.photo.util.PhotoUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据表 android.provider.MediaStore.Images.Media 读取图片相册
 */
public class DBImageDaoImpl implements ImageDao{
	/**
	 * Size floor in bytes for commonWhere; the test is strictly greater-than, so a 10240-byte
	 * image is left out and a 10241-byte one is kept.
	 */
	private static final int FILTER_IMAGE_SIZE = 10240;

	private static final Uri EXTERNAL_IMAGE_URI = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	/**
	 * Column order matters: cursor2ImageInfo reads by position (0 id, 3 data path, 6 bucket id, 15
	 * orientation, 17 size) and deleteImage reads index 3, so inserting or reordering entries
	 * changes what those reads return.
	 */
	private static final String[] IMAGE_FIELDS = new String[] { 
			Images.Media._ID,
			Images.Media.MIME_TYPE, 
			Images.Media.TITLE,
			Images.Media.DATA, 
			Images.Media.DATE_TAKEN,
			Images.Media.BUCKET_DISPLAY_NAME, 
			Images.Media.BUCKET_ID,
			Images.Media.DATE_ADDED, 
			Images.Media.DATE_MODIFIED, 
			Images.Media.DESCRIPTION, 
			Images.Media.DISPLAY_NAME,
			Images.Media.IS_PRIVATE, 
			Images.Media.LATITUDE, 
			Images.Media.LONGITUDE,
			Images.Media.MINI_THUMB_MAGIC, 
			Images.Media.ORIENTATION, 
			Images.Media.PICASA_ID,
			Images.Media.SIZE 
			};

	private static final String[] THUMBNAIL_FIELDS = new String[] { 
			Thumbnails._ID, 
			Thumbnails.DATA,
			Thumbnails.IMAGE_ID };

	// 系统相册名称列表
	private static final String SYSTEM_ALBUM = "(  'Pictures' ,'pictures' , 'Camera','camera', '\u76f8\u673a', '\u76f8\u673a\u62cd\u6444', 'Photo', 'photo', 'DCIM'  )";

	// 基础过滤条件(过滤过小的图片)
	private static final String commonWhere = "_size > " + FILTER_IMAGE_SIZE;
	private Context context = null;
	/**
	 * Null until the first refreshImageThumbnailMap call; each refresh replaces it with a new map,
	 * and the lookup methods add entries on a miss only once it exists.
	 */
	private Map<Long, String> imageThumbnailMap = null;
	private ContentObserver imageObserver = null;

	public DBImageDaoImpl(Context context) {
		this.context = context;
	}

	/**
	 * Maps the current row of an IMAGE_FIELDS cursor, then sets isBackup to 1 when
	 * PrivateDBProvider returns a non-null, non-zero sid for the image's unique key and the
	 * current user name; a null or 0 sid leaves the flag untouched.
	 */
	private ImageInfo cursor2ImageInfo(Cursor c) {
		ImageInfo vo = new ImageInfo();
		vo._id = c.getLong(0);
		vo.mimeType = c.getString(1);
		vo.title = c.getString(2);
		vo.dataPath = c.getString(3);
		vo.dateTaken = c.getLong(4);
		vo.bucketDisplayName = c.getString(5);
		vo.bucketId = c.getString(6);
		vo.dateAdd = c.getLong(7);
		vo.dateModified = c.getLong(8);
		vo.description = c.getString(9);
		vo.orientation = c.getLong(15);
		vo.size = c.getInt(17);

		Long sid = PrivateDBProvider.getImageSid(context, PhotoUtils.buildUniqueKey(vo), Utility.getUserName(context));
		if (sid != null && sid != 0) {
			vo.isBackup = 1;
		}
		return vo;
	}

	/**
	 * When several thumbnail rows share an image id, the last one read wins because put
	 * overwrites. A null cursor leaves an empty map, not null.
	 */
	private void refreshImageThumbnailMap() {
		imageThumbnailMap = new HashMap<Long, String>();
		Cursor cursor = context.getContentResolver().query(Thumbnails.EXTERNAL_CONTENT_URI, THUMBNAIL_FIELDS, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(1);
				long imageId = cursor.getLong(2);
				imageThumbnailMap.put(imageId, path);
			}
			cursor.close();
		}
	}
	
	@Override
	public Map<Long, String> getImageThumbnailMap(){
		return this.imageThumbnailMap;
	}

	/**
	 * @param photoId
	 * @return Path or null if not found
	 */
	@Override
	public String getImageThumbnailPath(Long photoId) {
		// A cached non-null path is returned at once; otherwise the first matching thumbnail row
		// is returned and also stored, but only if the cache already exists.
		String result = null;
		if(imageThumbnailMap !=null && imageThumbnailMap.get(photoId) != null){
			result = imageThumbnailMap.get(photoId);
		}else{	
			Cursor thCursor = context.getContentResolver().query(Thumbnails.EXTERNAL_CONTENT_URI, 
																 THUMBNAIL_FIELDS, Thumbnails.IMAGE_ID + " = ?",
					new String[] { String.valueOf(photoId) }, null);
			try {
				if (thCursor != null && thCursor.moveToFirst()) {
					if(imageThumbnailMap != null){
						imageThumbnailMap.put(photoId, thCursor.getString(1));//设置入缓存
					}
					result = thCursor.getString(1);
				}
			} finally {
				if (thCursor != null)
					thCursor.close();
			}
		}
		return result;
	}

	/**
	 * 无论有无缓存(imageThumbnailMap)都从数据库中重新获取
	 */
	public String forceGetImageThumbnailPath(Long photoId) {
		// Returns null when no thumbnail row matches, and in that case it leaves any cached entry
		// for the id unchanged.
		String result = null;
		Cursor thCursor = context.getContentResolver().query(Thumbnails.EXTERNAL_CONTENT_URI, 
															 THUMBNAIL_FIELDS, Thumbnails.IMAGE_ID + " = ?",
					new String[] { String.valueOf(photoId) }, null);
			try {
				if (thCursor != null && thCursor.moveToFirst()) {
					if(imageThumbnailMap != null){
						imageThumbnailMap.put(photoId, thCursor.getString(1));//设置入缓存
					}
					result = thCursor.getString(1);
				}
			} finally {
				if (thCursor != null)
					thCursor.close();
			}
		return result;
	}

	/**
	 * System albums come first, from getBaseAlbumList, then the other buckets; each group is
	 * ordered by bucket id. The thumbnail cache is rebuilt last.
	 */
	@Override
	public List<Album> getAlbumList() {
		List<Album> albums = getBaseAlbumList();

		String where = Images.Media.BUCKET_DISPLAY_NAME + " not in " + SYSTEM_ALBUM + " AND " + commonWhere;
		Cursor cursor = context.getContentResolver().query(EXTERNAL_IMAGE_URI, IMAGE_FIELDS, where, null, Images.Media.BUCKET_ID);

		// Setting observer on the directory storing the content
		if (imageObserver == null) {
			imageObserver = new ContentObserver(null) {
				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
				}

			};
			context.getContentResolver().registerContentObserver(EXTERNAL_IMAGE_URI, true, imageObserver);
		}

		cursor2AlbumList(albums, cursor);

		refreshImageThumbnailMap();

		return albums;
	}

	private List<Album> getBaseAlbumList() {
		List<Album> albums = new ArrayList<Album>();

		// 本地相册排序在前
		String where = Images.Media.BUCKET_DISPLAY_NAME + " in " + SYSTEM_ALBUM + " " + " AND " + commonWhere;
		Cursor cursor = context.getContentResolver().query(EXTERNAL_IMAGE_URI, IMAGE_FIELDS, where, null, Images.Media.BUCKET_ID);

		cursor2AlbumList(albums, cursor);

		return albums;
	}

	/**
	 * Starts a new album whenever the bucket id differs from the previous row's, so it relies on
	 * BUCKET_ID ordering; unsorted rows would split one bucket into several albums. Each album
	 * takes its name, index path and cover from its first row. Example: bucket ids A, A, B give
	 * album A with 2 images and album B with 1. The counts are written when the bucket changes and
	 * once more after the loop.
	 */
	private void cursor2AlbumList(List<Album> albums, Cursor cursor) {
		if (cursor != null) {

			Album lastAlbum = null;
			String lastBucketId = null;
			int imageCount = 0, backupedCount = 0;
			while (cursor.moveToNext()) {
				ImageInfo vo = cursor2ImageInfo(cursor);

				if (lastBucketId == null || (!lastBucketId.equals(vo.bucketId))) {
					if (lastAlbum != null && lastAlbum.imagesList != null) {
						lastAlbum.setImagesCount(imageCount);
						lastAlbum.setBackupImagesCount(backupedCount);
						imageCount = 0;
						backupedCount = 0;
					}
					lastAlbum = new Album();
					lastAlbum.albumId = vo.bucketId;
					lastAlbum.albumName = vo.bucketDisplayName;
					lastAlbum.indexImagePath = vo.dataPath;
					lastAlbum.coverImage = vo;

					// The list stays empty here; only the image and backup counts are recorded.
					List<ImageInfo> volist = new ArrayList<ImageInfo>();
					lastAlbum.setImagesList(volist);

					albums.add(lastAlbum);
				}
				imageCount++;
				if (vo.isBackuped()) {
					backupedCount++;
				}
				lastBucketId = vo.bucketId;
			}
			if (lastAlbum != null && lastAlbum.imagesList != null) {
				lastAlbum.setImagesCount(imageCount);
				lastAlbum.setBackupImagesCount(backupedCount);
			}
			cursor.close();
		}
	}

	/**
	 * A null albumKey returns null rather than an empty list. With limit > 0, the LIMIT/OFFSET
	 * text is appended to the sort-order string, and page is used directly as the row offset: page
	 * 2, limit 10 gives " Limit 10 Offset 2", which skips the first two rows.
	 */
	@Override
	public List<ImageInfo> getImageListByAlbumKey(String albumKey, int page, int limit) {
		String paged = "";
		if(limit > 0){
			paged = " Limit " + limit + " Offset " + page ;
		}
		List<ImageInfo> volist = null;
		if (albumKey == null) {
			volist = null;
		} else {
			volist = new ArrayList<ImageInfo>();
			String where = Images.Media.BUCKET_ID + "= ?" + " AND " + commonWhere;
			Cursor cursor = context.getContentResolver().query(EXTERNAL_IMAGE_URI, IMAGE_FIELDS, where, new String[] { albumKey }, Images.Media.BUCKET_ID + paged);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ImageInfo vo = cursor2ImageInfo(cursor);
					volist.add(vo);
				}
				// The query cuts the slice in bucket-id order, and the in-memory sort then
				// reorders only that slice.
				Collections.sort(volist, new ImageInfo.ImageInfoComparator());
				cursor.close();
			}
			refreshImageThumbnailMap();
		}
		return volist;
	}

	// limit = 0 ,page = 0 时代表读取全部
	@Override
	public List<ImageInfo> getImageListByAlbumKey(String albumKey) {
		return getImageListByAlbumKey(albumKey, 0, 0);
	}
	
	@Override
	public List<ImageInfo> getImageListByIds(String imageIds) {
		// Each non-blank, trimmed comma-separated id adds one placeholder and one argument: "3,
		// ,7" gives "?,?" with 3 and 7. No size filter is applied here.
		List<ImageInfo> volist = new ArrayList<ImageInfo>();
			// 以逗号分隔的 id 作为参数绑定，避免拼接入 SQL
			List<String> idArgs = new ArrayList<String>();
			StringBuilder placeholders = new StringBuilder();
			if (imageIds != null) {
				for (String id : imageIds.split(",")) {
					String trimmed = id.trim();
					if (trimmed.length() > 0) {
						if (placeholders.length() > 0) {
							placeholders.append(",");
						}
						placeholders.append("?");
						idArgs.add(trimmed);
					}
				}
			}
			String where = Images.Media._ID + " in ( " + placeholders + ")" ;
			Cursor cursor = context.getContentResolver().query(EXTERNAL_IMAGE_URI, IMAGE_FIELDS, where, idArgs.toArray(new String[0]), Images.Media.BUCKET_ID);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ImageInfo vo = cursor2ImageInfo(cursor);
					volist.add(vo);
				}
				Collections.sort(volist, new ImageInfo.ImageInfoComparator());
				cursor.close();
			}
			refreshImageThumbnailMap();
		return volist;
	}

	@Override
	public List<ImageInfo> getAllImageList() {
		// Unlike the per-album and id lookups, this does not refresh the thumbnail cache.
		List<ImageInfo> volist = new ArrayList<ImageInfo>();
		String where = commonWhere;
		Cursor cursor = context.getContentResolver().query(EXTERNAL_IMAGE_URI, IMAGE_FIELDS, where, null, Images.Media.BUCKET_ID);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ImageInfo vo = cursor2ImageInfo(cursor);
				volist.add(vo);
			}
			Collections.sort(volist, new ImageInfo.ImageInfoComparator());
			cursor.close();
		}

		return volist;
	}
	
	@Override
	public List<ImageInfo> getAllImageList(int page, int limit) {
		List<ImageInfo> volist = new ArrayList<ImageInfo>();
		String where = commonWhere;
		// With limit <= 0 all rows are read; otherwise page counts the skipped rows, so page 40,
		// limit 20 returns rows 41 to 60 in bucket-id order before the in-memory sort.
		String paged = "";
		if(limit > 0){
			paged = " Limit " + limit + " Offset " + page ;
		}
		Cursor cursor = context.getContentResolver().query(EXTERNAL_IMAGE_URI, IMAGE_FIELDS, where, null, Images.Media.BUCKET_ID + paged);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ImageInfo vo = cursor2ImageInfo(cursor);
				volist.add(vo);
			}
			Collections.sort(volist, new ImageInfo.ImageInfoComparator());
			cursor.close();
		}

		return volist;
	}

	/**
	 * 统计图片总数(存于下标 1)
	 */
	@Override
	public int[] getAlbumStatistics() {
		// Only index 1 is filled, with the row count above the size floor; index 0 stays 0, and
		// both stay 0 on a null cursor.
		int[] sta = new int[2];
		String where = commonWhere;
		Cursor cursor = context.getContentResolver().query(EXTERNAL_IMAGE_URI, IMAGE_FIELDS, where, null, Images.Media.BUCKET_ID);
		if (cursor != null) {
			sta[1] = cursor.getCount();
			cursor.close();
		}

		return sta;
	}

	@Override
	public boolean updateAlbum(Album album) throws IOException {
		return false;
	}

	@Override
	public boolean deleteAlbum(String albumKey) {
		// There is no size filter, so small images in the bucket are deleted too; it returns true
		// when at least one row was removed.
		String where = Images.Media.BUCKET_ID + " = ?";
		int deleteCount = context.getContentResolver().delete(EXTERNAL_IMAGE_URI, where, new String[] { albumKey });
		return deleteCount > 0;
	}

	@Override
	public String createAlbum(Album album) throws IOException {
		return null;
	}

	/**
	 * 根据图片id删除图片(本地文件存在时一并删除)
	 */
	@Override
	public boolean deleteImage(Long id) {
		// The path is read before the row is deleted, because the row cannot be found afterwards.
		// The file is removed only if it exists, and the result reflects only the row delete: true
		// when exactly one row went.
		String imagePath = null;
		Cursor c = context.getContentResolver().query(EXTERNAL_IMAGE_URI, IMAGE_FIELDS, Images.Media._ID + " = ?", new String[] { String.valueOf(id) }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				imagePath = c.getString(3);
				File image = new File(imagePath);
				if (image.exists()) {
					image.delete(); // 删除文件
				}
			}
			c.close();
		}
		String where = Images.Media._ID + " = ?";
		int deleteCount = context.getContentResolver().delete(EXTERNAL_IMAGE_URI, where, new String[] { String.valueOf(id) });
		return deleteCount == 1;
	}

	/**
	 * 统计图片总大小(过滤过小的图片)
	 * 
	 * @return
	 */
	@Override
	public long getImageSizeCount() {
		long totalSize = 0;
		// Requests one sum(_size) column; SUM over no rows yields NULL, which the isNull check
		// turns into 0.
		Cursor c = context.getContentResolver().query(EXTERNAL_IMAGE_URI, new String[] { "sum(_size)" }, commonWhere, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				if (!c.isNull(0)) {
					totalSize = c.getLong(0);
				}
			}
			c.close();
		}
		return totalSize;
	}

	@Override
	public int batchDeleteImage(List<PhotoChooser> photoChoosers) {
		return -1;
	}

	@Override
	public boolean deleteImage(List<ImageInfo> photoIdPaths) {
		return false;
	}

}
