/*
 * Gathers field-name strings and small int codes shared by the photo protocol code; as interface
 * members, each is implicitly public, static and final, so classes refer to them as Protocol.KEY_X
 * without an instance.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.protocol;

public interface Protocol {
    
    /**
     * General keys, including the paging values offset, limit and total.
     */
    String KEY_RESULT          = "result";
    String KEY_DATA            = "data";
    String KEY_THUMBNAIL       = "thumbnail";
    String KEY_UPDATE_TIME     = "updateTime";
    String KEY_TOTAL           = "total";
    String KEY_OFFSET          = "offset";
    String KEY_LIMIT           = "limit";

    String KEY_ALBUM = "album";
    String KEY_ALBUM_LIST = "albumlist";
    /**
     * KEY_ALBUM_ID ("albumid") and KEY_ALBUM_ID1 ("albumId") differ only in letter case, so the
     * one matching the other side's field must be picked.
     */
    String KEY_ALBUM_ID = "albumid";
    String KEY_ALBUM_NAME = "albumName";
    String KEY_ALBUM_PHOTO_LIST = "photo";
    String KEY_ALBUM_ID1 = "albumId";
    String KEY_COUNT = "count";
    String KEY_COVERURL = "coverUrl";
    String KEY_START = "start";
    String KEY_END = "end";
    /**
     * Unlike the other keys these are upper case, so "ALBUM" and "NAME" do not match KEY_ALBUM
     * ("album") or KEY_NAME ("name").
     */
    String KEY_HEADER_ALBUM = "ALBUM";
    String KEY_HEADER_NAME = "NAME";
    String KEY_LINK = "link";
    String KEY_ID = "id";
    String KEY_TITLE = "title";

    String KEY_DELETETIME = "deleteTime";
    String KEY_FAIL = "fail";
    
    String KEY_PHOTO_WIDTH = "width";
    String KEY_PHOTO_HEIGHT = "height";
    String KEY_PHOTO_FOCALLENGTH = "focalLength";
    String KEY_PHOTO_SHUTTERSPEEDVALUE = "shutterSpeedValue";
    String KEY_PHOTO_LOCATION = "location";
    String KEY_PHOTO_DETECTEDFILETYPENAME = "detectedFileTypeName";
    String KEY_PHOTO_FNUMBER = "fNumber";
    String KEY_PHOTO_ISOSPEEDRATINGS = "isoSpeedRatings";
    /**
     * KEY_PHOTO_ID1 ("photoId") and KEY_PHOTO_ID ("photoid") differ only in case; KEY_PHOTOID
     * below holds the same "photoId" string as KEY_PHOTO_ID1.
     */
    String KEY_PHOTO_ID1 = "photoId";
    String KEY_PHOTO_ID = "photoid";
    String KEY_COVER_ID = "coverId";
    String KEY_PHOTO_MAKE = "make";
    String KEY_PHOTO_MODEL = "model";

    String KEY_LAST_MODIFY = "last_modify";

    String KEY_UPLOAD = "upload";
    String KEY_BOOT_IMAGE = "boot_image";
    String KEY_ERROR = "error";
    String KEY_ERROR_CODE = "errcode";
    String KEY_ERROR_CODEMSG = "errmsg";
    String KEY_SIZE = "size";//上传小图时候获取网盘图片真实大小
    String KEY_CACHE_KEY = "cacheKey";//上传大图，需要返回给客户端的一个随机key
    String KEY_NAME = "name";
    String KEY_STORAGE_TYPE = "type";
    /**
     * Separator for values joined into one string, e.g. "a;b" split on it gives two values.
     */
    String VALUE_SEPRATOR = ";";
    String KEY_REMIAN_DAY = "remainDay";
    String KEY_CORRECT = "correct";
    String KEY_SYNC_CACHE_KEY = "syncCacheKey";

    String KEY_FORCE_UPDATE = "force_update";
    String KEY_FORCE_UPDATE_VALUE= "update";
    String KEY_PROMOTION_IMAGE = "promotion_image";
    String KEY_AUTO_CONFIG = "auto_config";
    String KEY_URL = "url";
    String KEY_DOWN_URL = "downurl";
    String KEY_SUPPORT_RANGE = "supportRange";//相册插件列表返回参数，提示各个插件支持的文件格式过滤
    String KEY_VALUE = "value";//相册插件列表返回参数，提示各个插件支持的文件格式过滤
    String KEY_OP = "op";
    String KEY_ORDER_TIME = "orderTime";
    /**图片类型**/
    String KEY_MEDIA_TYPE = "mediaType";
    
    String KEY_THUMBNAIL1080 = "url1080";
    String KEY_THUMBNAIL_200 = "thumb200";
    /**
     * Values paired with KEY_MEDIA_TYPE: 0 marks an image and 1 marks a video.
     */
    int MEDIA_TYPE_IMAGE = 0;
    int MEDIA_TYPE_VIDEO = 1;
    String KEY_ORIGINAL_TIME = "originalTime";
    String KEY_PHOTO_LIST = "photolist";
    String KEY_PHOTO_COUNT = "photo_count";
    String KEY_ALBUM_COUNT = "album_count";
    String KEY_DATA_PATH = "dataPath";
    String KEY_PHOTO_TIME = "photoTime";
    
    ///////////下面两个常量是去重使用/////////////
    String KEY_ORIGINAL_ADLER = "origin";
    String KEY_ORIGINAL_ADLER_LIST = "origins";
    ///////去重上传完成后，缓存的key///////////
    String KEY_REAL_ADLER = "compressed";
    String KEY_PHOTOID = "photoId";//返回小图photoId
    
    ////////video////////
    String KEY_COVER = "cover";
    String KEY_PHOTO_IDS = "ids";
    
    /**
     * Codes for the KEY_RESULT field: 0 means success and 1 means error.
     */
    int VALUE_RESULT_OK = 0;
    int VALUE_RESULT_ERROR = 1;
    
    String KEY_REALBUCKETID = "uiBucketId";
    String KEY_BUCKETID = "bucketId";
    
    String KEY_PHOTO_EXCLUDE_IDS = "excludeIds";
}
