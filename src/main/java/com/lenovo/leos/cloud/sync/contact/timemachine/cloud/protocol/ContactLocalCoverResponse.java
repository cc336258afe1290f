/*
 * Reads the server's answer to a local-cover upload. Each entry under "data" goes to a visitor as
 * a Bundle with op, cid and sid. After those come up to two summary Bundles: one for the ignored
 * list ("errorCIDList") and one for the merged list ("deletedCIDList"), each only when present.
 * getResult maps a boolean "result" to a status code.
 */
package com.lenovo.leos.cloud.sync.contact.timemachine.cloud.protocol;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactLocalCoverResponse extends ContactBackupResponse {

	private static final String KEY_DATA = "data";

	public ContactLocalCoverResponse(String jsonString) throws JSONException {
		super(jsonString);
	}

	@Override
	public void traverseContact(ContactProtocol.Visitor visitor) {
		// Without a "data" array nothing is visited at all, not even the ignore and merge
		// summaries further down.
		JSONArray items = root.optJSONArray(KEY_DATA);
		if (items == null) {
			return;
		}

		int total = items.length();

		// The visitor's return value is not checked here, so every entry and both summaries are
		// visited.
		for (int index = 0; index < total; index++) {
			// 一个备份条目
			JSONObject item = items.optJSONObject(index);
			int cid = item.optInt("cid");
			Long sid = item.optLong("sid");
			String op = item.optString("op");

			Bundle bundle = new Bundle();
			bundle.putString("op", op);
			bundle.putInt("cid", cid);
			bundle.putLong("sid", sid);
			visitor.onVisit(bundle);
		}

		// //////////////忽略的条目
		JSONArray ignoreItems = root.optJSONArray("errorCIDList");
		if (ignoreItems != null) {
			Bundle bundle = new Bundle();
			bundle.putString("op", "ignore"); // 忽略的条目
			// Only the length of the list is reported, not the ids it holds.
			bundle.putInt("ignore_num", ignoreItems.length()); // 忽略条目数量
			visitor.onVisit(bundle);
		}

		// //////////////合并的条目
		JSONArray mergeItems = root.optJSONArray("deletedCIDList");
		if (mergeItems != null) {
			Bundle bundle = new Bundle();
			bundle.putString("op", "merge"); // 合并的条目
			bundle.putInt("merge_num", mergeItems.length()); // 合并条目数量
			visitor.onVisit(bundle);
		}

	}

	@Override
	public int getResult() {

		// Example: {"result":true} gives 0, {"result":false} gives 1, and a reply without "result"
		// gives -1.
		int result = -1;
		if (root != null && root.has("result")) {
			boolean has = root.optBoolean("result");
			if (has == true) {
				result = 0;
			} else {
				result = 1;
			}
		}
		return result;
	}
}
