/*
 * Declares data access for contact groups: lookups by id, by title or by a client-id string,
 * visitor-based traversal of visible or all groups, creation and deletion, reading and writing a
 * stored sid per group id, and factories for ContentProviderOperation objects that callers then
 * batch themselves.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;

import java.security.InvalidParameterException;
import java.util.List;

public interface GroupDao {
    void traverseVisiableGroup(GroupVisitor visitor);
    void traverseAllGroup(GroupVisitor visitor);
    Group queryGroup(int groupId);
    Group queryGroupByTitle(String title);
    List<Group> queryGroupsByClientIds(String clientIds);
    void clearGroups();
    void deleteGroups(int... groupIds);
    Uri createGroup(Group group);
    
    List<Group> queryDeletedGroups();
    void deleteGroupsSid(int groupId);
    String queryGroupSid(int groupId);
    void updateGroupsSid(int groupId, String groupSid);
    
    Group loadGroup(String groupSid) throws InvalidParameterException;
    
    ContentProviderOperation newCreateOpertion(Group group);
    ContentProviderOperation newUpdateOpertion(Group group, String... fields);
    ContentProviderOperation newUpdateOpertion(Group group);
    ContentProviderOperation newDeleteOpertion(String str);
    ContentProviderOperation newDeleteOpertion(int groupId);
    ContentProviderOperation newDeletesOpertion(String strs);
    ContentProviderOperation newClearDeletedGroups();
    
    /**
     * Callback for both traverse methods, given each group together with its position and the
     * total count.
     */
    public interface GroupVisitor {
    	public boolean onVisit(Group group, int position, int count);
    }
}
