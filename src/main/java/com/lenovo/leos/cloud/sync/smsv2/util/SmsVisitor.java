/*
 * Callback invoked once per message with its index, the total and a status; it may throw I/O or
 * authorization errors.
 */
package com.lenovo.leos.cloud.sync.smsv2.util;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;

import java.io.IOException;

public interface SmsVisitor {

  boolean onVisit(Sms sms, int index, int total, int status)
      throws IOException, STAuthorizationException;

}
