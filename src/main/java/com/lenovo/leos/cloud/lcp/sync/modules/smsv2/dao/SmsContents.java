package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao;

import android.net.Uri;

/**
 * Constants for the sync SMS provider. Not instantiable.
 */
public final class SmsContents {
	private SmsContents() {
	}

	private static final String SCHEME = "content://";
	private static final String PATH_SYNC_SMS = "/syncsms";
	public static final String AUTHORITY = "com.lenovo.leos.lecloud.provider.SyncSms";

	/**
	 * The content:// style URL for this top-level provider
	 */
	public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_SYNC_SMS);

	/**
	 * The MIME type of {@link #CONTENT_URI} providing a directory of smss
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.lenovo.leos.syncsms";

	/**
	 * The MIME type of a {@link #CONTENT_URI} subdirectory of a single sms.
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.lenovo.leos.syncsms";


	/**
	 * The default sort order for this table
	 */
	public static final String DEFAULT_SORT_ORDER = "created" + " DESC";

	/**
	 * 短信结果表
	 */
	public interface SyncResultInfo {
		String ID = "_id";
		String COLUMN_SMS_ID = "sms_id";
		String COLUMN_DATE = "date";
		String COLUMN_ACCOUNT = "account";
		/* 创建时间 */
		String COLUMN_CREATE_DATE = "created";
		String COLUMN_SERVER_ID = "server_id";
		String COLUMN_SYNC4 = "sync4";
		String COLUMN_LOCKED = "locked";
	}

	/**
	 * 短信表
	 */
	public interface SmsMessage {
		String ID = "_id";
		String COLUMN_NAME_THREAD_ID = "threadId";
		String COLUMN_NAME_ADDRESS = "address";
		String COLUMN_NAME_PERSON = "person";
		String COLUMN_NAME_DATE = "date";
		String COLUMN_NAME_PROTOCOL = "protocol";
		String COLUMN_NAME_READ = "read";
		String COLUMN_NAME_STATUS = "status";
		String COLUMN_NAME_TYPE = "type";
		String COLUMN_NAME_REPLYPATHPRESENT = "replyPathPresent";
		String COLUMN_NAME_SUBJECT = "subject";
		String COLUMN_NAME_BODY = "body";
		String COLUMN_NAME_SERVICECENTER = "serviceCenter";
		String COLUMN_NAME_LOCKED = "locked";
		/**
		 * "clientId" is a separate column from "_id".
		 */
		String COLUMN_NAME_ID = "clientId";
		String MSG_TIMESTAMP = "msgTimestamp";
		String COLUMN_NAME_SEEN = "seen";
		/**
		 * These snake_case names pair with the camelCase replyPathPresent, serviceCenter and
		 * threadId above.
		 */
		String COLUMN_NAME_TABLE_REPLYPATHPRESENT = "reply_path_present";
		String COLUMN_NAME_TABLE_SERVICECENTER = "service_center";
		String COLUMN_NAME_TABLE_THREAD_ID = "thread_id";
	}
}
