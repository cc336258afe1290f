/*
 * Shared constants for the cloud sync client: server base URLs, relative API paths, realm (RID)
 * and service (SID) identifiers per data type, named string keys, photo sizing values, and
 * notification and broadcast identifiers. A request URL is a relative path appended to a base URL
 * that already ends in a slash. Only getPhotoCloudChangedAction computes anything, deriving an
 * action string from the caller's package name.
 */
package com.lenovo.leos.cloud.sync.common.constants;

public class AppConstants {

	public static final String VIRTUAL_TASK_COST = "virtual_task_cost";
	/**
	 * Virtual task type codes: 1 for contacts, 2 for photos. VIRTUAL_TASK_COST is the matching key
	 * string.
	 */
	public static final int VIRTUAL_TASK_TYPE_CONTACT = 1;
	public static final int VIRTUAL_TASK_TYPE_PHOTO = 2;
	
	/**
	 * Both prefixes stop at the colon, without the two slashes that follow a scheme in a URL.
	 */
	public static final String PROTOCOL_HTTP = "http:";
	public static final String PROTOCOL_HTTPS = "https:";
	
	/**
	 * APP_SID and APP_RID hold the same values as CONTACT_SID and CONTACT_RID but are not final,
	 * so any code can reassign them at run time.
	 */
	public static String APP_SID = "rpim001";
	public static String APP_RID = "contact.cloud.lps.lenovo.com";
	public static final String APP_CONTACT_ALL_URL = "countall.action";
	public static final String APP_SMS_ALL_URL = "pcs/total";
	public static final String APP_CALLLOG_ALL_URL = "callhistory/api/total";
	public static final String URL_FEEDBACK = "feedback/api/submit";
	public static final String APP_CONFIG_URL = "getconfig.action";

	/**
	 * Query parameter prefixes ending in '=', to be followed by a value such as
	 * PHOTO_FORMAT_ORIGINAL or PHOTO_FORMAT_SCALED, giving for example format=scaled.
	 */
	public static final String PHOTO_FORMAT = "format=";
	public static final String PHOTO_CACHE_KEY = "cacheKey=";
	public static final String PHOTO_FORMAT_ORIGINAL = "original";
	public static final String PHOTO_FORMAT_SCALED = "scaled";
	/**
	 * Thumbnails are 96 by 96 and the default photo size is 640 by 640, square in both cases.
	 */
	public static final int PHOTO_THUMBNAIL_WIDTH = 96;
	public static final int PHOTO_THUMBNAIL_HEIGHT = 96;
	public static final int PHOTO_DEFAULT_WIDTH = 640;
	public static final int PHOTO_DEFAULT_HEIGHT = 640;
	public static final int PHOTO_LOAD_LOCAL_TASK_SIZE = 5;
	public static final int PHOTO_LOAD_CLOUD_TASK_SIZE = 5;

	public static final String DEFAULT_ENCODEING = "UTF-8";

	public static final String CONTACT_LAST_SYNC_USER = "CONTACT_LAST_SYNC_USER";

	public static final String APP_FIRST_USE_NOTIFICTION = "show_firstNotify";
	public static final String APP_FIRST_USE_TIME = "show_firstNotify_time";
	
	
	public static final String AUTO_BACKUP_LAST_TIMER="AUTO_BACKUP_LAST_TIMER";
	
	public static final String AUTO_BACKUP_CONTACT_LAST_TIMER = "AUTO_BACKUP_CONTACT_LAST_TIMER";
	public static final String AUTO_BACKUP_MSG_LAST_TIMER = "AUTO_BACKUP_MSG_LAST_TIMER";
	
	public static final String BACKUP_CONTACT_NOTIFICATION_LAST_TIMER = "BACKUP_CONTACT_NOTIFICATION_LAST_TIMER";
	

	/**
	 * Product and test base URLs end in a slash while the paths below start without one, so plain
	 * concatenation gives a well-formed request URL.
	 */
	public static final String CONTACT_PRODUCT_URL = "http://api.example/pimapi/";
	public static final String CONTACT_TEST_URL = "http://staging.example/pimapi/";
	public static final String CONTACT_BACKUP_URL = "v2/contactbackup.action";
	public static final String CONTACT_RESTORE_URL = "v2/revert.action";
	public static final String CONTACT_GET_VERSION_URL = "v2/version.action";
	public static final String CONTACT_GROUP_BACKUP_URL = "v2/categorybackup.action";
	/**
	 * Group restore uses the same path as contact restore, v2/revert.action.
	 */
	public static final String CONTACT_GROUP_RESTORE_URL = "v2/revert.action";
	public static final String CONTACT_PHOTO_BACKUP_URL = "v2/photobackup.action";
	public static final String CONTACT_PHOTO_RESTORE_URL = "v2/photorevert.action";
	public static final String CONTACT_CHECKSUM_URL = "v2/checksum.action";
	public static final String CONTACT_RID = "contact.cloud.lps.lenovo.com";
	public static final String CONTACT_SID = "rpim001";


	public static final String CONTACT_BACKUP_FLAG = "contact_backup_flag";
	public static final String CONTACT_LOCAL_TOTAL_VERSION = "contact_local_total_version";
	public static final String CONTACT_SERVER_VERSION = "contact_server_version";
	public static final String CONTACT_SYNC_RUNNING = "contact_sync_running";
	public static final String CONTACT_RESTORE_FLAG = "contact_restore_flag";
	public static final String CONTACT_RESTORE_SERVER_VERSION = "contact_restore_server_version";

	public static final String SMS_PRODUCT_URL = "http://api.example/smsapi/";
	public static final String SMS_TEST_URL = "http://staging.example/smsapi/";
	
	public static final String SMS_RID = "sms.cloud.lps.lenovo.com";
	public static final String SMS_SID = "rpms001";
	
	public static final String SMS_BACKUP_URL = "pcs/v2/backup";
	public static final String SMS_GET_VERSION_URL = "pcs/v2/version";
	public static final String SMS_RESTORE_URL = "pcs/v2/revert";
	public static final String SMS_CHECKSUM_URL = "pcs/v2/checksum";


	public static final String CALLLOG_PRODUCT_URL = "http://api.example/smsapi/";
	public static final String CALLLOG_TEST_URL = "http://qa.example/smsapi/";
	
	/**
	 * Call logs share the SMS realm, service id and product base URL; only their test base URL and
	 * paths differ.
	 */
	public static final String CALLLOG_RID = "sms.cloud.lps.lenovo.com";
	public static final String CALLLOG_SID = "rpms001";

	public static final String CALLLOG_BACKUP_URL = "callhistory/api/v2/backup";
	public static final String CALLLOG_CHECKSUM_URL = "callhistory/api/v2/checksum";
	public static final String CALLLOG_GET_VERSION_URL = "callhistory/api/v2/version";
	public static final String CALLLOG_RESTORE_URL = "callhistory/api/v2/revert";


	/**
	 * Photos have only a product base URL here, with no test counterpart.
	 */
	public static final String PHOTO_PRODUCT_URL = "http://photos.example/pcpapi/";
	
	/**
	 * Same realm string as UploadApi.PHOTO_REALMID, the realm whose service ticket is requested
	 * for uploads.
	 */
	public static final String PHOTO_RID = "photo.cloud.lps.lenovo.com";
	public static final String PHOTO_SID = "rpcp001";

	/** The "new version" notification; one id, so a newer notice replaces the older one. */
	public static final int UPDATE_NOTIFICATION_ID = 200;

	public static final String PHOTO_QUERY_ALBUMS_URL = "v2/albumquery";
	public static final String PHOTO_QUERY_COUNT_URL = "v2/countall";
	public static final String PHOTO_QUERY_PHOTO_URL = "v2/photoquery";
	public static final String PHOTO_PRE_DOWNLOAD_URL = "v2/predownload";
	public static final String PHOTO_UPLOAD_URL = "v2/photoupload";

	/** The broadcast action sent when the photos in the cloud change (deleted, restored). */
	public static String getPhotoCloudChangedAction(android.content.Context context) {
		// For a package named x.y the action is x.y.action.PHOTO_CLOUD_CHANGED, which keeps the
		// broadcast specific to this app's package.
		return context.getPackageName() + ".action.PHOTO_CLOUD_CHANGED";
	}
}
