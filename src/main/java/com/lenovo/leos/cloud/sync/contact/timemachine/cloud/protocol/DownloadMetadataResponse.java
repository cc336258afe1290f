/*
 * Parses a metadata download reply and walks its sections for a visitor. The sections are contacts
 * under "ct", contact-group links under "ct_cg", photo paths under "nfs_pt" and object keys under
 * "object_key". Each walk runs only when getResult is 0 and hands over one Bundle per entry, with
 * the array length under "total" and the entry's index under "current". A walk stops when the
 * visitor returns false.
 */
package com.lenovo.leos.cloud.sync.contact.timemachine.cloud.protocol;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.JSONUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.sync.contact.timemachine.entity.TimeMachineContact;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadMetadataResponse extends TMProtocol {
	/**
	 * Stays an empty object after the no-argument constructor, so getResult then gives -1 and
	 * every traversal visits nothing.
	 */
	JSONObject root = null;

	public DownloadMetadataResponse() {
		super();
		root = new JSONObject();
	}

	public DownloadMetadataResponse(String jsonString) {
		super();
		try {
			root = new JSONObject(jsonString);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}

	/**
	 * Here "result" is read as an integer, with 0 meaning success. A missing key gives -1.
	 */
	@Override
	public int getResult() {
		if (root != null && root.has("result")) {
			return root.optInt("result");
		}
		return -1;
	}

	public String getError() {
		// optString yields an empty string, not null, when "error" is absent.
		return root == null ? null : root.optString("error");
	}

	public void traverseCt(Visitor visitor) {

		if (getResult() != 0) {
			return;
		}

		JSONArray contacts = root.optJSONArray(KEY_CT);
		if (contacts == null) {
			return;
		}

		int num = contacts.length();
		for (int i = 0; i < num; i++) {
			JSONObject contact = contacts.optJSONObject(i);

			TimeMachineContact contactObject = buildContactObject(contact);

			Bundle bundle = new Bundle();
			bundle.putSerializable(KEY_CT, contactObject);
			// These are progress values: the third of five contacts carries total 5 and current 2.
			bundle.putInt("total", num);
			bundle.putInt(KEY_CURRENT, i);
			if (!visitor.onVisit(bundle)) {
				return;
			}
		}
	}

	private TimeMachineContact buildContactObject(JSONObject contact) {
		String sourceid = contact.optString(KEY_SID);
		boolean st = contact.optBoolean("st");
		int starred = st ? 1 : 0;
		JSONArray fields = contact.optJSONArray("fs");
		// The checksums are kept as the strings sent. Missing values become empty strings, and a
		// missing photolength becomes 0.
		String adler = contact.optString("adler");
		String crc = contact.optString("crc");
		long photo_length = contact.optLong("photolength");
		JSONArray groups = contact.optJSONArray("cg");

		TimeMachineContact contactObject = new TimeMachineContact();
		contactObject.sourceid = sourceid;
		contactObject.starred = starred;
		contactObject.adler = adler;
		contactObject.crc = crc;
		contactObject.photoLength = photo_length;
		buildContactFields(contactObject, fields);
		// Group names are added as GROUP fields after the regular fields.
		buildContactGroupFields(contactObject, groups);
		return contactObject;
	}

	private void buildContactFields(Contact contactObject,
			JSONArray fieldJsonArray) {
		if (fieldJsonArray == null) {
			return;
		}

		final int MAX_FIELD_NUM = fieldJsonArray.length();
		for (int j = 0; j < MAX_FIELD_NUM; j++) {
			JSONObject field = fieldJsonArray.optJSONObject(j);

			// A null result means the server sent a field kind Field.newInstance does not
			// recognize. It is logged and skipped so the rest of the contact still loads.
			Field fieldObject = Field.newInstance(field);

			if (fieldObject != null) {
				contactObject.fields.add(fieldObject);
			} else {
				LogUtil.d("ContactRestoreResponse", "Unknown server field:"
						+ field);
			}
		}
	}

	private void buildContactGroupFields(Contact contactObject,
			JSONArray groupJsonArray) {
		if (groupJsonArray == null) {
			return;
		}

		final int MAX_FIELD_NUM = groupJsonArray.length();
		for (int j = 0; j < MAX_FIELD_NUM; j++) {
			String group = groupJsonArray.optString(j);
			Field fieldObject = Field.newInstance("GROUP");
			fieldObject.value = group;
			contactObject.fields.add(fieldObject);
		}
	}

	public void traverseCG(Visitor visitor) {
		if (getResult() != 0) {
			return;
		}

		JSONArray cgs = root.optJSONArray(KEY_CT_CG);
		if (cgs == null) {
			return;
		}

		int total = cgs.length();
		for (int index = 0; index < total; index++) {
			// 一个联系人的多个分组的关联
			JSONObject item = cgs.optJSONObject(index);

			String sourceid = item.optString(KEY_SID);
			JSONArray groups = item.optJSONArray("cg");
			// The contact's group names are turned into a string list so the Bundle can carry them
			// with putStringArrayList.
			ArrayList<String> value = JSONUtil.convertJsonArray2List(groups);

			Bundle bundle = new Bundle();
			bundle.putString(KEY_SID, sourceid);
			bundle.putStringArrayList("cg", value);
			bundle.putInt("total", total);
			bundle.putInt(KEY_CURRENT, index);
			if (!visitor.onVisit(bundle)) {
				return;
			}
		}
	}

	public void traverseNfsPhoto(Visitor visitor) {
		if (getResult() != 0) {
			return;
		}

		JSONArray cgs = root.optJSONArray(KEY_NFS_PT);
		if (cgs == null) {
			return;
		}

		int total = cgs.length();
		for (int index = 0; index < total; index++) {

			JSONObject item = cgs.optJSONObject(index);

			String sourceid = item.optString(KEY_SID);

			// Each entry pairs a contact source id with the path of its photo.
			String path = item.optString("path");

			Bundle bundle = new Bundle();
			bundle.putString(KEY_SID, sourceid);
			bundle.putString("path", path);
			bundle.putInt("total", total); // 总数
			bundle.putInt(KEY_CURRENT, index); // 当前
			if (!visitor.onVisit(bundle)) {
				return;
			}

		}

	}

	public void traverseObjectKey(Visitor visitor) {
		if (getResult() != 0) {
			return;
		}

		JSONArray items = root.optJSONArray(KEY_OBJECT_KEY);
		if (items == null) {
			return;
		}
		int total = items.length();
		for (int index = 0; index < total; index++) {
			JSONObject item = items.optJSONObject(index);
			String sourceid = item.optString(KEY_SID);
			String key = item.optString("key");
			// A missing "length" becomes 0.
			Long length = item.optLong("length");

			Bundle bundle = new Bundle();
			bundle.putString(KEY_SID, sourceid);
			bundle.putString("key", key);
			bundle.putLong("length", length);
			bundle.putInt("total", total);
			bundle.putInt(KEY_CURRENT, index);

			if (!visitor.onVisit(bundle)) {
				return;
			}
		}

	}
}
