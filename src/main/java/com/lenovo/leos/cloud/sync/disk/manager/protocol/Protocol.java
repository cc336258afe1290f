/*
 * Holds the constants the disk client uses to build its server requests: request path segments
 * that are joined to a root or content host, query fragments for sort order, the names of metadata
 * fields and a date pattern. Nothing here holds state or logic. Callers choose a sort fragment by
 * index and join path segments to the root strings themselves.
 */
package com.lenovo.leos.cloud.sync.disk.manager.protocol;

/**
 * Disk mgr http protocol object
 *
 */
public interface Protocol {
	
	/**
	 * http row sites request
	 */
	int SORT_TYPE_NAME = 0;
	int SORT_TYPE_TIME_ASC = 1;
	int SORT_TYPE_TIME_DESC = 2;
	/**
	 * Indexed by the SORT_TYPE values: 0 gives name ascending, 1 gives mtime ascending and 2 gives
	 * mtime descending; an index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
	 */
	String[] SORT_TYPE_QUERY = {"&orderby=name&sort=asc", "&orderby=mtime&sort=asc", "&orderby=mtime&sort=desc"};
	String[] HTTP_PATH_ROOT = { "https://disk.example/v2"};
	String HTTP_PATH_FILES = "/v2/files/databox";
	String HTTP_PATH_CHUNKED_UPLOAD = "/v2/chunked_upload";
	String HTTP_PATH_CONTENT_ROOT = "https://content.disk.example";
	String HTTP_PATH_DL_ROUTER = "/dl_router/databox";
	
	String HTTP_PATH_AUTH = "/cb/auth";// 获取授权链接
	String HTTP_PATH_AUTH_UPLOAD = "/fileops/auth_upload/databox";
	
	String HTTP_PATH_ACCOUNT_EXISTS = "/account/exist";  // 判断用户是否存在

	String HTTP_PATH_ACCOUNT_INFO = "/account/info/get";  // 获取用户信息
	String HTTP_PATH_METADATA = "/metadata/databox";  // 返回指定目录的信息
	String HTTP_PATH_CREATE_DIR = "/fileops/create_folder/databox";	// 创建文件目录
	
	String HTTP_PATH_MOVE_FILE = "/fileops/move";
	
	String HTTP_PATH_DELETE_FILE = "/fileops/delete";
	String HTTP_PATH_RENAME_FILE = "/fileops/rename";
	
	/**
	 * Used after the pieces have been sent through HTTP_PATH_CHUNKED_UPLOAD.
	 */
	String HTTP_PATH_COMMIT_CHUNKED_UPLOAD = "/v2/commit_chunked_upload/commit/databox";
	
	String HTTP_PATH_SHARE_CREATE_URL = "/delivery/create/databox";
	String HTTP_PATH_SHARE_GET_META = "/delivery/metadata";
	String HTTP_PATH_SHARE_GET_URL = "/delivery/get/databox";
	
	String HTTP_PATH_PREVIEW_ROUTER = "/preview_router/databox";
	

	String HTTP_PATH_SEARCH = "/search/databox";
	
	/**
	 * http row `key`
	 */
	String KEY_META_PATH = "path";
	/**
	 * Names of fields read from or written to server metadata for each entry.
	 */
	String KEY_META_REV = "rev";
	String KEY_META_HASH = "hash";
	String KEY_META_NEID = "neid";
	String KEY_META_TOTAL = "total";
	String KEY_META_SIZE = "size";
	String KEY_META_BYTES = "bytes";
	String KEY_META_TOTAL_SIZE = "total_size";
	String KEY_META_CONTENT_SIZE = "content_size";
	String KEY_META_CONTENT = "content";
	String KEY_META_DELIVERY_CODE = "delivery_code";
	String KEY_META_MODIFIED = "modified";
	String KEY_META_IS_DIR = "is_dir";
	String KEY_META_THUMB_EXITS = "thumb_exist";
	String KEY_META_DESC = "desc";
	String KEY_META_ACCESS_MODE = "access_mode";
	String KEY_META_IS_SHARED = "is_shared";
	String KEY_META_IS_DELETE = "isdelete";
	
	/**
	 * http row format param
	 */
	String W3CDTF_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	
	/**
	 * http customer param
	 */
	String REALMID = "";
	
	String YP_REGION = "";
}
