/*
 * Holds one static SyncSettings slot that starts as null and declares no methods.
 */
package com.lenovo.leos.cloud.sync.contact.util;

import com.lenovo.leos.cloud.sync.contact.dao.po.SyncSettings;

public class SyncSettingUtil {
	private static SyncSettings setting = null;
}
