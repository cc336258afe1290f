/*
 * Names of the JSON fields used by the file sync protocol classes, such as the path, size, type,
 * id and url of each document record.
 */
package com.lenovo.leos.cloud.sync.file.protocol;

import com.lenovo.leos.cloud.sync.common.task.Protocol;

public interface FileProtocol extends Protocol {

	public static final String KEY_PATH = "path";
	public static final String KEY_SIZE = "size";
	public static final String KEY_LASTMODIF = "lastModify";
	public static final String KEY_NAME = "name";
	public static final String KEY_FOLDER = "folder";
	public static final String KEY_DATA = "data";
	/**
	 * Key of the array that DocQueryAllResponse reads to build its document list.
	 */
	public static final String KEY_DOCLIST = "doclist";
	public static final String KEY_RESULT = "result";
	public static final String KEY_ERROR = "error";
	public static final String KEY_TYPE = "type";
	public static final String KEY_ID = "id";
	public static final String KEY_URL = "url";
}
