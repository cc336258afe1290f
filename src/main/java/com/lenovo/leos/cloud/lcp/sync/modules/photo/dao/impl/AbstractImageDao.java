/*
 * Reads images from the device media content provider and groups them into per-bucket albums,
 * per-day timeline albums and a single "other" album keyed "-1". Subclasses supply the column
 * names, URIs, projections, where clauses and the row-to-ImageInfo conversion; each method here
 * builds a selection from those hooks and feeds the cursor through shared grouping helpers. When a
 * private-DB map is supplied, checkBackupStatus overrides the backup flag that cursor2ImageInfo
 * set, using that map and stored server ids. Most list queries rebuild the shared thumbnail map
 * afterwards, and getImageThumbnailPath reads that map before it queries the provider.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.cloudbiz.R;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.PhotoConstants;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.ImageDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.mock.PrivateDBProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.TimelineVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageDetail;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageGroup;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.IntelligentAlbums;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.NewMediaObject;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimePhotoInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimelineAlbum;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.UIv5.util.BuildInfo;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 * Base for image DAOs over a media provider. A subclass must implement every hook below so that
 * the selections and column indexes used here line up with its projection.
 */
public abstract class AbstractImageDao implements ImageDao {
	/**
	 * Application context from ContextUtil, used for every content resolver call and for string
	 * resources.
	 */
	protected Context context=null;
	/**
	 * Source of the per-image private records that checkBackupStatus uses, loaded in one piece
	 * through getAllVOMap.
	 */
	protected ImagePrivateDBDao privateDBDao=null;

	/**
	 * Package-private, so only classes in this package can subclass it. The three collaborators
	 * are created once here and reused for the lifetime of the DAO.
	 */
	AbstractImageDao() {
		context= ContextUtil.getContext();
		privateDBDao=new ImagePrivateDBDao();
		dbChooserDao =new DBImageChooserDao();
	}

	/**
	 * Column name hooks. They are concatenated directly into selections and sort orders, so each
	 * must be a plain column name valid for getExternalImageUri.
	 */
	protected abstract String columnName_ID();
	protected abstract String columnName_DATA();
	protected abstract String columnName_DATE_MODIFIED();
	/**
	 * The thumbnail queries read column 1 as the thumbnail path and column 2 as the original image
	 * id, so getThumbnailFields must put those fields at those positions.
	 */
	protected abstract Uri getThumbnailsUri();
	protected abstract String columnName_Thumbnail_IMAGE_ID();
	protected abstract String[] getThumbnailFields();
	protected abstract Uri getExternalImageUri();
	protected abstract String columnName_BUCKET_DISPLAY_NAME();
	protected abstract String columnName_BUCKET_ID();
	/**
	 * Projection for image queries. deleteImage reads column 3 as the file path, so that position
	 * must hold the data path.
	 */
	protected abstract String[] getImageFields();
	/**
	 * Builds one ImageInfo from the current cursor row. Callers pass true for the flag exactly
	 * when they have no private-DB map; otherwise checkBackupStatus sets the backup state
	 * afterwards.
	 */
	protected abstract ImageInfo cursor2ImageInfo(Cursor mCursor, String userName, boolean isInsertIfNotExisted);

	/**
	 * getAllWhere selects images for statistics and the unpaged and paged all-image lists.
	 * getLesyncWhere selects the "-1" other album. getCommonWhere is ANDed onto bucket-, day- and
	 * name-based selections.
	 */
	protected abstract String getAllWhere();
	protected abstract String getLesyncWhere() ;
	protected abstract String getCommonWhere();
	/**
	 * Only getFailedAlbumList uses this, to prune and delete persisted choosers.
	 */
	private DBImageChooserDao dbChooserDao = null;

	/**
	 * The other album's display name comes from one of two string resources, chosen by
	 * BuildInfo.isCloudService().
	 */
	private String getOtherAlbumName() {
		return BuildInfo.isCloudService() ? context.getString(R.string.other_album_name_cloud) : context.getString(R.string.other_album_name_sync);
	}

	/**
	 * Reloads the image id to thumbnail path cache.
	 */
	private void refreshImageThumbnailMap(){
		// A new map replaces the old one rather than clearing it, so a map handed out earlier by
		// getImageThumbnailMap keeps its old contents. When several thumbnail rows share an image
		// id, the last row read wins.
		imageThumbnailMap=new HashMap<Long, String>();
		// thumbnails
		final Cursor thumbnailsCur = context.getContentResolver().query(getThumbnailsUri(), getThumbnailFields(), null, null, null);

		if (thumbnailsCur != null) {
			while (thumbnailsCur.moveToNext()) {

				// Positional reads; see getThumbnailFields.
				String thumbPath = thumbnailsCur.getString(1);
				long origid = thumbnailsCur.getLong(2);
				imageThumbnailMap.put(origid, thumbPath);
			}
			thumbnailsCur.close();
		}
	}


	/**
	 * Null until the first list query runs refreshImageThumbnailMap. It is shared by every method
	 * on this instance.
	 */
	private Map<Long,String> imageThumbnailMap =null;
	@Override
	public Map<Long,String> getImageThumbnailMap(){
		// Returns the live map, which can be null and is swapped out on every refresh.
		return imageThumbnailMap;
	}
	@Override
	public String getImageThumbnailPath(Long imageId){
		// A cached path is returned directly. A miss, including an id whose cached value is null,
		// falls through to a query for that one image id.
		if(imageThumbnailMap!=null && imageThumbnailMap.get(imageId)!=null){
			return imageThumbnailMap.get(imageId);
		}
		String path = null;
		
		// thumbnails
		Cursor thumbnailsCur = context.getContentResolver().query(getThumbnailsUri(),
				getThumbnailFields(), columnName_Thumbnail_IMAGE_ID()+" = ?",new String[]{String.valueOf(imageId)}, null);
		
		// Only the first matching thumbnail row is used, and the finally block closes the cursor
		// even if a read throws.
		try {
			if (thumbnailsCur != null && thumbnailsCur.moveToFirst()) {
				// The result is cached only when a map already exists; before the first refresh, a
				// lookup is never stored.
				if(imageThumbnailMap!=null){
					imageThumbnailMap.put(imageId, thumbnailsCur.getString(1));
				}
				path = thumbnailsCur.getString(1);
			}
		} finally {
			if(thumbnailsCur != null) {
				thumbnailsCur.close();
				thumbnailsCur = null;
			}
		}
		return path;
	}

	/**
	 * Returns two lists. Index 0 holds the albums whose bucket display name is in the fixed name
	 * list, sorted newest first. Index 1 holds every other bucket under getCommonWhere, in bucket
	 * id order. No private map is used, so backup flags come only from cursor2ImageInfo.
	 */
	@Override
	public List<List<Album>> getAlbumList(){

		List<Album> baseAlbumList = getBaseAlbumList();
		List<Album> list = new ArrayList<Album>();
		// This name list is the exact complement of the one in getBaseAlbumList, so each bucket
		// appears in only one of the two lists. Both lists must change together.
		String where = columnName_BUCKET_DISPLAY_NAME() + " not in (  'Pictures' ,'pictures' , 'Camera','camera', '\u76f8\u673a', '\u76f8\u673a\u62cd\u6444', 'Photo', 'photo', 'DCIM' , 'dcim' ) AND "+getCommonWhere();
		Cursor mCursor = context.getContentResolver().query(getExternalImageUri(),
				getImageFields(), where, null, columnName_BUCKET_ID());

		// Ordering by bucket id is required, because cursor2AlbumList starts a new album whenever
		// the bucket id changes between rows.
		cursor2AlbumList(list, mCursor,true,null,false);
		//refresh imageThumbnailMap
		refreshImageThumbnailMap();
		List<List<Album>> viewList = new ArrayList<List<Album>>();
		viewList.add(baseAlbumList);
		viewList.add(list);
		return viewList;
	}
	
	@Override
	public List<Album> getBaseAlbumList(){
		return getBaseAlbumList(null);
	}

	/**
	 * With a null map, backup state comes from cursor2ImageInfo alone. getSimpleAlbumList passes a
	 * loaded map so that checkBackupStatus can override it.
	 */
	private List<Album> getBaseAlbumList(Map<String,PrivateDBImageVO> privateVOMap) {
		List<Album> list = new ArrayList<Album>();
		String where = columnName_BUCKET_DISPLAY_NAME() + " in (  'Pictures' ,'pictures' , 'Camera','camera', '\u76f8\u673a', '\u76f8\u673a\u62cd\u6444', 'Photo', 'photo', 'DCIM' , 'dcim' ) AND "
				+getCommonWhere();
		Cursor mCursor = context.getContentResolver().query(getExternalImageUri(),
				getImageFields(), where, null, columnName_BUCKET_ID());
		cursor2AlbumList(list, mCursor, true, privateVOMap, false);
		// Sorted here, after cursor2AlbumList has filled in lastModifyTime for every album.
		sortBaseAlbum(list);
		return list;
	}

	/**
	 * Convenience overload that passes true as the flag, for callers that do no private-map check
	 * afterwards.
	 */
	protected ImageInfo cursor2ImageInfo(Cursor mCursor, String userName) {
		return cursor2ImageInfo(mCursor, userName, true);
	}

	/**
	 * Walks a cursor sorted by bucket id and makes one Album per run of consecutive rows that
	 * share a bucketId. If a bucket's rows were not adjacent, it would produce two albums. isAll
	 * false drops backed-up images, and isHotAlbum true drops images that need manual backup.
	 * Dropped rows are neither counted nor considered as covers. Each album's counts are written
	 * when the next album starts and once more after the loop. The cursor is closed here.
	 */
	private void cursor2AlbumList(List<Album> list, Cursor mCursor,boolean isAll,Map<String,PrivateDBImageVO> privateVOMap,boolean isHotAlbum) {
		if (null != mCursor){

			// rows are ordered by bucket id, so a new bucket id starts a new album
			String preBucketId = null;

			Album album = null;
			int totalCount = 0;
			int backupCount = 0;
			int needManualBackupCount = 0;
			ImageInfo album_cover_image = null;
			String userName = LSFUtil.getUserName();

			while (mCursor.moveToNext()) {
				// Backup state is settled before any filtering, because both filters and the cover
				// choice depend on isBackuped().
				ImageInfo info = cursor2ImageInfo(mCursor, userName,privateVOMap==null);
				checkBackupStatus(userName, info, privateVOMap);
				if(!isAll && info.isBackuped()){
					continue;
				}
				if(isHotAlbum && info.needManualBackup()){
					LogUtil.d("cursor2AlbumList"," isHotAlbum needManualBackup image title = "+info.title);
					continue;
				}
				// The row continues the current album. preBucketId is null only before the first
				// row that passes the filters.
				if (null != preBucketId
						&& preBucketId.equals(info.bucketId)) {

					// lastModifyTime is kept as a decimal string and parsed again on every row.
					// Example: cover modified at 100 and backed up, new image at 150 and not
					// backed up: the cover changes and lastModifyTime becomes "150". If the new
					// image were backed up and the cover were not, the cover would stay, but
					// lastModifyTime would still become "150".
					if (info.dateModified > Long.parseLong(album.lastModifyTime)) {
						if (!info.isBackuped() || album_cover_image.isBackuped()) {
							// prefer a not yet backed up image as cover
							album.indexImagePath = info.dataPath;
							album.coverImage = info;
							album_cover_image = info;
						}
						album.lastModifyTime = ""
								+ info.dateModified;
					}else if(!info.isBackuped() && album_cover_image.isBackuped()){
						album.indexImagePath = info.dataPath;
						album.coverImage = info;
						album_cover_image = info;
					}
					// Keeps a preview list of at most three. It re-sorts with ImageInfoComparator
					// after every add, then drops the last element when the list exceeds three.
					album.coverImageList.add(info);
					Collections.sort(album.coverImageList,new ImageInfo.ImageInfoComparator());
					if(album.coverImageList.size()>3){
						album.coverImageList.removeLast();
					}
				} else {
					// store the counts of the finished album before starting the next one
					if (album != null && album.imagesList != null) {
						album.setImagesCount(totalCount);
						album.setTotalImageCount(totalCount);
						album.setBackupImagesCount(backupCount);
						album.setNeedManualBackupImagesCount(needManualBackupCount);
						totalCount = 0;
						backupCount = 0;
						needManualBackupCount = 0;
					}
					// The first row of a bucket becomes the starting cover. The album's name and
					// id come from that row's bucket fields.
					album = new Album();
					album.albumId = info.bucketId;
					album.albumName = info.bucketDisplayName;
					album.indexImagePath = info.dataPath;
					album.coverImage = info;
					album_cover_image = info;
					album.coverImageList.add(info);
					album.lastModifyTime = ""
							+ info.dateModified;
					// The empty images list is what makes the count flushes below apply. Rows are
					// counted, but never stored in this list by this method.
					album.setImagesList(new ArrayList<ImageInfo>());
					list.add(album);
				}
				// Every row that passed the filters counts toward the total. A row counts as
				// either backed up or needing manual backup, never as both.
				totalCount++;
				if(info.isBackuped()){
					backupCount++;
				}else {
					if(info.needManualBackup()){
						needManualBackupCount++;
					}
				}
				// Updated only for kept rows, so a skipped row never splits or merges albums.
				preBucketId = info.bucketId;
			}
			// Writes the counts of the last album, which no following bucket change would
			// otherwise flush.
			if (album != null && album.imagesList != null) {
				album.setImagesCount(totalCount);
				album.setTotalImageCount(totalCount);
				album.setBackupImagesCount(backupCount);
				album.setNeedManualBackupImagesCount(needManualBackupCount);
			}
			// Callers that close the cursor again in their own finally block therefore close it a
			// second time.
			mCursor.close();
		}
	}

	/**
	 * Does nothing when the map is null or the user name is empty, leaving the flag that
	 * cursor2ImageInfo set. Otherwise, a stored server id that is non-null and non-zero marks the
	 * image backed up. Failing that, the private record's isBackup applies. With neither, the
	 * cursor-derived value stays. Example: record isBackup 0 and server id 0 gives isBackup 0; a
	 * server id of 42 gives 1 whatever the record says.
	 */
	private void checkBackupStatus(String userName, ImageInfo info,
			Map<String, PrivateDBImageVO> privateVOMap) {
		if(privateVOMap!=null && !TextUtils.isEmpty(userName)){
			// Private records are keyed by PhotoUtils.getPhotoLocalUID, while server ids are
			// looked up by PhotoUtils.buildUniqueKey plus the user name, so the two lookups use
			// different keys.
			PrivateDBImageVO privateVO = privateVOMap.get(PhotoUtils.getPhotoLocalUID(info));
			// -1 marks that no private record was found, so the fallback below leaves the existing
			// flag alone.
			int isBackupNative = -1;
			if(privateVO!=null){
				isBackupNative = privateVO.isBackup;
				info.originalAdlerKey = privateVO.originalAdler;
			}
			Long sId = PrivateDBProvider.getImageSid(context, PhotoUtils.buildUniqueKey(info), userName);
			// a known server id means the image is backed up
			if (sId != null && sId != 0L) {
				info.isBackup = 1;
			} else {
				if(isBackupNative!=-1){
					info.isBackup = isBackupNative;
				}
			}
		}
	}

	/**
	 * Orders albums newest first by comparing the lastModifyTime strings lexicographically. This
	 * matches numeric order when both values have the same number of digits. If either value is
	 * null, the comparator returns 1.
	 */
	private void sortBaseAlbum(List<Album> list) {
		Collections.sort(list, new Comparator<Album>() {
			@Override
			public int compare(Album lhs, Album rhs) {
				if (rhs.lastModifyTime != null && lhs.lastModifyTime != null) {
					return rhs.lastModifyTime.compareTo(lhs.lastModifyTime) ;
				}
				return 1;
			}
		});
	}
	/**
	 * Orders albums by albumName using an English-locale Collator, obtained on each comparison.
	 */
	private void sortBaseAlbumByName(List<Album> list) {
		Collections.sort(list, new Comparator<Album>() {
			@Override
			public int compare(Album lhs, Album rhs) {
				return Collator.getInstance(Locale.ENGLISH).compare(lhs.albumName,rhs.albumName);
			}
		});
	}
	
	/**
	 * Returns the albums in the order of PhotoConstants.PHOTO_ALBUM_NAMES_HOT. Names must match
	 * exactly, including case. Albums whose name is not in that list are left out, and an album is
	 * added once for each time its name appears in the list.
	 */
	public static List<Album> sortHotAlbumByName(List<Album> list){
		List<Album> resultList = new ArrayList<Album>();
		for (String album : PhotoConstants.PHOTO_ALBUM_NAMES_HOT) {
			for (Album album2 : list) {
				if(album.equals(album2.albumName)){
					resultList.add(album2);
				}
			}
		}
		return resultList;
	}
	
	/**
	 * Returns null for a null key. Backup flags come only from cursor2ImageInfo. The provider's
	 * newest-first order is replaced by ImageInfoComparator before paging. For the "-1" key,
	 * bucketId and uiBucketId are rewritten to "-1" so that later lookups use the other album's
	 * key.
	 */
	@Override
	public List<ImageInfo> getImageListByAlbumKeySorted(String albumKey, int offset, int limit) {
		if (null == albumKey)
		return null;
		List<ImageInfo> imageList = new ArrayList<ImageInfo>();
		if ("-1".equals(albumKey)) {
			// other album
			Cursor mCursor = context.getContentResolver().query(getExternalImageUri(),
					getImageFields(), getLesyncWhere(), null, columnName_DATE_MODIFIED()+" desc");
			if (null != mCursor) {
				String userName = LSFUtil.getUserName();
				while (mCursor.moveToNext()) {
					ImageInfo info = cursor2ImageInfo(mCursor, userName);
					info.bucketId = "-1";
					info.uiBucketId = info.bucketId;
					imageList.add(info);
				}
				Collections.sort(imageList, new ImageInfo.ImageInfoComparator());
				mCursor.close();
			}
		} else {
			Cursor mCursor = context.getContentResolver().query(getExternalImageUri(),
					getImageFields(), columnName_BUCKET_ID() + "= ? AND "+getCommonWhere(), new String[] { albumKey }, columnName_DATE_MODIFIED()+" desc");
			if (null != mCursor) {
				String userName = LSFUtil.getUserName();
				while (mCursor.moveToNext()) {
					ImageInfo info = cursor2ImageInfo(mCursor, userName);
					imageList.add(info);
				}
				Collections.sort(imageList, new ImageInfo.ImageInfoComparator());
				mCursor.close();
			}
		}
		
		//refresh imageThumbnailMap
		refreshImageThumbnailMap();
		
		// Paging is done in memory. Example: 25 images, offset 20, limit 10 gives toIndex 30,
		// clamped to 25, so 5 images are returned. offset must not exceed the list size, or
		// subList throws IndexOutOfBoundsException. The result is a view backed by the local list.
		int toIndex = offset + limit;
		if (toIndex >= imageList.size()) {
			toIndex = imageList.size();
		}

	    // A limit of 0 returns the whole list and ignores offset.
	    if(limit ==0){
	    	return imageList;
	    }
	    
		return imageList.subList(offset, toIndex);
	}
	
	@Override
	public List<ImageInfo> getImageListByAlbumKey(String albumKey, int offset,int limit) {
		return getImageListByAlbumKey(albumKey, offset, limit, true);
	}
	
	@Override
	public List<ImageInfo> getImageListByAlbumKey(String albumKey, int offset,int limit,boolean isFailedCount){
		return getImageListByAlbumKey(albumKey, offset, limit, isFailedCount, null);
	}
	
	@Override
	public List<ImageInfo> getImageListByAlbumKey(String albumKey, int offset,int limit, boolean isFailedCount,Map<String, PrivateDBImageVO> privateVOMap) {
		if (null == albumKey)
			return null;
		List<ImageInfo> imageList = new ArrayList<ImageInfo>();
		if ("-1".equals(albumKey)) {
			// other album
			Cursor mCursor = context.getContentResolver().query(getExternalImageUri(),
					getImageFields(), getLesyncWhere(), null, columnName_DATE_MODIFIED()+" desc");
			if (null != mCursor) {
				String userName = LSFUtil.getUserName();
				// Without a caller-supplied map, each call loads every private record. If that
				// load yields null, the flag turns true and checkBackupStatus does nothing.
				Map<String, PrivateDBImageVO> voMap = privateVOMap!=null?privateVOMap:getPrivateDBImageVOMap();
				while (mCursor.moveToNext()) {
					ImageInfo info = cursor2ImageInfo(mCursor, userName, voMap==null);
					checkBackupStatus(userName, info, voMap);
					info.bucketId = "-1";
					info.uiBucketId = info.bucketId;
					if(!isFailedCount && info.isBackuped()){
						continue;
					}
					imageList.add(info);
				}
				mCursor.close();
			}
		} else {
			Cursor mCursor = context.getContentResolver().query(getExternalImageUri(),
					getImageFields(), columnName_BUCKET_ID() + "= ? AND "+getCommonWhere(), new String[] { albumKey }, columnName_DATE_MODIFIED()+" desc");
			if (null != mCursor) {
				String userName = LSFUtil.getUserName();
				Map<String, PrivateDBImageVO> voMap = privateVOMap!=null?privateVOMap:getPrivateDBImageVOMap();
				while (mCursor.moveToNext()) {
					ImageInfo info = cursor2ImageInfo(mCursor, userName, voMap==null);
					checkBackupStatus(userName, info, voMap);
					if(!isFailedCount && info.isBackuped()){
						continue;
					}
					// uiBucketId keeps the real bucket here, while the "-1" branch forces both ids
					// to "-1".
					info.uiBucketId = info.bucketId;
					imageList.add(info);
				}
				mCursor.close();
			}
		}
		
		//refresh imageThumbnailMap
		refreshImageThumbnailMap();
		
		int toIndex = offset + limit;
		if (toIndex >= imageList.size()) {
			toIndex = imageList.size();
		}

	    if(limit ==0){
	    	return imageList;
	    }
	    
		return imageList.subList(offset, toIndex);
	}

	@Override
	public List<ImageInfo> getImageListByAlbumKey(String albumKey) {
		return getImageListByAlbumKey(albumKey, 0, 0);
	}

	@Override
	public List<ImageInfo> getImageListByIds(String ids) {
		List<ImageInfo> imageList = new ArrayList<ImageInfo>();
		Cursor mCursor = context.getContentResolver().query(
				getExternalImageUri(), getImageFields(), columnName_ID() + " in ( "
						+ ids + ")", null, columnName_BUCKET_ID());
		if (null != mCursor) {
			String userName = LSFUtil.getUserName();
			while (mCursor.moveToNext()) {
				ImageInfo info = cursor2ImageInfo(mCursor, userName);
				imageList.add(info);
			}
			Collections.sort(imageList, new ImageInfo.ImageInfoComparator());
			mCursor.close();
		}
		
		//refresh imageThumbnailMap
		refreshImageThumbnailMap();
		
		return imageList;
	}

	@Override
	public int[] getAlbumStatistics() {
		int[] array = new int[2];

		Cursor mCursor = context.getContentResolver().query(
				getExternalImageUri(), getImageFields(), getAllWhere(), null, columnName_BUCKET_ID());
		if (null != mCursor) {
			array[1] = mCursor.getCount();
			mCursor.close();
		}

		return array;
	}

	@Override
	public boolean deleteAlbum(String key) {
		int result = context.getContentResolver().delete(getExternalImageUri(),
				columnName_BUCKET_ID() + " = ?", new String[] { key });
		return result > 0;
	}

	@Override
	public boolean deleteAlbum(List<Album> list) {
		if(list==null||list.size()==0){
			return false;
		}
		StringBuilder sb = new StringBuilder();
		String[] bucketIds = new String[list.size()];
		int index = 0;
		for (Album childAlbum : list) {
			sb.append("?,");
			bucketIds[index++] = String.valueOf(childAlbum.albumId);
		}
		String placeholders = sb.toString();
		int result = context.getContentResolver().delete(getExternalImageUri(), 
				 columnName_BUCKET_ID() + " IN (" + placeholders.substring(0,placeholders.length()-1) + ")" , 
				bucketIds);
		return result > 0;
	}

	@Override
	public boolean deleteImage(ImageInfo info) {
		Cursor mCursor = context.getContentResolver().query(
				getExternalImageUri(), getImageFields(), columnName_ID() + " = ?",
				new String[] { String.valueOf(info._id) }, null);
		if (null != mCursor) {
			if (mCursor.moveToFirst()) {
				String path = mCursor.getString(3);
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
			mCursor.close();
		}
		int result = context.getContentResolver().delete(getExternalImageUri(),
				columnName_ID() + " = ?", new String[] { String.valueOf(info._id) });
		return result == 1 ? true : false;
	}

	@Override
	public long getImageSizeCount() {
		long size = 0;
		Cursor mCursor = context.getContentResolver().query(
				getExternalImageUri(), new String[] { "sum(_size)" }, getCommonWhere(), null, null);
		if (null != mCursor) {
			if (mCursor.moveToFirst()) {
				if (!mCursor.isNull(0)) {
					size = mCursor.getLong(0);
				}
			}
			mCursor.close();
		}

		return size;
	}

	@Override
	public List<ImageInfo> getAllImageList() {
		List<ImageInfo> infoList = new ArrayList<ImageInfo>();
		Cursor mCursor = context.getContentResolver().query(getExternalImageUri(),
				getImageFields(), getAllWhere(), null, columnName_BUCKET_ID());
		if (null != mCursor) {
			// The list is presized to the row count, so the loop never grows it.
			infoList = new ArrayList<ImageInfo>(mCursor.getCount());
			String userName = LSFUtil.getUserName();
			while (mCursor.moveToNext()) {
				ImageInfo info = cursor2ImageInfo(mCursor, userName);
				infoList.add(info);
			}
			mCursor.close();
		}
		return infoList;
	}

	/**
	 * Returns at most count images in bucket id order. Because moveToNext runs before the size
	 * check, the cursor advances one row past the last image taken. A count of 0 or less returns
	 * an empty list.
	 */
	public List<ImageInfo> getImageList(int count) {
		List<ImageInfo> infoList = new ArrayList<ImageInfo>();
		Cursor mCursor = context.getContentResolver().query(getExternalImageUri(),
				getImageFields(), getCommonWhere(), null, columnName_BUCKET_ID());
		if (null != mCursor) {
			infoList = new ArrayList<ImageInfo>(mCursor.getCount());
			String userName = LSFUtil.getUserName();
			while (mCursor.moveToNext() && infoList.size() < count) {
				ImageInfo info = cursor2ImageInfo(mCursor, userName);
				infoList.add(info);
			}
			mCursor.close();
		}
		return infoList;
	}
	
	@Override
	public List<ImageInfo> getAllImageList(int offset, int limit) {
		List<ImageInfo> infoList = new ArrayList<ImageInfo>();
		String limitString = "";
		if(limit>0){
			limitString=" Limit "+limit+" Offset "+offset;
		}
		Cursor mCursor = context.getContentResolver().query(getExternalImageUri(),
				getImageFields(), getAllWhere(), null, columnName_BUCKET_ID()+limitString);
		if (null != mCursor) {
			infoList = new ArrayList<ImageInfo>(mCursor.getCount());
			String userName = LSFUtil.getUserName();
			while (mCursor.moveToNext()) {
				ImageInfo info = cursor2ImageInfo(mCursor, userName);
				infoList.add(info);
			}
			Collections.sort(infoList, new ImageInfo.ImageInfoComparator());
			mCursor.close();
		}
		return infoList;
	}
	
	@Override
	public List<Album> getFailedAlbumList() {
        List<ImageChooser> choosers = ChooserUtils.getChoosers();
		List<Album> failedList = new ArrayList<Album>();
		for (ImageChooser imageChooser : choosers) {
			imageChooser.clearUselessImages();
			dbChooserDao.clearUselessImage(imageChooser.getAlbumKey());
			if(imageChooser.getChoiceCount()>0){
				Album album = imageChooser.getAlbum();
				album.setImagesCount(imageChooser.getChoiceCount());
				album.cleanImage();
				failedList.add(album);
			}else {
				// nothing left to back up: drop the chooser
				dbChooserDao.delete(imageChooser.getAlbumKey());
				ChooserUtils.signRemove(imageChooser.getAlbumKey());
			}
		}
		ChooserUtils.notifyRemove();
		return  failedList;
	}

	@Override
	public List<ImageInfo> getFailedImageListByAlbumKey(String albumKey,boolean isTimeline,  int offset, int limit) {
		if (null == albumKey)
		return null;
		List<ImageInfo> imageList;
		ImageChooser chooser = ChooserUtils.getChooser(albumKey);
		if(chooser==null){
			return null;
		}

		if(chooser.getChoiceMode()==2){
			imageList = getFailedBizPagedImageList(isTimeline, albumKey, chooser, offset, limit);
		}else{
			imageList = getFailedPagedImageList(isTimeline, albumKey, chooser, offset, limit);
		}
		
		//refresh imageThumbnailMap
		refreshImageThumbnailMap();
		
		return imageList;
	}

	/**
	 * Builds the selection from the key and mode. "-1" uses getLesyncWhere. Timeline mode uses
	 * getCommonWhere, because albumKey is then a day key rather than a bucket. Otherwise the
	 * bucket is bound as a parameter. The chooser's id filter is ANDed on. Backup state is not
	 * filtered here, so which images appear depends only on the id filter.
	 */
	private List<ImageInfo> getFailedPagedImageList(boolean isTimeline,
			String albumKey, ImageChooser chooser, int offset, int limit) {
		List<ImageInfo> imageList = new ArrayList<ImageInfo>();
		String where = null;
		if ("-1".equals(albumKey)){
			where = getLesyncWhere();
		}else if(isTimeline){
			where = getCommonWhere();
		}else {
			where = columnName_BUCKET_ID() + "= ? AND "+getCommonWhere();
		}
		String limitString = "";
		if(limit>0){
			limitString=" Limit "+limit +" Offset "+offset;
		}
		
		// An empty filter string means the chooser lists no ids, and the base selection is used
		// unchanged.
		String choiceString = buildChoiceQueryString(chooser);
		if(!TextUtils.isEmpty(choiceString)){
			where = where + " AND " + choiceString;
		}
		Cursor imageCursor = null;
		// The timeline branch ignores limitString and returns the whole day. The day window is
		// exclusive at both TimelineVO bounds. It adds the fixed name list and a data path
		// not-like pattern, and takes no bind arguments because its where clause has no "?".
		if(isTimeline){
			TimelineVO vo = new TimelineVO(albumKey);
			String sq = columnName_BUCKET_DISPLAY_NAME()+" in (  'Pictures' ,'pictures' , 'Camera','camera', '\u76f8\u673a', '\u76f8\u673a\u62cd\u6444', 'Photo', 'photo', 'DCIM' , 'dcim' )  AND "+columnName_DATA() + " not like '%LeCloudDownload%' AND " +where;
			imageCursor = context.getContentResolver().query(getExternalImageUri(),
					getImageFields(), columnName_DATE_MODIFIED() + " > " + vo.startTime+" AND "+columnName_DATE_MODIFIED()+" < "+vo.endTime+" AND "+sq, null,
					columnName_DATE_MODIFIED()+" desc");
		}else if ("-1".equals(albumKey)){
			imageCursor = context.getContentResolver().query(getExternalImageUri(),
					getImageFields(), where, null, columnName_DATE_MODIFIED()+" desc "+limitString);
		}else {
			imageCursor = context.getContentResolver().query(getExternalImageUri(), 
					getImageFields(), where, new String[]{albumKey}, columnName_DATE_MODIFIED()+" desc "+limitString);
		}
		
		if (null != imageCursor) {
			String userName = LSFUtil.getUserName();
			while (imageCursor.moveToNext()) {
				ImageInfo info = cursor2ImageInfo(imageCursor, userName);
				imageList.add(info);
			}
			// Whatever SQL order or page was used, the rows returned are re-sorted by
			// ImageInfoComparator.
			Collections.sort(imageList, new ImageInfo.ImageInfoComparator());
			imageCursor.close();
		}
		return imageList;
	}

	/**
	 * Reads every matching row and keeps only images that are not backed up, then pages in memory.
	 * The "-1" branch queries getLesyncWhere alone, so the choice filter built here applies only
	 * to the timeline and bucket branches. The timeline branch keeps newest-first order, while the
	 * other two are re-sorted by ImageInfoComparator.
	 */
	private List<ImageInfo> getFailedBizPagedImageList(boolean isTimeline,
			String albumKey, ImageChooser chooser, int offset, int limit) {
		List<ImageInfo> imageInfoList = new ArrayList<ImageInfo>();
		String where = getCommonWhere();
		String choiceString = buildChoiceQueryString(chooser);
		if(!TextUtils.isEmpty(choiceString)){
			where = where + " AND " + choiceString;
		}
		
		Cursor cursor = null;
		if(isTimeline){
			TimelineVO vo = new TimelineVO(albumKey);
			String sq = columnName_BUCKET_DISPLAY_NAME()+" in (  'Pictures' ,'pictures' , 'Camera','camera', '\u76f8\u673a', '\u76f8\u673a\u62cd\u6444', 'Photo', 'photo', 'DCIM' , 'dcim' )  AND "+where;
			cursor = context.getContentResolver().query(getExternalImageUri(),
					getImageFields(), columnName_DATE_MODIFIED() + " > " + vo.startTime+" AND "+columnName_DATE_MODIFIED()+" < "+vo.endTime+" AND "+sq, null,
					columnName_DATE_MODIFIED()+" desc");
			if(null!=cursor){
				String userName = LSFUtil.getUserName();
				while(cursor.moveToNext()){
					ImageInfo info = cursor2ImageInfo(cursor, userName);
					if(!info.isBackuped()){
						imageInfoList.add(info);
					}
				}
				cursor.close();
			}
		}else if ("-1".equals(albumKey)){
			cursor = context.getContentResolver().query(getExternalImageUri(), getImageFields(),getLesyncWhere(), null, columnName_DATE_MODIFIED()+" desc");
			if(null!=cursor){
				String userName  = LSFUtil.getUserName();
				while(cursor.moveToNext()){ 
					ImageInfo info = cursor2ImageInfo(cursor, userName);
					if(!info.isBackuped()){
						imageInfoList.add(info);
					}
				}
				Collections.sort(imageInfoList, new ImageInfo.ImageInfoComparator());
				cursor.close();
			}
		}else{
			String sq = columnName_BUCKET_ID() + "= ? AND "+where;
			cursor = context.getContentResolver().query(getExternalImageUri(), getImageFields(), sq, new String[]{albumKey}, columnName_DATE_MODIFIED()+" desc");
			if(null!=cursor){
				String userName  = LSFUtil.getUserName();
				while(cursor.moveToNext()){
					ImageInfo info = cursor2ImageInfo(cursor, userName);
					if(!info.isBackuped()){
						imageInfoList.add(info);
					}
				}
				Collections.sort(imageInfoList, new ImageInfo.ImageInfoComparator());
				cursor.close();
			}
		}
		
		// Unlike the other pagers, limit 0 returns before toIndex is computed. For other limits,
		// offset must not exceed the filtered list size.
		if(limit==0){
			return imageInfoList;
		}
		int toIndex = offset + limit;
		if (toIndex >= imageInfoList.size()) {
			toIndex = imageInfoList.size();
		}
		return imageInfoList.subList(offset, toIndex);
	}
	/**
	 * Builds the id filter for the chosen and unchosen images of a chooser.
	 * @param imageChooser
	 * @return
	 */
	private String buildChoiceQueryString(ImageChooser imageChooser){
		// Example: chosen [5, 9] and unchosen [2] give "<id> IN (5,9) AND <id> NOT IN (2)". Only
		// unchosen ids give a bare NOT IN clause. Two null or empty lists give "", which callers
		// take to mean no filter.
		List<Long> choiceImages = imageChooser.getChoiceImageIds();
		List<Long> unChoiceImages = imageChooser.getUnchoiceImageIds();
		String where = "";
		if(choiceImages!=null && choiceImages.size()>0){
			StringBuilder sb = new StringBuilder();
			for(int i = 0;i<choiceImages.size();i++){
				sb.append(choiceImages.get(i));
				sb.append(',');
			}
			String idsString = sb.toString();
			where = columnName_ID()+" IN ("+idsString.substring(0, idsString.length()-1)+")";
		}

		if(unChoiceImages!=null && unChoiceImages.size()>0){
			StringBuilder sb = new StringBuilder();
			for(int i = 0;i<unChoiceImages.size();i++){
				sb.append(unChoiceImages.get(i));
				sb.append(',');
			}
			String idsString = sb.toString();
			if(choiceImages!=null && choiceImages.size()>0){
				where+=" AND ";
			}
			where+= columnName_ID()+" NOT IN ("+idsString.substring(0, idsString.length()-1)+")";
		}
		return where;
	}


	@Override
	public List<Album> getTimelineAlbumList(){
		// Groups the fixed-name buckets into day albums ordered oldest day first, because the
		// cursor is sorted ascending by date modified. Backup flags come from a freshly loaded
		// private map, and no album gets its images stored.
		String where = columnName_BUCKET_DISPLAY_NAME() + " in (  'Pictures' ,'pictures' , 'Camera','camera', '\u76f8\u673a', '\u76f8\u673a\u62cd\u6444', 'Photo', 'photo', 'DCIM' , 'dcim' )  AND "+getCommonWhere();
		Cursor mCursor = context.getContentResolver().query(getExternalImageUri(),
				getImageFields(), where, null, columnName_DATE_MODIFIED());

		return cursor2TimelineAlbumList(mCursor,true,null,false,getPrivateDBImageVOMap());
	}

	@Override
	public List<Album> getTimelineAlbumListByAlbumKey(String albumKey) {
		Cursor mCursor = null;
		if ("-1".equals(albumKey)) {
			// other album
			mCursor = context.getContentResolver().query(getExternalImageUri(),
					getImageFields(), getLesyncWhere(), null, columnName_DATE_MODIFIED()+" desc");
		}else{
			mCursor = context.getContentResolver().query(getExternalImageUri(),
					getImageFields(), columnName_BUCKET_ID() + "= ? AND "+getCommonWhere(), new String[] { albumKey }, columnName_DATE_MODIFIED()+" desc");

		}
		return cursor2TimelineAlbumList(mCursor,true,albumKey,true,getPrivateDBImageVOMap());
	}

	/**
	 * Returns the timeline album of one day within the given album.
	 * @param albumKey album key, "-1" for the other album
	 * @param timeLine day of the timeline
     * @return the album, or null if there is none
     */
	@Override
	public Album getAlbumByAlbumKeyAndTimeLine(String albumKey, String timeLine) {
		if(TextUtils.isEmpty(albumKey)||TextUtils.isEmpty(timeLine)) {
			return null;
		}
		List<Album> albumList = new ArrayList<Album>();
		TimelineVO vo = new TimelineVO(timeLine);
		Cursor cursor = null;
		try {
			// Both bounds are exclusive, so images whose date modified equals vo.startTime or
			// vo.endTime are left out.
			String queryClause = columnName_DATE_MODIFIED() + " > " + vo.startTime+" AND "+columnName_DATE_MODIFIED()+" < "+vo.endTime;
			if ("-1".equals(albumKey)) {
				// other album
				cursor = context.getContentResolver().query(getExternalImageUri(),
						getImageFields(), getLesyncWhere()+" AND "+queryClause, null, columnName_DATE_MODIFIED() + " desc");
			} else {
				cursor = context.getContentResolver().query(getExternalImageUri(),
						getImageFields(), columnName_BUCKET_ID() + "= ? AND " + getCommonWhere() + " AND "+queryClause, new String[]{ albumKey }, columnName_DATE_MODIFIED() + " desc");
			}
			if (null != cursor) {
				// This helper closes the cursor itself, and the finally block then closes it
				// again.
				albumList = cursor2TimelineAlbumList(cursor, true, albumKey, false, getPrivateDBImageVOMap());
			}
		} catch (Exception e) {
			LogUtil.w(e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		// Returns the first day album. Errors during query or grouping are logged, and the method
		// returns null because the list stays empty.
		return  albumList.size()>0?albumList.get(0):null;
	}


	/**
	 * Like cursor2AlbumList, but rows are grouped into runs of the same yyyyMMdd day instead of
	 * the same bucket, so the cursor must be sorted by date modified in either direction. The day
	 * is the album id and name. uiBucketId is set to baseAlbumId on every image, even when that is
	 * null. With isSaveInList true, each kept image is also stored in its day album. There is no
	 * preview list here. The cursor is closed on return.
	 */
	private List<Album> cursor2TimelineAlbumList(Cursor mCursor,boolean isAll,String baseAlbumId,boolean isSaveInList, Map<String,PrivateDBImageVO> privateVOMap) {
		List<Album> list = new ArrayList<Album>();
		if (null != mCursor){

			// one album per day
			String preTimeLine = null;
			
			TimelineAlbum album = null;
			int totalCount = 0;
			int backupCount = 0;
			int needManualBackupCount = 0;
			ImageInfo album_cover_image = null;
			String userName = LSFUtil.getUserName();

			// One formatter per call: SimpleDateFormat is not thread-safe, and formats in the
			// device's default time zone, so day boundaries follow local time.
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",Locale.getDefault());
			while (mCursor.moveToNext()) {
				ImageInfo info = cursor2ImageInfo(mCursor, userName,privateVOMap==null);
				checkBackupStatus(userName, info, privateVOMap);
				info.uiBucketId = baseAlbumId;
				if(!isAll && info.isBackuped()){
					continue;
				}
				// dateModified is in seconds and is multiplied by 1000L into the milliseconds Date
				// expects; the long multiplier also keeps large values from overflowing int
				// arithmetic.
				Date timeline = new Date(info.dateModified * 1000L);
				String timeLineString = dateFormat.format(timeline);
				
				if (null != preTimeLine
						&& preTimeLine.equals(timeLineString)) {

					if (info.dateModified > Long.parseLong(album.lastModifyTime)) {
						if (!info.isBackuped() || album_cover_image.isBackuped()) {
							// prefer a not yet backed up image as cover
							album.indexImagePath = info.dataPath;
							album.coverImage = info;
							album_cover_image = info;
						}
						album.lastModifyTime = ""
								+ info.dateModified;
					}else if(!info.isBackuped() && album_cover_image.isBackuped()){
						album.indexImagePath = info.dataPath;
						album.coverImage = info;
						album_cover_image = info;
					}
				} else {
					// store the counts of the finished day before starting the next one
					if (album != null && album.imagesList != null) {
						album.setImagesCount(totalCount);
						album.setTotalImageCount(totalCount);
						album.setBackupImagesCount(backupCount);
						album.setNeedManualBackupImagesCount(needManualBackupCount);
						totalCount = 0;
						backupCount = 0;
						needManualBackupCount = 0;
					}
					album = new TimelineAlbum();
					// An empty baseAlbumId leaves the field at its default, so albums from
					// getTimelineAlbumList carry no base id.
					if(!TextUtils.isEmpty(baseAlbumId)){
						album.baseAlbumId = baseAlbumId;
					}
						album.albumId = timeLineString;
						album.albumName = timeLineString;
						album.indexImagePath = info.dataPath;
						album.coverImage = info;
						album.lastModifyTime = ""
								+ info.dateModified;
						album.timeline = timeline;
						album.setImagesList(new ArrayList<ImageInfo>());
						list.add(album);
						album_cover_image = info;
					
				}
				totalCount++;
				if(info.isBackuped()){
					backupCount++;
				}else if(info.needManualBackup()){
					needManualBackupCount++;
				}
				// Only when isSaveInList is set are images kept in memory, because some callers
				// need only counts and covers.
				if(isSaveInList){
					album.imagesList.add(info);
				}
				preTimeLine = timeLineString;
			}
			if (album != null && album.imagesList != null) {
				album.setImagesCount(totalCount);
				album.setTotalImageCount(totalCount);
				album.setBackupImagesCount(backupCount);
				album.setNeedManualBackupImagesCount(needManualBackupCount);
			}
			mCursor.close();
		}
		return list;
	}
	
	@Override
	public List<ImageInfo> getImageListByTimeline(String key, int offset,
			int limit) {
		if (null == key)
			return null;
		
		TimelineVO vo = new TimelineVO(key);
		String where = columnName_BUCKET_DISPLAY_NAME()+" in (  'Pictures' ,'pictures' , 'Camera','camera', '\u76f8\u673a', '\u76f8\u673a\u62cd\u6444', 'Photo', 'photo', 'DCIM' , 'dcim' )  AND "+getCommonWhere();
		
		List<ImageInfo> imageList = new ArrayList<ImageInfo>();
		Cursor imageCursor = context.getContentResolver().query(getExternalImageUri(),
				getImageFields(), columnName_DATE_MODIFIED() + " > " + vo.startTime+" AND "+columnName_DATE_MODIFIED()+" < "+vo.endTime+" AND "+where, null,
						columnName_DATE_MODIFIED()+" desc");
		if (null != imageCursor) {
			String userName = LSFUtil.getUserName();
			while (imageCursor.moveToNext()) {
				ImageInfo info = cursor2ImageInfo(imageCursor, userName);
				updateAlbumInfo(key, info);
				imageList.add(info);
			}
			imageCursor.close();
		}
		
		//refresh imageThumbnailMap
		refreshImageThumbnailMap();
		
		int toIndex = offset + limit;
		if (toIndex >= imageList.size()) {
			toIndex = imageList.size();
		}

	    if(limit ==0){
	    	return imageList;
	    }
	    
		return imageList.subList(offset, toIndex);
	}

	@Override
	public List<ImageInfo> getImageListByAlbumAndTimeline(String uiBucketId,
			String timeline, int offset, int limit, boolean includeBackuped, String userName, Map<String,PrivateDBImageVO> privateVOMap) {
		if (null == timeline)
			return null;
		
		TimelineVO vo = new TimelineVO(timeline);
		Cursor imageCursor = null;
		String sq = columnName_DATE_MODIFIED() + " > " + vo.startTime+" AND "+columnName_DATE_MODIFIED()+" < "+vo.endTime;
		if ("-1".equals(uiBucketId)) {
			// other album
			imageCursor = context.getContentResolver().query(getExternalImageUri(),
					getImageFields(), getLesyncWhere() + " AND " + sq, null, columnName_DATE_MODIFIED()+" desc");
		} else {
			imageCursor = context.getContentResolver().query(getExternalImageUri(),
					getImageFields(), columnName_BUCKET_ID() + "= ? AND "+getCommonWhere() + " AND " + sq, new String[]{ uiBucketId }, columnName_DATE_MODIFIED()+" desc");
		}
		List<ImageInfo> imageList = new ArrayList<ImageInfo>();
		if (null != imageCursor) {
			String validUserName = !TextUtils.isEmpty(userName)?userName:LSFUtil.getUserName();
			Map<String, PrivateDBImageVO> voMap = privateVOMap!=null?privateVOMap:getPrivateDBImageVOMap();
			while (imageCursor.moveToNext()) {
				ImageInfo info = cursor2ImageInfo(imageCursor, validUserName, voMap==null);
				checkBackupStatus(validUserName, info, voMap);
				if(!includeBackuped){
					if(info.isBackuped()){
						continue;
					}
				}
				updateAlbumInfo(timeline, info);
				info.uiBucketId = uiBucketId;
				imageList.add(info);
			}
			imageCursor.close();
		}
		
		//refresh imageThumbnailMap
		refreshImageThumbnailMap();
		
		int toIndex = offset + limit;
		if (toIndex >= imageList.size()) {
			toIndex = imageList.size();
		}

	    if(limit ==0){
	    	return imageList;
	    }
	    
		return imageList.subList(offset, toIndex);
	}
	

	/**
	 * Both callers pass a day key, so an image's bucketId ends up holding that day rather than its
	 * real bucket.
	 */
	private void updateAlbumInfo(String bucketId, ImageInfo imageInfo) {
		imageInfo.bucketId = bucketId;
	}

	@Override
	public List<List<Album>> getSimpleAlbumList() {
		Map<String, PrivateDBImageVO> privateVOMap = getPrivateDBImageVOMap();

		List<Album> baseAlbumList = getBaseAlbumList(privateVOMap);
		List<Album> beforeOtherList = new ArrayList<Album>();
		
		String where = columnName_BUCKET_DISPLAY_NAME() + " not in (  'Pictures' ,'pictures' , 'Camera','camera', '\u76f8\u673a', '\u76f8\u673a\u62cd\u6444', 'Photo', 'photo', 'DCIM' , 'dcim' ) AND "+getCommonWhere();
		Cursor mCursor = context.getContentResolver().query(getExternalImageUri(),
				getImageFields(), where, null, columnName_BUCKET_ID());
		cursor2AlbumList(beforeOtherList, mCursor,true,privateVOMap,false);
		
		// the other album
		List<Album> otherList = new ArrayList<Album>();
		// Bucket id ordering does not matter here, because cursor2OtherAlbumList merges every row
		// into one album.
		Cursor cursor = context.getContentResolver().query(getExternalImageUri(), getImageFields(), getLesyncWhere(), null, columnName_BUCKET_ID());
		cursor2OtherAlbumList(otherList, cursor,privateVOMap);
		//refresh imageThumbnailMap
		refreshImageThumbnailMap();
		List<List<Album>> viewList = new ArrayList<List<Album>>();
		viewList.add(baseAlbumList);
		viewList.add(beforeOtherList);
		viewList.add(otherList);
		return viewList;
	}

	/**
	 * Each call loads every private record again, so callers that pass the map on avoid repeated
	 * loads.
	 */
	private Map<String, PrivateDBImageVO> getPrivateDBImageVOMap() {
		return privateDBDao.getAllVOMap();
	}
	
	@Override
	public List<Album> getHotAlbumList() {
		List<Album> list = new CopyOnWriteArrayList<Album>();
		String where = columnName_BUCKET_DISPLAY_NAME()+" in ( "+PhotoConstants.getHotPhotoAlbumsNames()+" )  AND "+getCommonWhere();
		Cursor mCursor = context.getContentResolver().query(getExternalImageUri(),
				getImageFields(), where, null, columnName_BUCKET_ID());
		
		cursor2AlbumList(list, mCursor,false,getPrivateDBImageVOMap(),true);
		for (Iterator<Album> iterator = list.iterator(); iterator.hasNext();) {
			Album album = iterator.next();
			if(album.getImagesCount()<=0){
				iterator.remove();
			}
		}
		// The final order and membership come from PhotoConstants.PHOTO_ALBUM_NAMES_HOT.
		return sortHotAlbumByName(list);
	}
	
	/**
	 * Overload without a private map, so backup state comes from cursor2ImageInfo alone.
	 */
	private void cursor2OtherAlbumList(List<Album> list, Cursor mCursor){
		cursor2OtherAlbumList(list, mCursor,null);
	}
	
	/**
	 * Collapses every row into one album with id "-1" and the display name from getOtherAlbumName.
	 * A null or empty cursor adds nothing. The cover rules match cursor2AlbumList, plus null
	 * checks because no cover exists before the first qualifying row. No rows are filtered out, so
	 * every row counts toward the total.
	 */
	private void cursor2OtherAlbumList(List<Album> list, Cursor mCursor,Map<String,PrivateDBImageVO> privateVOMap) {
		if (null != mCursor && mCursor.getCount() > 0) {

			Album album = new Album();
			album.albumId = "-1";
			album.albumName = getOtherAlbumName();
			// Starting at "0" means the first row with a positive date modified sets the cover.
			// Example: a first row with date 0 that is backed up sets no cover; a second row at 50
			// then becomes the cover, and lastModifyTime becomes "50".
			album.lastModifyTime = "0";
			
			ImageInfo album_cover_image = null;
			String userName = LSFUtil.getUserName();

			int totalCount = 0;
			int backupCount = 0;
			int needManualBackupCount = 0;
			while (mCursor.moveToNext()) {
				ImageInfo info = cursor2ImageInfo(mCursor, userName,privateVOMap==null);
				checkBackupStatus(userName, info, privateVOMap);
				
				if (info.dateModified > Long.parseLong(album.lastModifyTime)) {
					if (album_cover_image == null || !info.isBackuped() || album_cover_image.isBackuped()) {
						album.indexImagePath = info.dataPath;
						album.coverImage = info;
						album_cover_image = info;
					}
					album.lastModifyTime = ""
							+ info.dateModified;
				} else if(!info.isBackuped() && (album_cover_image == null || album_cover_image.isBackuped())){
					album.indexImagePath = info.dataPath;
					album.coverImage = info;
					album_cover_image = info;
				}
				// Same three-item preview as in cursor2AlbumList: add, sort with
				// ImageInfoComparator, then drop the last element when there are more than three.
				album.coverImageList.add(info);
				Collections.sort(album.coverImageList,new ImageInfo.ImageInfoComparator());
				if(album.coverImageList.size()>3){
					album.coverImageList.removeLast();
				}
				totalCount++;
				if(info.isBackuped()){
					backupCount++;
				}else if(info.needManualBackup()){
					needManualBackupCount ++;
				}
			}
			
			album.setImagesCount(totalCount);
			album.setTotalImageCount(totalCount);
			album.setBackupImagesCount(backupCount);
			album.setNeedManualBackupImagesCount(needManualBackupCount);
			list.add(album);
			
			mCursor.close();
		}
	}

	@Override
	public List<ImageInfo> getImageListByTimelineSorted(String key,int offset, int limit) {
		if (null == key)
			return null;
		
		TimelineVO vo = new TimelineVO(key);
		String where = columnName_BUCKET_DISPLAY_NAME()+" in (  'Pictures' ,'pictures' , 'Camera','camera', '\u76f8\u673a', '\u76f8\u673a\u62cd\u6444', 'Photo', 'photo', 'DCIM' , 'dcim' )  AND "+getCommonWhere();
		
		List<ImageInfo> imageList = new ArrayList<ImageInfo>();
		Cursor imageCursor = context.getContentResolver().query(getExternalImageUri(),
				getImageFields(), columnName_DATE_MODIFIED() + " > " + vo.startTime+" AND "+columnName_DATE_MODIFIED()+" < "+vo.endTime+" AND "+where, null, columnName_DATE_MODIFIED() + " desc");
		if (null != imageCursor) {
			String userName = LSFUtil.getUserName();
			while (imageCursor.moveToNext()) {
				ImageInfo info = cursor2ImageInfo(imageCursor, userName);
				updateAlbumInfo(key, info);
				imageList.add(info);
			}
			Collections.sort(imageList, new ImageInfo.ImageInfoComparator());
			imageCursor.close();
		}
		
		//refresh imageThumbnailMap
		refreshImageThumbnailMap();
		
		int toIndex = offset + limit;
		if (toIndex >= imageList.size()) {
			toIndex = imageList.size();
		}

	    if(limit ==0){
	    	return imageList;
	    }
	    
		return imageList.subList(offset, toIndex);
	}

	@Override
	public Album getAlbumByAlbumKey(String albumKey) {
		List<Album> list = new ArrayList<Album>();
		Cursor mCursor = null;
		try {
			if (!"-1".equals(albumKey)) {
				mCursor = context.getContentResolver()
						.query(getExternalImageUri(), getImageFields(),
								columnName_BUCKET_ID() + "= ? AND " + getCommonWhere(),
								new String[] { albumKey },
								columnName_DATE_MODIFIED() + " desc");
				if (null != mCursor) {
					cursor2AlbumList(list, mCursor, true, null,false);
				}
			} else {
				// other album
				mCursor = context.getContentResolver().query(getExternalImageUri(),
						getImageFields(), getLesyncWhere(), null, columnName_DATE_MODIFIED()+" desc");
				if (null != mCursor) {
					cursor2OtherAlbumList(list, mCursor);
				}
			}
		} catch (Exception e) {
			LogUtil.w(e);
		} finally {
			if(mCursor != null) {
				mCursor.close();
			}
		}
		return list.size()>0?list.get(0):null;
	}

	@Override
	public Album getAlbumByTimeline(String timeLine) {
		List<Album> list = new ArrayList<Album>();
		TimelineVO vo = new TimelineVO(timeLine);
		String where = columnName_BUCKET_DISPLAY_NAME()+" in (  'Pictures' ,'pictures' , 'Camera','camera', '\u76f8\u673a', '\u76f8\u673a\u62cd\u6444', 'Photo', 'photo', 'DCIM' , 'dcim' )  AND "+getCommonWhere();
		
		Cursor mCursor = null;
		try {
			mCursor = context.getContentResolver().query(getExternalImageUri(),
					getImageFields(), columnName_DATE_MODIFIED() + " > " + vo.startTime+" AND "+columnName_DATE_MODIFIED()+" < "+vo.endTime+" AND "+where, null, columnName_DATE_MODIFIED() + " desc");
			if (null != mCursor) {
				list = cursor2TimelineAlbumList(mCursor, true, null,false,getPrivateDBImageVOMap());
			}
		} catch (Exception e) {
			LogUtil.w(e);
		} finally {
			if(mCursor != null) {
				mCursor.close();
			}
		}
		return list.size()>0?list.get(0):null;
	}

	@Override
	public void batchUpdateImage(ArrayList<ContentProviderOperation> arrayList) {
		try {
			context.getContentResolver().applyBatch(getExternalImageUri().getAuthority(), arrayList);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}

	@Override
	public NewMediaObject getNewMediaObject() {
		NewMediaObject mediaObj = new NewMediaObject();
		String where = columnName_BUCKET_DISPLAY_NAME()+" in (  'Pictures' ,'pictures' , 'Camera','camera', '\u76f8\u673a', '\u76f8\u673a\u62cd\u6444', 'Photo', 'photo', 'DCIM' , 'dcim' )  AND "+getCommonWhere();
		Cursor mCursor = context.getContentResolver().query(getExternalImageUri(),
				getImageFields(), where, null, columnName_DATE_MODIFIED() + " desc");
		cursor2NewMediaObj(mediaObj, mCursor);
		return mediaObj;
	}
	
	/**
	 * Skips backed-up images, then groups the rest into day albums held in a HashMap. maxTime is
	 * in milliseconds, while dateModified is in seconds, hence the multiplication by 1000L.
	 * Example: maxTime 1,000,000,000,000 and dateModified 1,000,000,100 give 1,000,000,100,000 >
	 * maxTime, so the image counts as new.
	 */
	private void cursor2NewMediaObj(NewMediaObject result,Cursor mCursor) {

		Map<String, Album> albumMap = new HashMap<String, Album>();
		Map<String, ImageChooser> chooserMap = new HashMap<String, ImageChooser>();
		// time of the last photo backup
		long maxTime = SettingTools.readLong("lastBackupPhotoDate", 0L);

		if (null != mCursor) {
			String userName = LSFUtil.getUserName();
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",
					Locale.getDefault());
			while (mCursor.moveToNext()) {

				ImageInfo info = cursor2ImageInfo(mCursor, userName);

				if (info.isBackuped()) {
					continue;
				}
				// Because rows arrive newest first, the tip list holds the at most ten most recent
				// images newer than the last backup.
				if(info.dateModified*1000L>maxTime && result.tipMediaList.size()<10){
					result.tipMediaList.add(info);
				}

				String timeLineString = dateFormat.format(new Date(info.dateModified*1000l));

				// A day's cover and lastModifyTime move only to a strictly newer image. Under
				// newest-first order, the first image seen for each day normally keeps the cover.
				Album album = albumMap.get(timeLineString);
				if (album == null) {
					album = new TimelineAlbum();
					album.albumId = timeLineString;
					album.albumName = timeLineString;
					album.indexImagePath = info.dataPath;
					album.coverImage = info;
					album.lastModifyTime = "" + info.dateModified;
					albumMap.put(timeLineString, album);
				} else if (info.dateModified > Long.parseLong(album.lastModifyTime)) {
					album.indexImagePath = info.dataPath;
					album.coverImage = info;
					album.lastModifyTime = "" + info.dateModified;
				}
				// totalImageCount counts every unbacked image of the day, while imagesCount counts
				// only those newer than maxTime.
				album.setTotalImageCount(album.getTotalImageCount()+1);
				if(info.dateModified*1000L>maxTime){
					album.setImagesCount(album.getImagesCount()+1);
				}

				ImageChooser chooser = chooserMap.get(timeLineString);
				if (chooser == null) {
					chooser = new ImageChooser(album);
					chooserMap.put(timeLineString, chooser);
				}
				// With a recorded backup time, only newer images are chosen one by one. Without
				// one, the chooser switches to mode 2, which getFailedImageListByAlbumKey later
				// sends through its backup-filtering path.
				if (maxTime > 0) {
					if(info.dateModified*1000L>maxTime){
						chooser.chooseImage(info);
					}
				}else {
					// never backed up before: choose the whole day
					chooser.setChooserMode(2);
				}
			}
			// The chooser list follows HashMap iteration order, so days are not in date order.
			// mediaCount sums getChoiceCount over every chooser.
			result.chooserList = new ArrayList<ImageChooser>(chooserMap.values());
			for (ImageChooser chooser : result.chooserList) {
				result.mediaCount +=chooser.getChoiceCount();
			}
			mCursor.close();
		}
	}

	@Override
	public List<Album> getNewTimelineAlbumList() {
		long maxTime = SettingTools.readLong("lastBackupPhotoDate", 0L);
		String where = columnName_BUCKET_DISPLAY_NAME()+" in (  'Pictures' ,'pictures' , 'Camera','camera', '\u76f8\u673a', '\u76f8\u673a\u62cd\u6444', 'Photo', 'photo', 'DCIM' , 'dcim' )  AND "+getCommonWhere();
		
		if(maxTime>0L){
			where += " AND "+columnName_DATE_MODIFIED()+" > "+(maxTime/1000L);
		}
		
		Cursor mCursor = context.getContentResolver().query(getExternalImageUri(),
				getImageFields(), where, null, columnName_DATE_MODIFIED() + " desc");

		return cursor2TimelineAlbumList(mCursor, false, null,false,getPrivateDBImageVOMap());
	}
	
	@Override
	public List<ImageInfo> getNewImageByTimeLine(String timeline){
		if (null == timeline)
			return null;
		long maxTime = SettingTools.readLong("lastBackupPhotoDate", 0L);
		TimelineVO vo = new TimelineVO(timeline);
		String where = columnName_BUCKET_DISPLAY_NAME()+" in (  'Pictures' ,'pictures' , 'Camera','camera', '\u76f8\u673a', '\u76f8\u673a\u62cd\u6444', 'Photo', 'photo', 'DCIM' , 'dcim' )  AND "+getCommonWhere();
		if(maxTime>0L){
			where += " AND "+columnName_DATE_MODIFIED()+" > "+(maxTime/1000L);
		}
		List<ImageInfo> imageList = new ArrayList<ImageInfo>();
		Cursor imageCursor = context.getContentResolver().query(getExternalImageUri(),
				getImageFields(), columnName_DATE_MODIFIED() + " > " + vo.startTime+" AND "+columnName_DATE_MODIFIED()+" < "+vo.endTime+" AND "+where, null,
				columnName_DATE_MODIFIED()+" desc");
		if (null != imageCursor) {
			String userName = LSFUtil.getUserName();
			while (imageCursor.moveToNext()) {
				ImageInfo info = cursor2ImageInfo(imageCursor, userName);
				if(!info.isBackuped()){
					imageList.add(info);
				}
			}
			imageCursor.close();
		}
		
		//refresh imageThumbnailMap
		refreshImageThumbnailMap();
		
		return imageList;
	}
	
	@Override
	public List<ImageInfo> getInvalidModifiedDateImageList(){
		List<ImageInfo> invalidImageList = new ArrayList<ImageInfo>();
		Cursor mCursor = context.getContentResolver().query(getExternalImageUri(),
				getImageFields(), "("+columnName_DATE_MODIFIED()+"= 0 OR "+columnName_DATE_MODIFIED()+" is null) AND "+getCommonWhere(), null, columnName_BUCKET_ID());
		if (null != mCursor) {
			String userName = LSFUtil.getUserName();
			while (mCursor.moveToNext()) {
				ImageInfo info = cursor2ImageInfo(mCursor, userName);
				invalidImageList.add(info);
			}
			mCursor.close();
		}
		return invalidImageList;
	}
	
	@Override
	public int batchDeleteImage(List<ImageChooser> deleteList){
		return -1;
	}

	@Override
	public List<ImageInfo> getImageInfosV6(String albumKey, int offset,
                                           int limit) throws JSONException, IOException, BusinessException {
		return null;
	}

	@Override
	public List<Album> getAlbumListByPaged(String userID, int offset, int limit) {
		return  null;
	}

	@Override
	public List<Album> getAlbumVideo() {
		return null;
	}

    @Override
    public int getMediaCountByAlbum(String s) {
        return 0;
    }

    @Override
    public TimePhotoInfo getTimeImageList() {
        return null;
    }

    @Override
    public String createAlbum(Album paramAlbum)
            throws IOException {
        return null;
    }

    @Override
    public boolean updateAlbum(Album paramAlbum)
            throws IOException {
        return false;
    }

    @Override
    public List<Album> getCloudPhotoInfos(long start, long end)
            throws IOException, JSONException {
        return null;
    }

    @Override
    public List<Album> getCloudPhotosAlbumPaged(long start, long end)
            throws JSONException, IOException, BusinessException {

        return null;
    }

    @Override
    public HashMap<String, Object> getCloudPhotosAlbum(boolean paramBoolean) {
        return null;
    }

    @Override
    public List<ImageInfo> getCloudPhotosImageInfos(long tag, long start) {
        return null;
    }

    @Override
    public List<ImageGroup> getCloudPhotoPedding(String lastID)
            throws JSONException, IOException, BusinessException {
        return null;
    }

    @Override
    public int getCloudPhotoCount()
            throws IOException, JSONException {
        return 0;
    }

    @Override
    public HashMap<String, Object> getCloudPhotoCover()
            throws IOException, JSONException {
        return null;
    }

	@Override
	public List<List<Album>> getAlbumListV5() {
		return null;
	}

	@Override
	public List<ShortImageInfo> getCloudPhotosV6(String tag, int start,
			int end) throws JSONException, IOException, BusinessException {
		return null;
	}

	@Override
	public List<ShortImageInfo> getCloudPhotosV6(String hashCodes, List<String> listPeedding)
			throws JSONException, IOException, BusinessException {
		return null;
	}
	
	@Override
	public int deleteImagesV6(String json, CloudImageChoose cloudImageChoose)
			throws JSONException, IOException, BusinessException {
		return 0;
	}

    @Override
    public int deleteImages(CloudImageChoose choose) {
        return 0;
    }

    @Override
    public boolean deleteImages(List<ImageInfo> imgs) {
        return false;
    }

	@Override
	public ImageDetail getPhotoDetail(String photoHashCode) {
		return null;
	}

	@Override
	public IntelligentAlbums getIntelligentAlbums() {
		return null;
	}
}
