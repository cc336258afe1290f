/*
 * Answers the SmsManage queries from the messages on the device by passing each one to SmsDaoV2.
 * Message lists and counts share one filter: SmsUtil builds the time and keyword where clause, and
 * getWhereArgs turns the keyword into escaped LIKE arguments. This way a count matches the list it
 * pages through. querySms collects the rows visited by the DAO traversal into a list.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SmsBackupManageImpl implements SmsManage{
    private SmsDaoV2 smsDao = new SmsDaoV2Impl();

    public SmsBackupManageImpl() {
    }

    /** The older form; the local queries reach the provider through the application context. */
    public SmsBackupManageImpl(android.content.Context context) {
        this();
    }
    
    @Override
    public List<Sms> querySms(final Long startTime, final Long endTime, String keyword,  int offset, int limit) {
        String where = SmsUtil.buildTimeAndKeywordWhere(startTime, endTime, keyword);
        String[] whereArgs = getWhereArgs(keyword);
        final List<Sms> resultList = new ArrayList<Sms>();
        
        // Drops null rows and always returns true, so this visitor never asks to stop.
        SmsVisitor visitor = new SmsVisitor() {
            @Override
            public boolean onVisit(Sms sms, int index, int size, int perentage) {
                if(sms != null)
                    resultList.add(sms);
                return true;
            }
        };

        String orderby = "";
        // Locked messages come first only when there are no time bounds and the keyword is exactly
        // empty. A null keyword takes the else branch and sorts by date, then body.
        if (startTime == null && endTime == null && keyword != null && "".equals(keyword)) {
            orderby = " locked desc,date DESC,body ";
        } else {
            orderby = " date DESC,body ";
        }
        smsDao.traverseSms(visitor, where, whereArgs, orderby, offset, limit, null);
        return resultList;
    }

    /**
     * Escapes '/' first, then '%' and '_', so the slashes added for the wildcards are not doubled
     * again. For example, "50%_a/b" becomes "50/%/_a//b" and the arguments are {"%50/%/_a//b%",
     * "/"}. A null or empty keyword gives null arguments.
     */
    private String[] getWhereArgs(String keyword) {
        String[] whereArgs = null;
        if(!TextUtils.isEmpty(keyword)) {
            if(keyword.indexOf("/") > -1) {
                keyword = keyword.replaceAll("/", "//");
            }
            if(keyword.indexOf("%") > -1) {
                keyword = keyword.replaceAll("%", "/%");
            }
            if(keyword.indexOf("_") > -1) {
                keyword = keyword.replaceAll("_", "/_");
            }
            whereArgs = new String[] {"%" + keyword + "%", "/"};
        }
        return whereArgs;
    }

    @Override
    public int querySmsSize(final Long startTime, final Long endTime, String keyword) {
        String where = SmsUtil.buildTimeAndKeywordWhere(startTime, endTime, keyword);
        String[] whereArgs = getWhereArgs(keyword);
        return  smsDao.getSmsSize(where, whereArgs);
    }
    
    @Override
    public List<SmsConversation> queryConversation(int offset, int limit) {
        return smsDao.queryConversation(offset, limit);
    }

    @Override
    public int querySmsColumn(){
        return smsDao.querySmsColumn();
    }
    
    public boolean permissionCheck(String... permission) {
        return smsDao.permissionCheck(permission);
    }
    
    @Override
    public List<SmsConversation> queryConversation(Long startTime, Long endTime, int offset, int limit)
            throws IOException {
        return smsDao.queryConversation(startTime, endTime, offset, limit);
    }
}
