/*
 * Parses a contact restore reply, with result handling inherited from CommonSyncResponse, and
 * streams its contacts to a Visitor. Each "ct" entry becomes a Contact whose op decides how much
 * is filled in: add and update bring the starred flag, typed fields and group memberships, while
 * delete brings only the op. Each Contact goes into a Bundle with its position and the total
 * count, so the caller can report progress or stop early.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactRestoreResponse extends CommonSyncResponse{
	public ContactRestoreResponse(String bodyString) throws JSONException{
		super(bodyString);
	}
	
	/**
	 * Bundle keys for the zero-based index and the entry count; e.g. three contacts give cur 0, 1,
	 * 2 with total 3.
	 */
	public static final String KEY_CURRENT = "cur";
	public static final String KEY_TOTAL = "total";
	public void traverseContacts(Visitor visitor) {
		// "ct" is the same string as Protocol.KEY_CONTACT.
		JSONArray contacts = root.optJSONArray("ct");
		if(contacts!=null){
			int len = contacts.length();
			for(int i = 0; i<len; i++){
				JSONObject jsoncontact = contacts.optJSONObject(i);
				Contact c = buildContactObject(jsoncontact);
				Bundle b = new Bundle();
				b.putSerializable("ct", c);
				b.putInt(KEY_CURRENT, i);
				b.putInt(KEY_TOTAL, len);
				boolean next = visitor.onVisit(b);
				if(!next){
					break;
				}
			}
		}
	}
	
	private Contact buildContactObject(JSONObject jsoncontact){
		String sid = jsoncontact.optString(Protocol.KEY_SID);
		boolean stared = jsoncontact.optBoolean(Protocol.KEY_STARED);
		JSONArray fields = jsoncontact.optJSONArray(Protocol.KEY_FIELD);
		
		String op = jsoncontact.optString(Protocol.KEY_OPERATION);
		JSONArray groups = jsoncontact.optJSONArray(Protocol.KEY_GROUP);
		Contact c = new Contact();
		c.sourceid = sid;
		// The op is compared without regard to case, so "ADD" matches too; an unknown or missing
		// op leaves a Contact with only its sid and no op.
		if(Protocol.VAL_ADD.equalsIgnoreCase(op) || Protocol.VAL_UPDATE.equalsIgnoreCase(op)){
			c.starred = stared ? 1 : 0;
			c.op = op;
			buildContactFields(c,fields);
			buildContactGroupFields(c,groups);
		}else if(Protocol.VAL_DELETE.equalsIgnoreCase(op)){
			c.op = op;
		}
		return c;
	}
	
	private void buildContactFields(Contact c,JSONArray jsonFields){
		if(jsonFields!=null){
			int length = jsonFields.length();
			for(int i = 0; i <length; i++ ){
				JSONObject jsonfield = jsonFields.optJSONObject(i);
				// Field.newInstance returns null for an entry it does not recognise; that entry is
				// logged and dropped, and the rest are still added.
				Field field = Field.newInstance(jsonfield);
				if(field!=null){
					c.fields.add(field);
				}else{
					Log.d("ContactRestoreResponse", "Unknown server field:"+jsonfield);
				}
			}
		}
	}
	
	private void buildContactGroupFields(Contact c,JSONArray jsonGroups){
		if(jsonGroups!=null){
			int length = jsonGroups.length();
			for(int i = 0; i <length; i++ ){
				// Each group name becomes its own GROUP field with the name as a string value.
				Field f = Field.newInstance("GROUP");
				f.value = jsonGroups.optString(i);
				c.fields.add(f);
			}
		}
	}

	@Override
	public byte[] toBytes() {
		return null;
	}
}
