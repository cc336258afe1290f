/*
 * Holds one JSON object that works both ways. The traverse methods read groups ("cg") and contacts
 * ("ct") out of it and hand each to a visitor as a Bundle. addGroup, addContact and the setters
 * build the same shape for writing, and toString returns the serialized text. Contacts are decoded
 * into Contact objects whose fields come from "fs", and whose group names become extra GROUP
 * fields.
 */
package com.lenovo.leos.cloud.sync.contact.timemachine.cloud.protocol;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactVCImportResult extends ContactProtocol {
    private static final long serialVersionUID = -4694600122848726703L;
    
    /**
     * Shared by every reader and writer below. clearData replaces it with a new object.
     */
    JSONObject resultBody = null;
    
    /**
     * Root keys written by setTotal, putTimeToJSONroot and putCatogaryToJSONroot.
     */
    public static final String KEY_TOTAL = "local_number";
    public static final String LOCAL_TIME = "local_time";
    public static final String LOCAL_CATOGARY = "local_catogary";
    
    public ContactVCImportResult() {
        super();
        resultBody = new JSONObject();
	}
    
    /**
     * Malformed text surfaces as an unchecked IllegalStateException, so callers need no throws
     * clause.
     */
    public ContactVCImportResult(String jsonString) {
        super();
        try {
			resultBody = new JSONObject(jsonString);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
    }
    
    /**
     * Each Bundle carries only the group name under "n". The walk stops as soon as the visitor
     * returns false.
     */
    public void traverseGroups(Visitor visitor) {
        JSONArray groups = resultBody.optJSONArray("cg");
        if (groups == null) {
            return;
        }
        int total = groups.length();
        for (int i=0; i<total; i++) {
            JSONObject group = groups.optJSONObject(i);
            String title = group.optString("n");
            
            Bundle bundle = new Bundle();
            bundle.putString("n", title);
            if (!visitor.onVisit(bundle)) {
                return;
            }
        }
    }
    
    public void traverseContacts(Visitor visitor) {
        JSONArray contacts = resultBody.optJSONArray("ct");
        // Defaults to 1 when "local_number" is missing. The same total goes into every contact's
        // Bundle; it is not the array length, so two contacts without that key both report 1.
        int total = resultBody.optInt(KEY_TOTAL,1);
        if (contacts == null) {
            return;
        }
        int num = contacts.length();
        
        for (int i=0; i<num; i++) {
            JSONObject contact = contacts.optJSONObject(i);
            
            Contact contactObject = buildContactObject(contact);
            
            Bundle bundle = new Bundle();
            bundle.putSerializable("ct", contactObject);
            bundle.putInt(KEY_TOTAL, total);
            if (!visitor.onVisit(bundle)) {
                return;
            }
        }
    }

    /**
     * Maps the JSON flag "st" to the int starred: 1 for true, 0 for false or absent. Regular
     * fields are added before group entries, so GROUP fields come last in the list.
     */
    private Contact buildContactObject(JSONObject contact) {
        boolean st = contact.optBoolean("st");
        int starred = st ? 1 : 0;
        JSONArray fields = contact.optJSONArray("fs");
        JSONArray groups = contact.optJSONArray("cg");
        
        Contact contactObject = new Contact();
        contactObject.starred = starred;
        buildContactFields(contactObject, fields);
        buildContactGroupFields(contactObject, groups);
        return contactObject;
    }
    
    private void buildContactFields(Contact contactObject, JSONArray fieldJsonArray) {
        if (fieldJsonArray == null) {
            return;
        }
        
        final int MAX_FIELD_NUM = fieldJsonArray.length();
        for (int j = 0; j < MAX_FIELD_NUM; j++) {
            JSONObject field = fieldJsonArray.optJSONObject(j);
            
            // Field.newInstance picks the field kind from the JSON. A null result marks an
            // unrecognized kind, which is logged and skipped rather than aborting the whole
            // contact.
            Field fieldObject = Field.newInstance(field);
            
            if (fieldObject != null) {
                contactObject.fields.add(fieldObject);
            } else {
                LogUtil.d("ContactRestoreResponse", "Unknown server field:" + field);
            }
        }
    }
    
    private void buildContactGroupFields(Contact contactObject, JSONArray groupJsonArray) {
        if (groupJsonArray == null) {
            return;
        }
        
        final int MAX_FIELD_NUM = groupJsonArray.length();
        for (int j = 0; j < MAX_FIELD_NUM; j++) {
            String group = groupJsonArray.optString(j);
            // Each group name becomes its own GROUP field, so a contact in two groups gets two
            // such fields.
            Field fieldObject = Field.newInstance("GROUP");
            fieldObject.value = group;
            contactObject.fields.add(fieldObject);
        }
    }
    
    public void addGroup(Group group) {
        // No source id is passed, so the written entry holds only "n" and "op".
        addOp(null, group.title, "add");
    }
    
    private void addOp(Long sourceid, String groupTitle, String op) {
        try {
            JSONArray groups = getGroupArray();
            
            JSONObject operation = new JSONObject();
            
            //更新时要提交源ID，如果要新建则无需提交
            if (sourceid != null) {
                operation.put("sid", sourceid);
            }
            
            //要设置分组名及操作标记
            operation.put("n", groupTitle);
            operation.put("op", op);
            
            groups.put(operation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Creates and stores "cg" on first use, so later appends land in the array held by resultBody.
     */
    private JSONArray getGroupArray() throws JSONException {
        JSONArray items = resultBody.optJSONArray("cg");
        if (items == null) {
            items = new JSONArray();
            resultBody.put("cg", items);
        }
        return items;
    }

    /**
     * A JSONException is printed and the contact is dropped. The item is only appended to "ct" as
     * the last step, so no partial entry is left behind.
     */
    public void addContact(boolean starred, List<Field> fields, List<Group> groups) {
        try {
            //新增时sid传null
            buildOperatin(starred, fields, groups, null, "add");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes one "ct" entry with "op" and "st" always present. Group titles go under "cg" only
     * when the list is non-empty, fields go under "fs" when given, and "sid" when given. Example:
     * starred true, one field and no groups gives {"op":"add","fs":[{...}],"st":true}.
     */
    private void buildOperatin(boolean starred, List<Field> fields, List<Group> groups, String sourceid, String op)
            throws JSONException {
        JSONArray items = getContactArray();
        JSONObject item = new JSONObject();
        item.put("op", op);
        if(groups != null && groups.size() > 0) {
            List<String> groupList = new ArrayList<String>();
            for (Group group : groups) {
                groupList.add(group.title);
            }
            item.put("cg", new JSONArray(groupList));
        }
        if (fields != null) {
            item.put("fs", buildFieldArray(fields));
        }
        if (sourceid != null) {
            // The source id arrives as text but is stored as a JSON number.
            item.put("sid", Long.valueOf(sourceid));
        }
        item.put("st", starred);
        items.put(item);
    }

    private JSONArray buildFieldArray(List<Field> mRecentFields) throws JSONException{
        JSONArray fields = new JSONArray();
        for (Field field : mRecentFields) {
            fields.put(toJSONObj(field));
        }
        return fields;
    }

    /**
     * Serializes one field with the short keys t (mimetype), f (flag) and v (value).
     */
    private JSONObject toJSONObj(Field field) throws JSONException {
        JSONObject jsonField = new JSONObject();
        jsonField.put("t", field.mimetype);
        jsonField.put("f", field.flag);
        jsonField.put("v", field.value);
        return jsonField;
    }

    private JSONArray getContactArray() {
        JSONArray items = resultBody.optJSONArray("ct");
        if (items == null) {
            items = new JSONArray();
            try {
                resultBody.put("ct", items);
            } catch (JSONException e) {
                // Wrapped as an unchecked exception so this helper needs no throws clause.
                throw new IllegalArgumentException(e);
            }
        }
        return items;
    }
    
    @Override
    public String toString() {
        return resultBody.toString();
    }

    
	/**
	 * Arrays obtained earlier from getGroupArray or getContactArray stay attached to the old
	 * object, not the new one.
	 */
	public void clearData() {
		resultBody = new JSONObject();
	}
	
    /**
     * traverseContacts later reads this value back as the total placed in each contact's Bundle.
     */
    public void setTotal(int number) {
    	try {
        resultBody.put(KEY_TOTAL, number);
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}
    }

	public void putTimeToJSONroot(long time) {
		try {
			resultBody.put(LOCAL_TIME, time);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
	}

	public void putCatogaryToJSONroot(String active) {
		try {
			resultBody.put(LOCAL_CATOGARY, active);
		} catch (JSONException e) {
			e.printStackTrace();
		}			
	}
}
