/*
 * Supplies the video-specific parts that AbstractImageDao needs to read the device's external
 * video library through MediaStore: the content and thumbnail URIs, column projections, column
 * names and selection clauses. cursor2ImageInfo turns one row of a VIDEO_FIELDS query into a
 * VideoImageInfo. It derives cache keys from the filled-in fields and, when asked, merges backup
 * state kept in privateDBDao. The three where clauses split rows by whether their file path
 * contains LeCloudDownload.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo.PrivateDBImageVO;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;

public class DBVideoDaoImpl extends AbstractImageDao{

    /**
     * Order matters because cursor2ImageInfo reads columns by position: index 0 is _ID, 15 is SIZE
     * and 16 is DURATION. Inserting or moving an entry shifts those indexes. Positions 10 to 14
     * are requested but not read there.
     */
    private static final String[] VIDEO_FIELDS = {
                                            Video.Media._ID,
                                            Video.Media.MIME_TYPE,
                                            Video.Media.TITLE,
                                            Video.Media.DATA,
                                            Video.Media.DATE_TAKEN,
                                            Video.Media.BUCKET_DISPLAY_NAME,
                                            Video.Media.BUCKET_ID,
                                            Video.Media.DATE_ADDED,
                                            Video.Media.DATE_MODIFIED,
                                            Video.Media.DESCRIPTION,
                                            Video.Media.DISPLAY_NAME,// not use
                                            Video.Media.IS_PRIVATE,
                                            Video.Media.LATITUDE,
                                            Video.Media.LONGITUDE,
                                            Video.Media.MINI_THUMB_MAGIC,
                                            Video.Media.SIZE,
                                            Video.Media.DURATION};
    
    private static final String[] THUMBNAIL_FIELDS = {
                                            MediaStore.Video.Thumbnails._ID,
                                            MediaStore.Video.Thumbnails.DATA,
                                            MediaStore.Video.Thumbnails.VIDEO_ID};

    @Override
    protected Uri getExternalImageUri() {
        return Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected String[] getImageFields() {
        return VIDEO_FIELDS;
    }

    @Override
    protected Uri getThumbnailsUri() {
        return MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected String[] getThumbnailFields() {
        return THUMBNAIL_FIELDS;
    }

    @Override
    protected ImageInfo cursor2ImageInfo(Cursor cursor, String id, boolean isGetThumbnail) {
        VideoImageInfo info = new VideoImageInfo();
        // These positional reads assume the cursor was built with VIDEO_FIELDS as its projection,
        // in that exact order.
        info._id = cursor.getLong(0);
        info.mimeType = cursor.getString(1);
        info.title = cursor.getString(2);
        info.dataPath=cursor.getString(3);
        info.dateTaken = cursor.getLong(4);
        info.bucketDisplayName = cursor.getString(5);
        info.bucketId = cursor.getString(6);
        info.dateAdd = cursor.getLong(7);
        info.dateModified = cursor.getLong(8);
        info.description = cursor.getString(9);
        info.size = cursor.getLong(15);
        info.duration = cursor.getLong(16);
        // cacheKey is computed by getAdlerCrcCacheKey from the local cache key built out of the
        // fields set above, so it must come after them. syncCacheKey depends only on dataPath.
        info.cacheKey = PhotoUtils.getAdlerCrcCacheKey(PhotoUtils.getLocalCacheKey(info));
        info.syncCacheKey = PhotoUtils.buildUniqueCode(info.dataPath);
        // Backup state is looked up only when thumbnails are requested and id is non-empty. The
        // private record is keyed by the local UID derived from this info.
        if(isGetThumbnail && !TextUtils.isEmpty(id)){
            PrivateDBImageVO imageVO =  privateDBDao.getByUidCached(PhotoUtils.getPhotoLocalUID(info));
            // -1 marks "nothing found". When no record exists, or the stored isBackup is itself
            // -1, info.isBackup keeps its default. originalAdlerKey is still copied whenever a
            // record exists.
            int isBackup = -1;
            if(imageVO!=null){
                isBackup = imageVO.isBackup;
                info.originalAdlerKey = imageVO.originalAdler;
            }
            if(isBackup!=-1){
                info.isBackup = isBackup;
            }
        }
        return info;
    }

    @Override
    protected String columnName_BUCKET_DISPLAY_NAME() {

        return Video.Media.BUCKET_DISPLAY_NAME;
    }

    @Override
    protected String columnName_BUCKET_ID() {
        return Video.Media.BUCKET_ID;
    }

    @Override
    protected String columnName_DATA() {
        // Video.Thumbnails.DATA and Video.Thumbnails._ID resolve to the same "_data" and "_id"
        // column names as Video.Media, so these names fit either table.
        return Video.Thumbnails.DATA;
    }

    @Override
    protected String columnName_DATE_MODIFIED() {
        return Video.Media.DATE_MODIFIED;
    }

    @Override
    protected String columnName_ID() {
        return Video.Thumbnails._ID;
    }

    @Override
    protected String columnName_Thumbnail_IMAGE_ID() {
        return Video.Thumbnails.VIDEO_ID;
    }

    @Override
    protected String getAllWhere() {
        // Always-true selection, used when every row is wanted.
        return "1 = 1";
    }

    @Override
    protected String getCommonWhere() {
        // The wildcards on both sides exclude a path containing LeCloudDownload anywhere.
        // getLesyncWhere is its complement. A row with a NULL path matches neither, since SQL LIKE
        // and NOT LIKE both yield NULL for it.
        return Video.Media.DATA+" not like '%LeCloudDownload%'";
    }

    @Override
    protected String getLesyncWhere() {
        return Video.Media.DATA+" like '%LeCloudDownload%'";
    }


}
