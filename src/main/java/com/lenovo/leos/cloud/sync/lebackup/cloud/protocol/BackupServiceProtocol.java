/*
 * Holds the success code and JSON key names shared by the backup-service reply parsers.
 * KEY_SUCCESS is what getResult reports when the result flag is true, kept apart from the -1
 * returned for a missing error code.
 */
package com.lenovo.leos.cloud.sync.lebackup.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

public interface BackupServiceProtocol extends Protocol {

    public static final int KEY_SUCCESS = 0;
    public static final String KEY_RESULT = "result";
    public static final String KEY_ERRORCODE = "errcode";
    public static final String KEY_ERRORMSG = "errmsg";
    public static final String KEY_DATA = "data";
    public static final String KEY_DATALIST = "datalist";
    public static final String KEY_WHITELIST = "whitelist";
    public static final String KEY_PKG = "pkg";
    public static final String KEY_UDHOST = "updownHost";
    public static final String KEY_SPACEQUOTA = "space";
    public static final String KEY_KEYVALUEQUOTA = "keyValueQuota";
    public static final String KEY_FULLBACKQUOTA = "fullBackQuota";

    public static final String KEY_TITLE = "title";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_ICON_URI = "icon";
    public static final String KEY_ERROR = "error";
}
