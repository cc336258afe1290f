/*
 * Supplies the image-specific MediaStore pieces that the superclass hooks require: content URIs,
 * projections, column names, and WHERE fragments that filter on size and on whether the path
 * contains LeCloudDownload. cursor2ImageInfo maps one row of the IMAGE_FIELDS projection into an
 * ImageInfo. For a sync read with a user name, it also fills in backup state from the inherited
 * privateDBDao and the provider's sid lookup. getImageInfosV6 and getMediaCountByAlbum build the
 * same selection, either one bucket id or a fixed list of folder names. The first reads a sorted,
 * optionally paged set of rows, and the second only counts them.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.mock.PrivateDBProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class DBImageDaoImpl extends AbstractImageDao {

    /**
     * Projection handed out by getThumbnailFields for queries against the thumbnails URI.
     */
    private static final String[] THUMBNAIL_FIELDS = { 
        MediaStore.Images.Thumbnails._ID, 
        MediaStore.Images.Thumbnails.DATA, 
        MediaStore.Images.Thumbnails.IMAGE_ID
    };
    
    /**
     * cursor2ImageInfo reads columns by position, so this order is a contract: index 0 is _ID, 3
     * DATA, 8 DATE_MODIFIED, 15 ORIENTATION and 17 SIZE. Inserting or reordering entries shifts
     * those reads.
     */
    private static final String[] IMAGE_FIELDS = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.DESCRIPTION,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.IS_PRIVATE,
            MediaStore.Images.Media.LATITUDE,
            MediaStore.Images.Media.LONGITUDE,
            MediaStore.Images.Media.MINI_THUMB_MAGIC,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.PICASA_ID,
            MediaStore.Images.Media.SIZE };
    
    /**
     * Used by all three WHERE fragments below; at 0 the size test keeps only rows with a size
     * greater than zero.
     */
    private static final int FILTER_IMAGE_SIZE = 0;
    
	@Override
	protected Uri getExternalImageUri() {
		return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}
	
	@Override
	protected String[] getImageFields() {
		return IMAGE_FIELDS;
	}
	
	@Override
	protected Uri getThumbnailsUri() {
	    return MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	}
	
	@Override
	protected String[] getThumbnailFields() {
	    return THUMBNAIL_FIELDS;
	}
	
	@Override
	protected ImageInfo cursor2ImageInfo(Cursor cursor, String userName, boolean isSync) {
		ImageInfo imageInfo = new ImageInfo();
		imageInfo._id = cursor.getLong(0);
    	imageInfo.mimeType = cursor.getString(1);
    	imageInfo.title = cursor.getString(2);
    	imageInfo.dataPath = cursor.getString(3);
    	imageInfo.dateTaken = cursor.getLong(4);
    	imageInfo.bucketDisplayName = cursor.getString(5);
    	imageInfo.bucketId = cursor.getString(6);
    	imageInfo.dateAdd = cursor.getLong(7);
    	imageInfo.dateModified = cursor.getLong(8);
    	imageInfo.description = cursor.getString(9);
    	imageInfo.orientation = cursor.getLong(15);
    	imageInfo.size = cursor.getLong(17);
    	// Computed after the fields above are set, because both helpers receive the partly built
    	// ImageInfo or its dataPath.
    	imageInfo.cacheKey = PhotoUtils.getAdlerCrcCacheKey(PhotoUtils.getLocalCacheKey(imageInfo));
    	imageInfo.syncCacheKey = PhotoUtils.buildUniqueCode(imageInfo.dataPath);
		// Backup state is resolved only for sync reads with a non-empty user name; otherwise
		// isBackup keeps whatever ImageInfo starts with.
		if (isSync && !TextUtils.isEmpty(userName)) {
			Long sid;
			int isBackup = 0;
			PrivateDBImageVO dbImageVO = privateDBDao.getByUidCached(PhotoUtils
					.getPhotoLocalUID(imageInfo));
			if (dbImageVO != null) {
				isBackup = dbImageVO.isBackup;
				imageInfo.originalAdlerKey = dbImageVO.originalAdler;
			} else {
				// -1 marks a missing private record, so the fallback below leaves
				// imageInfo.isBackup unchanged.
				isBackup = -1;
			}
			sid = PrivateDBProvider.getImageSid(context,
					PhotoUtils.buildUniqueKey(imageInfo), userName);
			// A non-zero sid takes precedence and sets isBackup to 1 whatever the private record
			// says. With a null or zero sid, a record holding isBackup 0 gives 0, and with no
			// record the field is left as it was.
			if (sid != null && sid.longValue() != 0L) {
				imageInfo.isBackup = 1;
			} else {
				if (isBackup != -1) {
					imageInfo.isBackup = isBackup;
				}
			}
		}
		return imageInfo;
	}

	/**
	 * An empty group queries a fixed set of folder names, including lower-case and Chinese
	 * variants. A non-empty group is bound as the bucket id parameter, and in both cases rows
	 * under LeCloudDownload are excluded.
	 */
	@Override
	public List<ImageInfo> getImageInfosV6(String group, int offset, int limit)
			throws JSONException, IOException, BusinessException {

		List<ImageInfo> imageList = new ArrayList<ImageInfo>();

		Cursor cursor = null;
		String limitConditions = "";
		if (limit > 0) {
			// For example, limit 20 and offset 40 produce " Limit 20 Offset 40", which the pre-26
			// branch appends to the sort-order string. A limit of 0 or less leaves the string
			// empty, so all rows are returned.
			limitConditions = " Limit " + limit + " Offset " + offset;
		}

		String selectionStr;
		String[] selectionArgs = null;

		// without a bucket id only the common camera and picture folders are queried
		if (TextUtils.isEmpty(group)) {
			selectionStr = columnName_BUCKET_DISPLAY_NAME()
					+ " in (  'Pictures' "
					+ ",'pictures' "
					+ ", 'Camera'"
					+ ",'camera'"
					+ ", '相机'"
					+ ", '相机拍摄'"
					+ ", 'Photo'"
					+ ", 'photo'"
					+ ", 'DCIM' "
					+ ", 'dcim' "
					+ ")  and " + getCommonWhere();

		} else {
			selectionStr = columnName_BUCKET_ID() + "=? AND "
					+ getCommonWhere();
			selectionArgs = new String[] { group };
		}

		// From API 26 the limit and offset go into query args, and only when limit is greater
		// than 0. Both branches sort by bucket display name.
		if (Build.VERSION.SDK_INT >= 26) {
			Bundle queryArgs = new Bundle();
			if (limit > 0) {
				queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
				queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
			}
			queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,
					selectionStr);
			if (selectionArgs != null) {
				queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
						selectionArgs);
			}
			queryArgs
					.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,
							new String[] { columnName_BUCKET_DISPLAY_NAME() });

			// Passing the Bundle form of query lets the resolver apply the limit, offset and sort
			// columns itself instead of relying on text appended to the sort order.
			cursor = context.getContentResolver().query(
					getExternalImageUri(),
					getImageFields(),
					queryArgs ,null);

		} else {
			cursor = context.getContentResolver().query(
					getExternalImageUri(),
					getImageFields(),
					selectionStr,
					selectionArgs,
					columnName_BUCKET_DISPLAY_NAME() + limitConditions);
		}

		// A null cursor yields an empty list rather than null.
		if (null == cursor) {
			return imageList;
		}

		// The user name is read once per query. The loop calls the two-argument cursor2ImageInfo
		// inherited from the superclass, not the three-argument override above.
		String userName = LSFUtil.getUserName();
		while (cursor.moveToNext()) {
			ImageInfo imageInfo = cursor2ImageInfo(cursor, userName);
			imageList.add(imageInfo);
		}
		cursor.close();

		return imageList;

	}

	@Override
	public int getMediaCountByAlbum(String albumKey) {

		Cursor cursor = null;
		
		String selectionStr;
		String[] selectionArgs = null;

		if (TextUtils.isEmpty(albumKey)) {
			selectionStr = columnName_BUCKET_DISPLAY_NAME()
					+ " in (  'Pictures' "
					+ ",'pictures' "
					+ ", 'Camera'"
					+ ",'camera'"
					+ ", '相机'"
					+ ", '相机拍摄'"
					+ ", 'Photo'"
					+ ", 'photo'"
					+ ", 'DCIM' "
					+ ", 'dcim' "
					+ ")  and " + getCommonWhere();

		} else {
			selectionStr = columnName_BUCKET_ID() + "=? AND "
					+ getCommonWhere();
			selectionArgs = new String[] { albumKey };
		}

			cursor = context.getContentResolver().query(
					getExternalImageUri(),
					getImageFields(),
					selectionStr,
					selectionArgs,
					null);

		if(cursor != null){
			int count = cursor.getCount();
			cursor.close();
			return count;
		}
		return 0;
	}
    
    @Override
    protected String columnName_BUCKET_DISPLAY_NAME() {
        return MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
    }

    @Override
    protected String columnName_BUCKET_ID() {
        return MediaStore.Images.Media.BUCKET_ID;
    }

    @Override
    protected String columnName_DATA() {
        return MediaStore.Images.Media.DATA;
    }

    @Override
    protected String columnName_DATE_MODIFIED() {
        return MediaStore.Images.Media.DATE_MODIFIED;
    }
    
    @Override
    protected String columnName_ID() {
        // Uses MediaColumns._ID, which resolves to the same column name as Images.Media._ID.
        return MediaStore.MediaColumns._ID;
    }

    @Override
    protected String columnName_Thumbnail_IMAGE_ID() {
        return MediaStore.Images.Thumbnails.IMAGE_ID;
    }
    
    @Override
    protected String getLesyncWhere(){
    	return MediaStore.Images.Media.SIZE + " > " + FILTER_IMAGE_SIZE + " AND "
    			+ MediaStore.Images.Media.DATA + " like " + "'%LeCloudDownload%'";
    }
    
    @Override
    protected String getCommonWhere(){
    	return MediaStore.Images.Media.SIZE + " > " + FILTER_IMAGE_SIZE + " AND "
    			+ MediaStore.Images.Media.DATA + " not like " + "'%LeCloudDownload%'";
    }
    
    @Override
    protected String getAllWhere(){
    	return MediaStore.Images.Media.SIZE + " > " + FILTER_IMAGE_SIZE;
    }

}
