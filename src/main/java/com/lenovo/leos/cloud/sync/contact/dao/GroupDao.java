/*
 * Declares the data-access contract for contact groups. It covers visitor-based traversal, lookups
 * by id, and builders that return ContentProviderOperation objects for the caller to apply as a
 * batch. It also has direct create and delete calls, and reads and writes a stored sid for each
 * group id.
 */
package com.lenovo.leos.cloud.sync.contact.dao;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.lenovo.leos.cloud.sync.contact.dao.po.Group;

import java.security.InvalidParameterException;
import java.util.List;

public interface GroupDao{  

    void traverseVisiableGroup(GroupVisitor visitor);
    
    void traverseAllGroup(GroupVisitor visitor);
    
    /**
     * In GroupDaoImpl, returning false from onVisit stops the traversal. There, current counts
     * visited groups from zero, while total is the cursor's full row count.
     */
    interface GroupVisitor {  
        boolean onVisit(Group group, int current, int total);  
    } 
    
    ContentProviderOperation newCreateOpertion(Group group);
    
    ContentProviderOperation newDeleteOpertion(int _id);

    ContentProviderOperation newUpdateOpertion(Group group);

    
    void deleteGroups(int... _ids);
    
    /**
     * 按client id列表查询组
     *
     * @param groupsIds 以逗号分隔的client id
     */
    List<Group> queryGroupsByClientIds(String groupsIds);
    
    /** 
     * 查询已删除的group
     */
    List<Group> queryDeletedGroups();
    
    /**
     * 通过id获取Group
     */
    Group loadGroup(String id)
            throws InvalidParameterException;
    
    Group queryGroup(int clientid);
    
    /**
     * 只更新指定的字段，未指定字段时更新全部字段
     */
    ContentProviderOperation newUpdateOpertion(Group group, String... fields);

    ContentProviderOperation newDeleteOpertion(String sourceid);

    ContentProviderOperation newClearDeletedGroups();
    /**
     * create a group
     */
    Uri createGroup(Group group);
    
    /**
     * 查询gid对应的sid
     */
    String queryGroupSid(int gid);
    
    /**
     * 删除gid对应的sid
     */
    void deleteGroupsSid(int gid);
    
    /**
     * 更新gid对应的sid
     */
    void updateGroupsSid(int gid, String sid);
}
