package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;

import java.io.IOException;
import java.util.List;

/**
 * Paged message and conversation queries, implemented against the local store and against the
 * server.
 */
public interface SmsManage {

    /**
     * 分页取出短信
     * 
     * @param starttime
     *            开始时间
     * @param endtime
     *            结束时间
     * @param kewords
     *            关键字
     * @param index
     *            起始位置
     * @param count
     *            条数
     * @return
     * @throws IOException
     */
    public List<Sms> querySms(Long starttime, Long endtime, String kewords, int index, int count)
            throws IOException;

    /**
     * 短信条数
     * 
     * @param starttime
     * @param endtime
     * @param kewords
     * @return
     * @throws IOException
     */
    public int querySmsSize(Long starttime, Long endtime, String kewords) throws IOException;

    /**
     * The index and count are not honoured by every implementation.
     */
    public List<SmsConversation> queryConversation(int index, int count) throws IOException;
    
    public List<SmsConversation> queryConversation(Long starttime, Long endtime, int offset, int limit)
            throws IOException;

    /**
     * The restore implementation always returns 0.
     */
    public int querySmsColumn();
}
