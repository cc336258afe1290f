/*
 * Adds a contact-sync result code, 10, to the shared ResultCode constants.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCode;

public interface ContactResultCode extends ResultCode {

    public static final int RESULT_CONTACT_SYNC_EXT = 10;
}
