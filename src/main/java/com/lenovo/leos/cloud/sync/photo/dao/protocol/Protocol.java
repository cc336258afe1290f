/*
 * Shared constants for the photo service: two numeric result codes, the JSON key strings its
 * messages use, a value separator, module names, and header names. Album.getAlbum and
 * ImageInfo.fromJson look up their fields through these keys, so changing a string here changes
 * which JSON field those parsers read. The interface has no methods and no state, so nothing
 * depends on call order.
 */
package com.lenovo.leos.cloud.sync.photo.dao.protocol;

public interface Protocol {

    public static final int VALUE_RESULT_OK = 0;
    public static final int VALUE_RESULT_ERROR = 1;

    public static final String KEY_RESULT = "result";
    public static final String KEY_ERROR = "error";

    /**
     * Both parsers require this key: Album.getAlbum reads it with getInt and ImageInfo.fromJson
     * reads it with getLong.
     */
    public static final String KEY_ID = "id";
    /**
     * Read as the album's name at the top level of Album.getAlbum's JSON, and as each image's
     * title.
     */
    public static final String KEY_NAME = "name";
    /**
     * The parsers store this key's value in ImageInfo.downUrl, so the download link arrives under
     * "url", not under KEY_DOWN_URL.
     */
    public static final String KEY_URL = "url";
    public static final String KEY_DOWN_URL = "downurl";
    /**
     * Read with getInt into ImageInfo.size, so a value beyond the int range makes the parse throw
     * JSONException.
     */
    public static final String KEY_SIZE = "size";

    public static final String KEY_TOTAL = "total";
    public static final String KEY_OFFSET = "offset";
    public static final String KEY_LIMIT = "limit";

    public static final String KEY_ALBUM = "album";

    public static final String KEY_COUNT = "count";
    public static final String KEY_PHOTO_COUNT = "photo_count";
    public static final String KEY_ALBUM_COUNT = "album_count";

    public static final String KEY_ALBUM_LIST = "albumlist";
    public static final String KEY_COVER = "cover";
    public static final String KEY_COVER_ID = "coverId";

    public static final String KEY_START = "start";
    public static final String KEY_END = "end";

    public static final String KEY_THUMBNAIL = "thumbnail";

    /**
     * Differs from KEY_PHOTO_LIST; Album.getAlbum reads its image array from "photolist", not
     * "photo".
     */
    public static final String KEY_ALBUM_PHOTO_LIST = "photo";

    public static final String KEY_UPLOAD = "upload";
    /**
     * A single semicolon used to join several values into one string.
     */
    public static final String VALUE_SEPRATOR = ";";

    public static final String KEY_ALBUM_ID = "albumid";
    public static final String KEY_PHOTO_ID = "photoid";
    /**
     * Album.getAlbum reads this array with getJSONArray, which throws JSONException when the key
     * is absent.
     */
    public static final String KEY_PHOTO_LIST = "photolist";

    /**
     * These are values that name a module, not JSON keys.
     */
    public static final String VAL_MODULE_SMS = "sms";
    public static final String VAL_MODULE_CONTACT = "contact";
    public static final String VAL_MODULE_CALLLOG = "callhistory";

    public static final String KEY_AUTO_CONFIG = "auto_config";
    public static final String KEY_AUTO_ENABLE = "enable";
    public static final String KEY_AUTO_MODULE = "module";
    public static final String KEY_AUTO_INTERNAL = "interval";

    public static final String KEY_NETWORK_STRATEGY = "network_strategy";

    public static final String KEY_LINK = "link";

    /**
     * Upper-case names, unlike the lower-case JSON keys above.
     */
    public static final String KEY_HEADER_NAME = "NAME";
    public static final String KEY_HEADER_ALBUM = "ALBUM";

    public static final String KEY_FORCE_UPDATE = "force_update";
    public static final String KEY_FORCE_UPDATE_VALUE = "update";

    public static final String KEY_PROMOTION_IMAGE = "promotion_image";
    public static final String KEY_BOOT_IMAGE= "boot_image";

}
