/*
 * Contract for SMS queries and writes used by backup and restore. It is implemented against the
 * local store and against a remote server. Selection strings from the builders feed the count and
 * traversal methods.
 */
package com.lenovo.leos.cloud.sync.smsv2.service;

import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsVisitor;

import java.util.List;

public interface SmsServiceV2 {
    // 备份查询短信（按时间戳过滤）
    List<Sms> querySmsByTime(long timeSize,int limit,int offset);
    
    /**
     * Builds the selection for a time window that querySmsCountByTime uses in the local
     * implementation.
     */
    String buildWhereByTime(long timeSize);
    
    //备份按时间查询短信条数
    int querySmsCountByTime(long timeSize);
    
    // 备份按关键字查询
    List<Sms> querySmsByKeyword(String keyword,int limit,int offset);
    
    String buildWhereByKeyword(String keyword);
    
    // 备份关键字查询结果集大小
    int querySmsSizeByKeyword(String keyword);
    
    //备份查询短信会话
    List<SmsConversation> queryConversation(int limit,int offset);
    
    /**
     * batchLimit is a total row count, which the local implementation visits in pages.
     */
    void batchQuerySmsForWhere(SmsVisitor visitor,String where,int batchLimit);
    
    String buildSmsConversWhere(List<SmsConversation> smsConversation);
    
    void traverseSmsSortDate(SmsVisitor smsVisitor,String where,int limit,int offset,String defaultSortOrder);
    
    int getSmsSize(String where );
    
    int queryThreadIdByPhoneNum(String Phonenum);
    
    /**
     * In the local implementation, operations are queued and applied when a batch fills or commit
     * is called.
     */
    void updateSmsOpertion( Sms sms);
    
    void insertSmsOpertion(Sms sms);
    
    void commit();
    
    String buildSmsAddressWhere(List<SmsConversation> smsConversation);
    
    /**
     * Outcome code of the last remote request; the local implementation returns 0.
     */
    int getResult();
}
