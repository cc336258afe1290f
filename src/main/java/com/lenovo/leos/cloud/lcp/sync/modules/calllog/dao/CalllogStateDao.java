/*
 * Contract for storing call-record state entries. It inserts one or many, deletes by condition, by
 * uid or all, counts matches, and lists the uids of matching entries. The condition strings are
 * where-clause fragments.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao;

import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.CalllogStateModel;

import java.util.List;

public interface CalllogStateDao {
    
    /**
     * 保存本条通话记录
     * @param doc
     */
    public void insert(CalllogStateModel doc); 
    
    /**
     * 保存多条通话记录
     * @param doc
     */
    public void insert(List<CalllogStateModel> doc);
    
    /**
     * 按条件删除信息
     */
    public void deleteBy(String select);
    
    /**
     * 删除所有的记录
     */
    public void deleteAll();
    
    /**
     * 获取匹配的记录数
     */
    public int getBackupCount(String select);
    
    /**
     * 根据UID删除记录
     * @param uid
     */
    public void deleteByCalllogUid(String uid);

    /**
     * 查询匹配记录的uid
     * @return
     */
    public List<String> queryBy(String select);

}
