/*
 * Wraps a parsed checksum reply whose sections are "ct" for contacts, "cg" for groups and "pt" for
 * portraits. Each traverse method walks one array of one section (c_add, dup, diff, s_delete or
 * s_add). It hands every entry to the visitor in a fresh Bundle, keyed "cid" for int client ids
 * and "sid" for string server ids. The visitor returns false to stop the walk early. A missing
 * section or array makes a traversal do nothing and a size method return 0, so callers need no
 * null checks.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactChecksumResponse extends ContactProtocol {

	JSONObject root = null;

	/**
	 * Malformed text throws JSONException, so the root is set for every constructed instance.
	 */
	public ContactChecksumResponse(String resp) throws JSONException {
		root = new JSONObject(resp);
	}

	@Override
	public int getResult() {
		// Returns -1 when "result" is absent, keeping that case apart from a real 0.
		return root != null && root.has("result") ? root.optInt("result") : -1;
	}

	public String getError() {
		return root == null ? null : root.optString("error"); // error-message
	}

	/**
	 * Reads "mcc", yielding 0 when the key is absent or not numeric.
	 */
	public int getCloudMergeCount() {
		int ret = 0;
		try {
			ret = root.optInt("mcc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Entries are int client ids; a non-numeric entry reads as 0. With c_add [5, 9] and a visitor
	 * that returns false on 5, the id 9 is never visited.
	 */
	public void traverseContactCAdd(Visitor visitor) {
		JSONObject ct = root.optJSONObject("ct");
		if (ct == null)
			return;
		JSONArray c_add = ct.optJSONArray("c_add");
		if (c_add == null)
			return;
		int length = c_add.length();
		for (int i = 0; i < length; i++) {
			int cid = c_add.optInt(i);
			Bundle data = new Bundle();
			data.putInt("cid", cid);
			if (!visitor.onVisit(data))
				break;
		}
	}

	/**
	 * Counts the same array that traverseContactCAdd walks, so the two agree on how many visits a
	 * full walk makes.
	 */
	public int contactCAddSize() {
		JSONObject ct = root.optJSONObject("ct");
		if (ct == null)
			return 0;
		JSONArray c_add = ct.optJSONArray("c_add");
		if (c_add == null)
			return 0;
		return c_add.length();
	}

	/**
	 * Each entry must be a JSON object holding both ids. The sid is read as text even when sent as
	 * a number, so 42 arrives in the Bundle as "42".
	 */
	public void traverseContactDup(Visitor visitor) {
		JSONObject ct = root.optJSONObject("ct");
		if (ct == null)
			return;
		JSONArray dupArray = ct.optJSONArray("dup");
		if (dupArray == null)
			return;
		int length = dupArray.length();
		for (int i = 0; i < length; i++) {
			JSONObject dup = dupArray.optJSONObject(i);
			Bundle data = new Bundle();
			data.putInt("cid", dup.optInt("cid"));// cid
			data.putString("sid", dup.optString("sid"));// sid
			if (!visitor.onVisit(data))
				break;
		}
	}

	/**
	 * Entries are server ids read as strings, one Bundle per entry.
	 */
	public void traverseContactDiff(Visitor visitor) {
		JSONObject ct = root.optJSONObject("ct");
		if (ct == null)
			return;
		JSONArray c_add = ct.optJSONArray("diff");
		if (c_add == null)
			return;
		int length = c_add.length();
		for (int i = 0; i < length; i++) {
			String sid = c_add.optString(i);
			Bundle data = new Bundle();
			data.putString("sid", sid);
			if (!visitor.onVisit(data))
				break;
		}
	}

	/**
	 * Size of the same "diff" array walked by traverseContactDiff.
	 */
	public int contactDiffSize() {
		JSONObject ct = root.optJSONObject("ct");
		if (ct == null)
			return 0;
		JSONArray c_add = ct.optJSONArray("diff");
		if (c_add == null)
			return 0;
		return c_add.length();
	}

	/**
	 * Walks server ids listed under "s_delete"; the order is the array order.
	 */
	public void traverseContactSDelete(Visitor visitor) {
		JSONObject ct = root.optJSONObject("ct");
		if (ct == null)
			return;
		JSONArray sDelete = ct.optJSONArray("s_delete");
		if (sDelete == null)
			return;

		int length = sDelete.length();
		for (int i = 0; i < length; i++) {
			String sid = sDelete.optString(i);
			Bundle data = new Bundle();
			data.putString("sid", sid);
			if (!visitor.onVisit(data))
				break;
		}
	}

	/**
	 * Size of the "s_delete" array walked above; 0 when either level is missing.
	 */
	public int contactSDeleteSize() {
		JSONObject ct = root.optJSONObject("ct");
		if (ct == null)
			return 0;
		JSONArray sDelete = ct.optJSONArray("s_delete");
		if (sDelete == null)
			return 0;
		return sDelete.length();
	}

	/**
	 * Walks server ids listed under "s_add".
	 */
	public void traverseContactSAdd(Visitor visitor) {
		JSONObject ct = root.optJSONObject("ct");

		if (ct == null)
			return;
		JSONArray s_add = ct.optJSONArray("s_add");
		if (s_add == null)
			return;
		int length = s_add.length();
		for (int i = 0; i < length; i++) {
			String sid = s_add.optString(i);
			Bundle data = new Bundle();
			data.putString("sid", sid);
			if (!visitor.onVisit(data))
				break;
		}
	}

	/**
	 * Size of the "s_add" array walked by traverseContactSAdd.
	 */
	public int contactSAddSize() {
		JSONObject ct = root.optJSONObject("ct");

		if (ct == null)
			return 0;
		JSONArray s_add = ct.optJSONArray("s_add");
		if (s_add == null)
			return 0;
		return s_add.length();
	}

	/**
	 * Mirrors traverseContactCAdd but reads the "cg" section, so visitors receive group client
	 * ids.
	 */
	public void traverseGroupCAdd(Visitor visitor) {
		JSONObject cg = root.optJSONObject("cg");
		if (cg == null)
			return;
		JSONArray c_add = cg.optJSONArray("c_add");
		if (c_add == null)
			return;
		int length = c_add.length();
		for (int i = 0; i < length; i++) {
			int cid = c_add.optInt(i);
			Bundle data = new Bundle();
			data.putInt("cid", cid);
			if (!visitor.onVisit(data))
				break;
		}

	}

	/**
	 * Same entry shape as the contact dup list: an object with "cid" and "sid".
	 */
	public void traverseGroupDup(Visitor visitor) {
		JSONObject cg = root.optJSONObject("cg");
		if (cg == null)
			return;
		JSONArray dupArray = cg.optJSONArray("dup");
		if (dupArray == null)
			return;
		int length = dupArray.length();
		for (int i = 0; i < length; i++) {
			JSONObject dup = dupArray.optJSONObject(i);
			Bundle data = new Bundle();
			data.putInt("cid", dup.optInt("cid"));// cid
			data.putString("sid", dup.optString("sid"));// sid
			if (!visitor.onVisit(data))
				break;
		}
	}

	/**
	 * Group counterpart of traverseContactDiff.
	 */
	public void traverseGroupDiff(Visitor visitor) {
		JSONObject cg = root.optJSONObject("cg");
		if (cg == null)
			return;
		JSONArray c_add = cg.optJSONArray("diff");
		if (c_add == null)
			return;
		int length = c_add.length();
		for (int i = 0; i < length; i++) {
			String sid = c_add.optString(i);
			Bundle data = new Bundle();
			data.putString("sid", sid);
			if (!visitor.onVisit(data))
				break;
		}
	}

	/**
	 * Group counterpart of traverseContactSDelete.
	 */
	public void traverseGroupSDelete(Visitor visitor) {
		JSONObject cg = root.optJSONObject("cg");
		if (cg == null)
			return;
		JSONArray s_add = cg.optJSONArray("s_delete");
		if (s_add == null)
			return;
		int length = s_add.length();
		for (int i = 0; i < length; i++) {
			String sid = s_add.optString(i);
			Bundle data = new Bundle();
			data.putString("sid", sid);
			if (!visitor.onVisit(data))
				break;
		}
	}

	/**
	 * Group counterpart of traverseContactSAdd.
	 */
	public void traverseGroupSAdd(Visitor visitor) {
		JSONObject cg = root.optJSONObject("cg");
		if (cg == null)
			return;
		JSONArray s_add = cg.optJSONArray("s_add");
		if (s_add == null)
			return;
		int length = s_add.length();
		for (int i = 0; i < length; i++) {
			String sid = s_add.optString(i);
			Bundle data = new Bundle();
			data.putString("sid", sid);
			if (!visitor.onVisit(data))
				break;
		}
	}

	/**
	 * Reads the "pt" section; each Bundle carries a server id under "sid".
	 */
	public void traversePortraitDiff(Visitor visitor) {
		JSONObject portraitJSONObject = root.optJSONObject("pt");
		if (portraitJSONObject == null)
			return;
		JSONArray c_add = portraitJSONObject.optJSONArray("diff");
		if (c_add == null)
			return;
		int length = c_add.length();
		for (int i = 0; i < length; i++) {
			String sid = c_add.optString(i);
			Bundle data = new Bundle();
			data.putString("sid", sid);
			if (!visitor.onVisit(data))
				break;
		}
	}

	/**
	 * Walks "s_delete" under "pt".
	 */
	public void traversePortraitSDelete(Visitor visitor) {
		JSONObject portraitJSONObject = root.optJSONObject("pt");
		if (portraitJSONObject == null)
			return;
		JSONArray s_add = portraitJSONObject.optJSONArray("s_delete");
		if (s_add == null)
			return;
		int length = s_add.length();
		for (int i = 0; i < length; i++) {
			String sid = s_add.optString(i);
			Bundle data = new Bundle();
			data.putString("sid", sid);
			if (!visitor.onVisit(data))
				break;
		}
	}

	/**
	 * Walks "s_add" under "pt".
	 */
	public void traversePortraitSAdd(Visitor visitor) {
		JSONObject cg = root.optJSONObject("pt");
		if (cg == null)
			return;
		JSONArray s_add = cg.optJSONArray("s_add");
		if (s_add == null)
			return;
		int length = s_add.length();
		for (int i = 0; i < length; i++) {
			String sid = s_add.optString(i);
			Bundle data = new Bundle();
			data.putString("sid", sid);
			if (!visitor.onVisit(data))
				break;
		}
	}

	/**
	 * Sums the three "pt" arrays that the portrait traversals walk, counting a missing array as 0.
	 * With diff holding 2 ids, s_delete holding 1 and s_add absent, the result is 3.
	 */
	public int getPortraitNumber() {
		JSONObject cg = root.optJSONObject("pt");
		if (cg == null)
			return 0;

		JSONArray diff = cg.optJSONArray("diff");
		JSONArray sdelete = cg.optJSONArray("s_delete");
		JSONArray sadd = cg.optJSONArray("s_add");

		int number = 0;
		if (diff != null) {
			number = diff.length();
		}
		if (sdelete != null) {
			number += sdelete.length();
		}
		if (sadd != null) {
			number += sadd.length();
		}
		return number;
	}

}
