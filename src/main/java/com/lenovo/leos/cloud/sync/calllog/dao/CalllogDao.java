/*
 * Declares call-log access: visitor-driven traversal, single-row delete, create and update, and a
 * list of conversation summaries. Visitor.onVisit receives each entry with its running index and
 * the total count, and returning false stops the traversal.
 */
package com.lenovo.leos.cloud.sync.calllog.dao;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.sync.calllog.dao.po.CalllogConversaion;

import java.util.List;

public interface CalllogDao {
    interface Visitor {
        boolean onVisit(Calllog calllog, int offset, int count);
    }
    void traverseCalllog(Context context, Visitor visitor, String selection, String[] selectionArgs);
    void traverseAllCalllog(Context context, Visitor visitor, final String order);
    void delCalllog(Context context, int calllogId);
    String createCalllog (Context context, Calllog calllog);
    public void updateCalllog(Context context, Calllog calllog);
    public List<CalllogConversaion> queryCalllogConversaion();
}
