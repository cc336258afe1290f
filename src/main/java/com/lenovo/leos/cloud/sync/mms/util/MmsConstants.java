/*
 * Relative request path names for the MMS cloud service; MmsUtil appends a query string to
 * URL_COUNT.
 */
package com.lenovo.leos.cloud.sync.mms.util;

public interface MmsConstants {
	String URL_VERSION = "version";
	String URL_COUNT = "count";
	String URL_PHONELIST = "phonelist";
	String URL_CHECKSUM = "checksum";
	String URL_CHANGELOCKED = "changelocked";
	String URL_REVERT = "revert";
	String URL_BACKUP = "backup";
}
