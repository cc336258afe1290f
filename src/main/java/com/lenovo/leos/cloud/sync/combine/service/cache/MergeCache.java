/*
 * Keeps three lookup tables for contact merging: raw contact id to its list of field ids, field id
 * to Field, and id to ContactSimpleInfo. The maps are static, so every instance shares them,
 * including the one handed out by getMergeCache. clearById uses a contact's id list to drop its
 * Field entries before removing the contact's own entries, and clear empties all three tables.
 */
package com.lenovo.leos.cloud.sync.combine.service.cache;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo;

import java.util.ArrayList;
import java.util.Map;
import java.util.HashMap;

public class MergeCache {

    /**
     * Created lazily by getMergeCache; it carries no state of its own because the maps are static.
     */
    private static MergeCache mergeCache;

    private static Map<Integer, ArrayList<Integer>> contactId2FiledIdMap = new HashMap<Integer, ArrayList<Integer>>();

    private static Map<Integer, Field> fieldId2FieldMap = new HashMap<Integer, Field>();

    private static Map<Integer, ContactSimpleInfo> simpleContactDataMap = new HashMap<Integer, ContactSimpleInfo>();

    /**
     * Creates the instance on first call; the second null check inside the class lock stops a
     * caller that waited on the lock from making another.
     */
    public static MergeCache getMergeCache() {
        if (mergeCache == null) {
            synchronized (MergeCache.class) {
                if (mergeCache == null) {
                    mergeCache = new MergeCache();
                }
            }
        }
        return mergeCache;
    }

    public void clear() {
        contactId2FiledIdMap.clear();
        fieldId2FieldMap.clear();
        simpleContactDataMap.clear();
    }

    public void clearById(int contactId) {
        // The id list is read before it is removed below, since it is the only route to this
        // contact's Field entries; a contact with no list only loses its other entries.
        ArrayList<Integer> filedIdList = contactId2FiledIdMap.get(contactId);
        if (filedIdList != null) {
            for (Integer fieldId : filedIdList) {
                fieldId2FieldMap.remove(fieldId);
            }
        }
        contactId2FiledIdMap.remove( contactId );
        simpleContactDataMap.remove( contactId );
    }

    public ArrayList<Integer> getFullFiledIdByRawContactId(int rawContactId) {
        return contactId2FiledIdMap.get(rawContactId);
    }

    public void setFullFiledIdByRawContactId(int rawContactId, ArrayList<Integer> filedIds) {
        // Stores the caller's list itself, so later changes to that list show up in the cache.
        contactId2FiledIdMap.put(rawContactId, filedIds);
    }

    public ContactSimpleInfo getSimpleContactDataById( int id ) {
        return simpleContactDataMap.get(id);
    }

    public void setSimpleContactDataById( int id, ContactSimpleInfo info ) {
        simpleContactDataMap.put(id, info);
    }

    public Field getFieldByFieldId(int fieldId) {
        return fieldId2FieldMap.get(fieldId);
    }

    public void setFieldByFieldId(int fieldId, Field field) {
        fieldId2FieldMap.put(fieldId, field);
    }

}
