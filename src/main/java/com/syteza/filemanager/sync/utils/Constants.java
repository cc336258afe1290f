/*
 * Holds request path strings for the cloud disk, user space and configuration services, each
 * starting with a slash.
 */
package com.syteza.filemanager.sync.utils;

public class Constants {

    /**
     * Unlike the other paths it has no service prefix, and it ends in a slash so an identifier can
     * follow directly.
     */
    public static final String SHARE_LINK_PRE = "/share/";
    /**
     * Same string as QUERY_CLOUD_DIR_INFO, so both names hit one endpoint.
     */
    public static final String FETCH_FILE = "/clouddiskapi/v1/fileDetail";

    public static final String DELETE_FILES = "/clouddiskapi/v1/fileDelete";

    public static final String FETCH_FILE_BY_PATH = "/clouddiskapi/v1/fileQuery";
    public static final String RENAME_FILE = "/clouddiskapi/v1/fileRename";
    /**
     * Same string as MAKE_DIRECTORY, so listing children and creating a directory share one path.
     */
    public static final String LIST_CHILDREN_FILE = "/clouddiskapi/v1/directory";
    /**
     * Uses version v3, while every other clouddiskapi path here uses v1.
     */
    public static final String FETCH_UPLOAD_URL = "/clouddiskapi/v3/backupInit";
    public static final String UNFOLD_FILES = "/clouddiskapi/v1/queryDownloadUrls";
    public static final String MAKE_DIRECTORY = "/clouddiskapi/v1/directory";
    public static final String BACKUP_PRECHECK = "/clouddiskapi/v1/backupCheck";
    public static final String DELETE_RECYCLE_FILES = "/clouddiskapi/v1/fileDeleteFromRecycle";
    public static final String DOC_PREVIEW = "/clouddiskapi/v1/docPreview";
    public static final String RECOVERY_FILES = "/clouddiskapi/v1/fileRecovery";
    public static final String PASTE_FILE_PRE_CHECK = "/clouddiskapi/v1/filePasteCheck";
    public static final String PASTE_FILE = "/clouddiskapi/v1/filePaste";
    public static final String RECYCLE_FILES = "/clouddiskapi/v1/queryRecycleInfo";
    public static final String QUERY_CLOUD_DIR_INFO = "/clouddiskapi/v1/fileDetail";
    public static final String SEARCH_FILE = "/clouddiskapi/v1/fileSearch";
    public static final String CREATE_SHARE_LINK = "/clouddiskapi/v1/fileShare";
    /**
     * Belongs to the userspaceapi service, not clouddiskapi.
     */
    public static final String QUERY_SPACE_URL = "/userspaceapi/storage/info";
    public static final String QUERY_VIDEO_PLAY_INFO = "/clouddiskapi/v1/queryVideoPlayInfo";
    /**
     * Already carries a query string, so further parameters must be joined with an ampersand, not
     * a question mark.
     */
    public static final String GET_APP_FILEPATH = "/omsapi/v1/uniconfig/client?path=/fileManager/commonPathConfig";
}
