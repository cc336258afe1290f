/*
 * Wraps the server's reply to a checksum request. The constructor parses the JSON and keeps an
 * optional list of ids to exclude and a local-incremental flag, both passed through for the
 * caller. Three arrays of month entries, s_add, c_add and diff, can be tested, counted, fetched
 * raw or walked with a Visitor. traverse hands the visitor each month, its phone numbers
 * normalised by SmsUtil.formatPhone, and a progress fraction.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumResponse implements SmsProtocol {
	
	JSONObject root = null;
	/**
	 * Because the constructor replaces this only with a non-null list, getExcludeIds never returns
	 * null.
	 */
	List<Integer> excludeIds = new ArrayList<Integer>();
    public boolean isLocalIncremental = false;
	
	public ChecksumResponse(String json) {
        this(json, null);
	}

    public ChecksumResponse(String json, List<Integer> ids) {
        this(json, ids, false);
    }
	
	public ChecksumResponse(String json, List<Integer> ids, boolean isLocalIncremental) {
		try {
			// Malformed JSON fails the constructor with IllegalStateException, so a built response
			// always has a root.
			root = new JSONObject(json);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
		if (ids != null) {
			excludeIds = ids;
		}
        this.isLocalIncremental = isLocalIncremental;
    }
	
	public int getResult() {
		// A reply without a result field yields -1, which is distinct from the success value 0.
		if (root == null || !root.has(KEY_RESULT)) {
			return -1;
		}
		return  root.optInt(KEY_RESULT);
	}
	
	public List<Integer> getExcludeIds() {
		return excludeIds;
	}
	
	
	public String getError() {
		// optString gives an empty string, not null, when the error field is absent.
		return root == null ? null: root.optString(KEY_ERROR);
	}

	@Override
	public byte[] toBytes() {
		String json = root.toString();
		try {
			return json.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * A missing array and an empty array both count as none.
	 */
	public boolean hasSAdd() {
		JSONArray ja = root.optJSONArray(KEY_S_ADD);
		return ja != null && ja.length() > 0;
	}
	
	public boolean hasCAdd() {
		JSONArray ja = root.optJSONArray(KEY_C_ADD);
		return ja != null && ja.length() > 0;
	}
	
	public boolean hasDiff() {
		JSONArray ja = root.optJSONArray(KEY_DIFF);
		return ja != null && ja.length() > 0;
	}
	
	public int countCAdd() {
		JSONArray ja = root.optJSONArray(KEY_C_ADD);
		return ja != null ? ja.length() : 0;
	}
	
	public int countDiff() {
		JSONArray ja = root.optJSONArray(KEY_DIFF);
		return ja != null ? ja.length() : 0;
	}

    public boolean isLocalIncremental() {
        return this.isLocalIncremental;
    }

	public void traverseContactSAdd(Visitor visitor) {
		JSONArray ja = root.optJSONArray(KEY_S_ADD);
		traverse(ja, visitor);
	}
	
	public void traverseContactDiff(Visitor visitor) {
		JSONArray ja = root.optJSONArray(KEY_DIFF);
		traverse(ja, visitor);
	}
	
	public void traverseContactCAdd(Visitor visitor) {
		JSONArray ja = root.optJSONArray(KEY_C_ADD);
		traverse(ja, visitor);
	}
	
	public JSONArray getSAdd() {
		return root.optJSONArray(KEY_S_ADD);
	}
	
	public JSONArray getCAdd() {
		return root.optJSONArray(KEY_C_ADD);
	}
	
	public JSONArray getDiff() {
        return root.optJSONArray(KEY_DIFF);
    }
	
	private void traverse(JSONArray ja, Visitor visitor) {
		if (ja == null) {
			return;
		}
		int len = ja.length();
		for (int i = 0; i < len; i++) {
			JSONObject itemObject = ja.optJSONObject(i);
			if (itemObject == null) {
				continue;
			}
			String month = itemObject.optString(KEY_MONTH);
			JSONArray phoneArray = itemObject.optJSONArray(KEY_PHONE);
			// Entries without a month or with no phones are skipped, and the visitor is not called
			// for them.
			if (TextUtils.isEmpty(month) || phoneArray == null ||phoneArray.length() == 0) {
				continue;
			}
			int childLen = phoneArray.length();
			String[] phones = new String[childLen];
			for (int j = 0; j < childLen; j++) {
				phones[j] = SmsUtil.formatPhone(phoneArray.optString(j));
			}
			// Progress counts skipped entries too. With four entries the visitor sees 0.25, 0.5,
			// 0.75 and 1.0; if the last entry is skipped, 1.0 is never reported.
			float progress = (i + 1) * 1F / len;
			visitor.onVisit(progress, month, phones);
		}
	}

	public static interface Visitor {
		void onVisit(float progress, String month, String ...phones);
	}

}
