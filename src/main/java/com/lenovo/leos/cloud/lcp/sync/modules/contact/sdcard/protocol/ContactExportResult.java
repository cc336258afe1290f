/*
 * Wraps one JSON document that holds contacts under "ct" and groups under "cg", with root keys for
 * total count, time and category. On the writing side, addGroup and addContact append operation
 * objects and create either array on first use. On the reading side, traverseGroups and
 * traverseContacts turn each entry into a Bundle for a Visitor and stop as soon as the visitor
 * returns false. clearData swaps in an empty document, so one instance can be filled, written out
 * and refilled page after page.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.protocol;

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

/**
 * 封装本地采集后的备份数据
 */
public class ContactExportResult extends ContactProtocol{

	private static final long serialVersionUID = -4694600122848726703L;

	public static final String KEY_TOTAL = "local_number";
	
	public static final String LOCAL_TIME = "local_time";
	
	public static final String LOCAL_CATOGARY = "local_catogary";

	JSONObject resultBody = null;

	public ContactExportResult() {
		resultBody = new JSONObject();
	}

	/**
	 * Turns the checked JSONException from unparsable text into an IllegalStateException, so
	 * callers handle no checked exception.
	 */
	public ContactExportResult(String resultBody) {
		try {
			this.resultBody = new JSONObject(resultBody);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}

	public void traverseGroups(Visitor visitor) {
		JSONArray groupArray = resultBody.optJSONArray("cg");
		if (groupArray == null)
			return;
		int groupLength = groupArray.length();
		for (int i = 0; i < groupLength; i++) {
			// Only the group title "n" reaches the visitor; the "sid" and "op" keys written by
			// addOp are not passed on.
			String title = groupArray.optJSONObject(i).optString("n");
			Bundle bundle = new Bundle();
			bundle.putString("n", title);
			if (!visitor.onVisit(bundle))
				break;
		}
	}

	public void traverseContacts(Visitor visitor) {
		JSONArray contactArray = resultBody.optJSONArray("ct");
		// Defaults to 1 when the root has no total, and the same value is attached to every
		// contact bundle.
		int totalNumber = resultBody.optInt(KEY_TOTAL, 1);
		if (contactArray == null)
			return;
		int contactLength = contactArray.length();
		for (int i = 0; i < contactLength; i++) {
			Contact contact = buildContactObject(contactArray.optJSONObject(i));
			Bundle contactBundle = new Bundle();
			contactBundle.putSerializable("ct", contact);
			contactBundle.putInt(KEY_TOTAL, totalNumber);
			if (!visitor.onVisit(contactBundle))
				break;
		}
	}

	private Contact buildContactObject(JSONObject anContactObj) {
		// Converts the "st" boolean into the 1/0 form stored in Contact.starred.
		int isStarred = anContactObj.optBoolean("st") ? 1 : 0;
		JSONArray anFieldArray = anContactObj.optJSONArray("fs");
		JSONArray anGroupArray = anContactObj.optJSONArray("cg");
		Contact clientContact = new Contact();
		clientContact.starred = isStarred;
		buildContactFields(clientContact, anFieldArray);
		buildContactGroupFields(clientContact, anGroupArray);
		return clientContact;
	}

	private void buildContactFields(Contact fromClientContact,
			JSONArray anFieldArray) {
		if (anFieldArray == null)
			return;
		int fieldLength = anFieldArray.length();
		for (int i = 0; i < fieldLength; i++) {
			JSONObject aClientField = anFieldArray.optJSONObject(i);
			// Entries that Field.newInstance cannot map come back as null; they are logged and
			// left out, so the contact keeps only recognised fields.
			Field serverField = Field.newInstance(aClientField);
			if (serverField != null)
				fromClientContact.fields.add(serverField);
			else
				LogUtil.d("ContactRestoreResponse", "Unknown server field:"
						+ aClientField);
		}
	}

	/**
	 * Each string in the contact's "cg" array becomes a GROUP field holding that string, which is
	 * the group title as written by buildOperatin.
	 */
	private void buildContactGroupFields(Contact fromClientContact,
			JSONArray anFieldArray) {
		if (anFieldArray == null)
			return;
		int fieldLength = anFieldArray.length();
		for (int i = 0; i < fieldLength; i++) {
			String mimetype = "GROUP";
			Field field = Field.newInstance(mimetype);
			if (field != null) {
				field.value = anFieldArray.optString(i);
				fromClientContact.fields.add(field);
			}
		}
	}

	public void addGroup(Group grp) {
		// Group operations carry no sid and always use op "add".
		addOp(null, grp.title, "add");
	}

	private void addOp(Long sid, String ct_tit, String opType) {
		try {
			JSONArray groupArray = getGroupArray();
			JSONObject operation = new JSONObject();
			if (sid != null)
				operation.put("sid", sid);
			operation.put("n", ct_tit);
			operation.put("op", opType);
			groupArray.put(operation);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates "cg" lazily and attaches it to the root, so later puts append to the array the
	 * document already holds.
	 */
	private JSONArray getGroupArray() throws JSONException {
		JSONArray groupArray = resultBody.optJSONArray("cg");
		if (groupArray == null) {
			groupArray = new JSONArray();
			resultBody.put("cg", groupArray);
		}
		return groupArray;
	}

	public void addContact(boolean isStarred, List<Field> fields, List<Group> groups) {
		try {
			buildOperatin(isStarred, fields, groups, null, "add");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one operation with "op" and "st", adding "cg" titles only for a non-empty group list,
	 * "fs" only for non-null fields, and "sid" only when a sid is given. addContact passes null,
	 * so no sid is written on that path.
	 */
	private void buildOperatin(boolean isStarred, List<Field> fields, List<Group> groups,
			String ct_sid, String opType) throws JSONException {
		JSONArray contactArray = getContactArray();
		JSONObject operation = new JSONObject();
		operation.put("op", opType);
		if (groups != null && groups.size() > 0) {
			List<String> titleList = new ArrayList<String>();
			for (Group grp : groups) {
				titleList.add(grp.title);
			}
			operation.put("cg", new JSONArray(titleList));
		}
		if (fields != null) {
			operation.put("fs", buildFieldArray(fields));
		}
		if (ct_sid != null)
			operation.put("sid", Long.valueOf(ct_sid));
		operation.put("st", isStarred);
		contactArray.put(operation);
	}

	private JSONArray buildFieldArray(List<Field> fields) throws JSONException {
		JSONArray fieldArray = new JSONArray();
		for (Field field : fields) {
			fieldArray.put(toJSONObj(field));
		}
		return fieldArray;
	}

	/**
	 * Each field is serialised under the short keys t (mimetype), f (flag) and v (value).
	 */
	private JSONObject toJSONObj(Field field) throws JSONException {
		JSONObject fieldObj = new JSONObject();
		fieldObj.put("t", field.mimetype);
		fieldObj.put("f", field.flag);
		fieldObj.put("v", field.value);
		return fieldObj;
	}

	/**
	 * Also creates "ct" when it is missing. As a result, exportNumber on a cleared document adds
	 * an empty array and returns 0.
	 */
	private JSONArray getContactArray() {
		JSONArray contactArray = resultBody.optJSONArray("ct");
		if (contactArray == null) {
			contactArray = new JSONArray();
			try {
				resultBody.put("ct", contactArray);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return contactArray;
	}

	@Override
	public String toString() {
		return resultBody.toString();
	}

	/**
	 * 擦除内容，以便重用对象
	 */
	public void clearData() {
		// Drops contacts, groups and the total, time and category keys, so a writer must set the
		// root keys again before each page.
		resultBody = new JSONObject();
	}

	public int exportNumber() {
		return getContactArray().length();
	}

	/**
	 * put replaces any earlier total, so repeated calls keep only the latest number.
	 */
	public void setTotal(int localContactNumber) {
		try {
			resultBody.put(ContactExportResult.KEY_TOTAL, localContactNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void putTimeToJSONroot(long fileNameTime){
		try {
			resultBody.put(LOCAL_TIME, fileNameTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void putCatogaryToJSONroot(String catogary){
		try {
			resultBody.put(LOCAL_CATOGARY, catogary);
		} catch (JSONException e){
			e.printStackTrace();
		}
	}
}
