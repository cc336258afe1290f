/*
 * String constants for querying and writing MMS part rows: the owning message, order in the
 * message, content-type fields, naming and disposition fields, and the _data and text payload
 * columns.
 */
package com.lenovo.leos.cloud.sync.mms.protocol;

import android.provider.BaseColumns;

/***
 * Column names of the MMS part table.
 * 
 *
 */
public interface PartMmsColumns extends BaseColumns {
	public static final String ID = "_id";
	/**
	 * The part table uses "mid" for the owning message, whereas the address constants use
	 * "msg_id".
	 */
	public static final String MESSAGE_ID = "mid";

	public static final String CONTENT_TYPE_START = "ctt_s";
	public static final String CONTENT_TYPE_TYPE = "ctt_t";

	public static final String SEQUENCE = "seq";
	public static final String CONTENT_TYPE = "ct";
	public static final String CONTENT_ID = "cid";

	public static final String NAME = "name";
	public static final String CHARSET = "chset";
	public static final String FILENAME = "fn";
	public static final String CONTENT_DISPOSITION = "cd";
	public static final String CONTENT_LOCATION = "cl";
	public static final String DATA = "_data";
	public static final String TEXT = "text";
}
