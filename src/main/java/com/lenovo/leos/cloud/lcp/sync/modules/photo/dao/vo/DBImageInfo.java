/*
 * Row form of an image or video record, converted to and from the ImageInfo domain type.
 * convertfrom records the subtype in mediaType (VideoImageInfo becomes video, anything else
 * image), and convertTo uses that value to pick the class to create, so a round trip keeps the
 * subtype. The boolean supportRange is stored as 1 or 0.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.DBModel;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;

@Table(name = "choice_image_info") 
public class DBImageInfo extends DBModel<DBImageInfo>{

	/**
	 * image_id
	 */
	@Column(name = "image_id")
	public long imageId;
	
	@Column(name = "size")
	public long size;
	
	/**
	 * image name
	 */
	@Column(name = "title")
	public String title;
	
	/**
	 * SD path
	 */
	@Column(name = "data_path")
	public String dataPath;
	
	@Column(name = "down_url")
	public String downUrl;
	
	/**
	 * Column and field names differ here: bucketId maps to album_id, and bucketDisplayName to
	 * album_name.
	 */
	@Column(name = "album_id")
	public String bucketId;
	
	@Column(name = "uiBucketId")
	public String uiBucketId;
	
	@Column(name = "album_name")
	public String bucketDisplayName;
	
	@Column(name = "thumbnail")
	public String thumbnail;
	
	@Column(name = "is_backup")
	public int isBackup;
	
	@Column(name = "media_type")
	public int mediaType;
	
	@Column(name = "cache_key")
	public String cacheKey;
	
	@Column(name = "sync_cache_key")
	public String syncCacheKey;
	
	/**
	 * The column is spelled original_alder_key, and that spelling is what existing tables hold, so
	 * changing it changes the schema.
	 */
	@Column(name = "original_alder_key")
	public String originalAdlerKey;
	
	/**
	 * Only clone copies flag; neither converter reads or sets it, so rows built by convertfrom
	 * hold 0 and the value is not carried into ImageInfo.
	 */
	@Column(name = "flag")
	public int flag;
	
	@Column(name = "supportRange")
	public int supportRange;
	
	@Column(name = "storageType")
	public String storageType;
	
	public static final int MEDIA_TYPE_IMAGE = 0;
	
	public static final int MEDIA_TYPE_VIDEO = 1;
	
	public static final int FLAG_TRUE = 1;
	
	public static final int FLAG_FALSE = 0;
	
	/**
	 * Copies every column field into a new object, mediaType and flag included.
	 */
	@Override
	public DBImageInfo clone() {
		DBImageInfo info = new DBImageInfo();
		info.imageId = this.imageId; 
		info.size = this.size; 
		info.title = this.title; 
		info.dataPath = this.dataPath; 
		info.downUrl = this.downUrl; 
		info.bucketId = this.bucketId; 
		info.uiBucketId = this.uiBucketId; 
		info.mediaType = this.mediaType;  
		info.thumbnail = this.thumbnail; 
		info.bucketDisplayName = this.bucketDisplayName; 
		info.isBackup = this.isBackup;
		info.cacheKey = this.cacheKey;
		info.syncCacheKey = this.syncCacheKey;
		info.originalAdlerKey = this.originalAdlerKey;
		info.flag = this.flag;
		info.supportRange = this.supportRange;
		info.storageType=this.storageType;
		return info;
	}
	
	/**
	 * info must not be null. Subclasses other than VideoImageInfo are stored as MEDIA_TYPE_IMAGE.
	 */
	public static DBImageInfo convertfrom(ImageInfo info) {
		DBImageInfo dbInfo = new DBImageInfo();
		dbInfo.imageId = info._id;
		dbInfo.size = info.size; 
		dbInfo.title = info.title; 
		dbInfo.dataPath = info.dataPath; 
		dbInfo.downUrl = info.downUrl; 
		dbInfo.bucketId = info.bucketId; 
		dbInfo.uiBucketId = info.uiBucketId; 
		dbInfo.thumbnail = info.thumbnail; 
		dbInfo.bucketDisplayName = info.bucketDisplayName; 
		dbInfo.isBackup = info.isBackup; 
		dbInfo.cacheKey = info.cacheKey; 
		dbInfo.syncCacheKey = info.syncCacheKey; 
		dbInfo.originalAdlerKey = info.originalAdlerKey;
		// Maps true to 1 and false to 0.
		dbInfo.supportRange=info.supportRange?1:0;
		dbInfo.storageType=info.storageType;
		if(info instanceof VideoImageInfo) {
			dbInfo.mediaType = MEDIA_TYPE_VIDEO;
		} else {
			dbInfo.mediaType = MEDIA_TYPE_IMAGE;
		}
		return dbInfo;
	}
	
	public static ImageInfo convertTo(DBImageInfo dbInfo) {
		ImageInfo info;
		// Any mediaType other than 1, including unknown values, yields a plain ImageInfo.
		if(dbInfo.mediaType== MEDIA_TYPE_VIDEO) {
			info = new VideoImageInfo();
		} else {
			info = new ImageInfo();
		}
		info._id = dbInfo.imageId;
		info.size = dbInfo.size; 
		info.title = dbInfo.title; 
		info.dataPath = dbInfo.dataPath; 
		info.downUrl = dbInfo.downUrl; 
		info.bucketId = dbInfo.bucketId; 
		info.uiBucketId = dbInfo.uiBucketId; 
		info.thumbnail = dbInfo.thumbnail; 
		info.bucketDisplayName = dbInfo.bucketDisplayName; 
		info.isBackup = dbInfo.isBackup; 
		info.cacheKey = dbInfo.cacheKey; 
		info.syncCacheKey = dbInfo.syncCacheKey; 
		info.originalAdlerKey = dbInfo.originalAdlerKey;
		// Only exactly 1 reads back as true.
		info.supportRange= dbInfo.supportRange==1;
		info.storageType=dbInfo.storageType;
		return info;
	}


}
