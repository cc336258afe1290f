/*
 * Declares a single-method callback that receives one Sms together with three int values.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;

import java.io.IOException;

/**
 * 为短信的读取业务定制的Visitor模式
 */
public interface SmsVisitor {

    /**
     * Implementations may throw IOException, which then propagates to whoever calls onVisit.
     */
    boolean onVisit(Sms sms, int pos, int total, int book) throws IOException;

}
