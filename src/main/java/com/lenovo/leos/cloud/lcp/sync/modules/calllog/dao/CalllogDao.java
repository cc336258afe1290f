package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;

/**
 * 数据库访问接口
 *
 */
public interface CalllogDao{
    /**
     * 遍历所有的通话记录
     *
     * @param visitor
     * @param sortBy
     * @throws UserCancelException
     */
    void traverseAllCalllog(Visitor visitor, String sortBy) throws UserCancelException;

    /**
     * 遍历所有匹配 select 的通话记录
     *
     * @param visitor
     * @param select
     * @param selectArgs
     */
    void traverseCalllog(Visitor visitor, String select, String[] selectArgs);

    /**
     * 删除通话记录
     *
     * @param ids  对应_id字段
     */
    void delCalllog(int ids);

    /**
     * 修改通话记录
     *
     * @param calllog
     */
    void updateCalllog(Calllog calllog);

    /**
     * 创建通话记录
     *
     * @param calllog
     * @return the id of the newly created message
     */
    String createCalllog(Calllog calllog);

    /**
     * 查询本地通话记录数
     */
    Integer queryLocalCalllogNumber(Context context);

    /**
     * 获取 select 匹配的数目
     *
     * @param select     null 获取所有的数目
     * @param selectArgs
     * @return
     */
    String getCalllogCount(String select, String[] selectArgs);

    /**
     * 访问者，遍历规律由接口调用进行遍历工作，visitor 是访问数据的地方
     */
    public interface Visitor {
        /**
         * 参数 calllog 为匹配的对象
         * 访问数据，然后返回是否继续遍历
         *
         * @param calllog
         * @param index
         * @param count
         * @return true 继续遍历
         */
        boolean onVisit(Calllog calllog, int index, int count);
    }

}
