/*
 * Shared JSON key names for the document protocol, read by classes such as DocQueryAllResponse and
 * DocumentEntity when they parse server replies.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

public interface FileProtocol extends Protocol {

    public static final String KEY_PATH = "path";
    public static final String KEY_ID = "id";
    public static final String KEY_URL = "url";
    public static final String KEY_SIZE = "size";
    public static final String KEY_TYPE = "type";
    /**
     * The wire key is lastModify, which differs from the lastModif field names.
     */
    public static final String KEY_LASTMODIF = "lastModify";
    public static final String KEY_NAME = "name";
    public static final String KEY_FOLDER = "folder";
    /**
     * The array of documents that DocQueryAllResponse parses.
     */
    public static final String KEY_DOCLIST = "doclist";

    public static final String KEY_ERROR = "error";
    public static final String KEY_RESULT = "result";

    public static final String KEY_DATA = "data";

}
