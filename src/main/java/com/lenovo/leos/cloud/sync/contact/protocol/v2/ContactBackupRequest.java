/*
 * Builds a contact backup upload as a JSON object with the device id, a "pid" value and a "ct"
 * array of operations. addContact, updateContact and delContact each append one operation object
 * with "op" set to "add", "update" or "delete". clearContactArray swaps in an empty array,
 * starting a new batch while keeping device id and pid. hasBackupData and queryBackupSize inspect
 * what has been queued.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Field;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactBackupRequest implements Protocol {
	
	JSONObject requestBody = new JSONObject();
	
	/**
	 * Leaves device id and pid unset, so neither key appears in the body.
	 */
	public ContactBackupRequest() {}

	public ContactBackupRequest(String deviceId, String pid) {
		super();
		setDeviceId(deviceId);
		setPid(pid);	
	}
	
	public boolean hasBackupData(){
		 // True once "ct" exists, even when empty, as after clearContactArray or any
		 // getContactArray call; queryBackupSize gives the count.
		 return  requestBody.opt("ct") != null;
	}
	
	public int queryBackupSize(){
		JSONArray ja = requestBody.optJSONArray("ct");
		return ja == null ? 0 :  ja.length();
	}
	
	private void setDeviceId(String deviceId){
		try {
			requestBody.put("device_id", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setPid(String pid){
		try {
			requestBody.put("pid", pid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void addContact(int cid,boolean starred,List<Field> fields,List<Long> groupIds){
		try {
			buildOperatin(cid,starred,fields,groupIds,null,"add");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void delContact(long sid){
		try {
			JSONArray contacts = getContactArray();
			JSONObject operation = new JSONObject();
			operation.put("op", "delete");
			// A delete carries only "op" and the numeric sid, with no cid, fields or groups.
			operation.put("sid", sid);
			contacts.put(operation);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void updateContact(int cid,boolean starred,List<Field> fields,List<Long> groupIds,String sid){
		try {
			buildOperatin(cid, starred, fields, groupIds,sid,"update");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shared by addContact, which passes a null sid so no "sid" key is written, and updateContact.
	 * Null groupIds or fields also leave their keys out. A non-numeric sid throws
	 * NumberFormatException, which neither caller catches.
	 */
	private void buildOperatin(int cid,boolean starred,List<Field> fields,List<Long> groupIds,String sid,String operation) throws JSONException{
		JSONArray contacts = getContactArray();
		JSONObject op = new JSONObject();
		
		op.put("op", operation);
		if (groupIds != null) {
			// Example: group ids [2, 5] are written as "cg":[2,5].
			op.put("cg", new JSONArray(groupIds));
		}
		
		if (fields != null) {
			op.put("fs", buildFieldArray(fields));
		}
		if(sid != null){
			op.put("sid", Long.valueOf(sid));
		}
		
		op.put("cid", cid);
		op.put("st",  starred);
		
		contacts.put(op);
	}
	
	private JSONArray buildFieldArray(List<Field> fields) throws JSONException{
		JSONArray ret = new JSONArray();
		for(Field field : fields){
			ret.put(toJSONObj(field));
		}
		return ret;
	}
	
	private JSONObject toJSONObj(Field field) throws JSONException{
		JSONObject obj = new JSONObject();
		// Each field becomes {"t": mimetype, "f": flag, "v": value}.
		obj.put("t", field.mimetype);
		obj.put("f", field.flag);
		obj.put("v", field.value);
		return obj;
	}
	
	public JSONArray getContactArray(){
		JSONArray contacts = requestBody.optJSONArray("ct");
		if (contacts == null) {
			contacts = new JSONArray();
			try {
				requestBody.put("ct", contacts);
			} catch (JSONException e) {
				e.printStackTrace();
				// The checked exception becomes IllegalStateException, so the caller sees the
				// failure instead of getting an array that is not in the body.
				throw new IllegalStateException(e);
			}
		}
		return contacts;
	}
	
	public void clearContactArray(){
		JSONArray contacts  = new JSONArray();
		try {
			requestBody.put("ct", contacts);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public String toString(){
		return requestBody.toString();
		
	}
	
	public byte[] toBytes(){
		String s = toString();
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("UTF-8 charset not support");
		}
	}
}
