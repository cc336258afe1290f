/*
 * Parses a checksum comparison reply and walks its result lists. Under caller-chosen section keys,
 * the reply root holds objects with up to seven arrays: "c_add", "s_add", "c_diff", "s_diff",
 * "c_delete", "s_delete" and "dup". Each tranverse method looks up one array in one section and
 * hands its entries to a ChecksumVisitor in order, stopping early when the visitor returns false.
 * Each get...Size method counts the same array. A missing section or array is treated as empty:
 * traversals return without calling the visitor, and sizes are 0.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventChecksumResponse extends BaseCalendarProtocol {
	JSONObject root = null;

	public EventChecksumResponse(String jsonResp) throws JSONException {
		root = new JSONObject(jsonResp);
	}

	public int getResult() {
		// Falls back to 2 when "result" is missing or not numeric.
		return root.optInt("result", 2);
	}

	/**
	 * True when any of the seven arrays in the section has at least one entry; false for a missing
	 * section or when all are absent or empty. For example, a section holding only a one-item
	 * "dup" array returns true.
	 */
	public boolean isCheckSumHaveChangedItems(String key) {
		JSONObject data = root.optJSONObject(key);
		if (data == null) {
			return false;
		}
		JSONArray cAdds = data.optJSONArray("c_add"), sAdds = data.optJSONArray("s_add"), cDiffs = data
				.optJSONArray("c_diff"), sDiffs = data.optJSONArray("s_diff"), cDeletes = data
				.optJSONArray("c_delete"), sDeletes = data
				.optJSONArray("s_delete"), dups = data.optJSONArray("dup");
		if ((cAdds != null && cAdds.length() > 0) || (sAdds != null && sAdds.length() > 0)
				|| (cDiffs != null && cDiffs.length() > 0) || (sDiffs != null && sDiffs.length() > 0)
				|| (cDeletes != null && cDeletes.length() > 0) || (sDeletes != null && sDeletes.length() > 0)
				|| (dups != null && dups.length() > 0)) {
			return true;
		} else {
			return false;
		}
	}

	// c_add
	public void tranverseCAdd(String key, ChecksumVisitor visitor) {
		JSONObject data = root.optJSONObject(key);
		if (data == null) {
			return;
		}
		JSONArray cAdds = data.optJSONArray("c_add");
		if (cAdds == null) {
			return;
		}
		long cid;
		for (int i = 0, size = cAdds.length(); i < size; i++) {
			// optLong yields 0 for an entry that is not a number, so such entries reach the
			// visitor as id 0 rather than being skipped.
			cid = cAdds.optLong(i);
			// Added entries are passed as cid with a null sid; the loop ends at the first false
			// returned.
			if (!visitor.onVisit(cid, null)) {
				break;
			}
		}
	}

	public int getCAddSize(String key) {
		JSONObject data = root.optJSONObject(key);
		if (data == null) {
			return 0;
		}
		JSONArray cAdds = data.optJSONArray("c_add");
		return (cAdds != null) ? cAdds.length() : 0;
	}

	// s_add
	public void tranverseSAdd(String key, ChecksumVisitor visitor) {
		JSONObject data = root.optJSONObject(key);
		if (data == null) {
			return;
		}
		JSONArray sAdds = data.optJSONArray("s_add");
		if (sAdds == null) {
			return;
		}
		long sid;
		for (int i = 0, size = sAdds.length(); i < size; i++) {
			sid = sAdds.optLong(i);
			// Entries from this list are passed as sid with a null cid.
			if (!visitor.onVisit(null, sid)) {
				break;
			}
		}
	}

	public int getSAddSize(String key) {
		JSONObject data = root.optJSONObject(key);
		if (data == null) {
			return 0;
		}
		JSONArray sAdds = data.optJSONArray("s_add");
		return (sAdds != null) ? sAdds.length() : 0;
	}

	// c_diff
	public void tranverseCDiff(String key, ChecksumVisitor visitor) {
		JSONObject data = root.optJSONObject(key);
		if (data == null) {
			return;
		}
		JSONArray cDiffs = data.optJSONArray("c_diff");
		if (cDiffs == null) {
			return;
		}
		long sid;
		for (int i = 0, size = cDiffs.length(); i < size; i++) {
			sid = cDiffs.optLong(i);
			// Diff entries are passed in the sid position with a null cid.
			if (!visitor.onVisit(null, sid)) {
				break;
			}
		}
	}

	public int getCDiffSize(String key) {
		JSONObject data = root.optJSONObject(key);
		if (data == null) {
			return 0;
		}
		JSONArray cDiffs = data.optJSONArray("c_diff");
		return (cDiffs != null) ? cDiffs.length() : 0;
	}

	// s_diff
	public void tranverseSDiff(String key, ChecksumVisitor visitor) {
		JSONObject data = root.optJSONObject(key);
		if (data == null) {
			return;
		}
		JSONArray sDiffs = data.optJSONArray("s_diff");
		if (sDiffs == null) {
			return;
		}
		long sid;
		for (int i = 0, size = sDiffs.length(); i < size; i++) {
			sid = sDiffs.optLong(i);
			// Same sid-only call shape as the other diff list.
			if (!visitor.onVisit(null, sid)) {
				break;
			}
		}
	}

	public int getSDiffSize(String key) {
		JSONObject data = root.optJSONObject(key);
		if (data == null) {
			return 0;
		}
		JSONArray sDiffs = data.optJSONArray("s_diff");
		return (sDiffs != null) ? sDiffs.length() : 0;
	}

	// c_delete
	public void tranverseCDelete(String key, ChecksumVisitor visitor) {
		JSONObject data = root.optJSONObject(key);
		if (data == null) {
			return;
		}
		JSONArray cDeletes = data.optJSONArray("c_delete");
		if (cDeletes == null) {
			return;
		}
		long cid;
		for (int i = 0, size = cDeletes.length(); i < size; i++) {
			cid = cDeletes.optLong(i);
			if (!visitor.onVisit(null, cid)) {
				break;
			}
		}
	}

	public int getCDeleteSize(String key) {
		JSONObject data = root.optJSONObject(key);
		if (data == null) {
			return 0;
		}
		JSONArray cDeletes = data.optJSONArray("c_delete");
		return (cDeletes != null) ? cDeletes.length() : 0;
	}

	// s_delete
	public void tranverseSDelete(String key, ChecksumVisitor visitor) {
		JSONObject data = root.optJSONObject(key);
		if (data == null) {
			return;
		}
		JSONArray sDeletes = data.optJSONArray("s_delete");
		if (sDeletes == null) {
			return;
		}
		long sid;
		for (int i = 0, size = sDeletes.length(); i < size; i++) {
			sid = sDeletes.optLong(i);
			// Entries are passed in the sid position with a null cid.
			if (!visitor.onVisit(null, sid)) {
				break;
			}
		}
	}

	public int getSDeleteSize(String key) {
		JSONObject data = root.optJSONObject(key);
		if (data == null) {
			return 0;
		}
		JSONArray sDeletes = data.optJSONArray("s_delete");
		return (sDeletes != null) ? sDeletes.length() : 0;
	}

	// dup
	public void tranverseDup(String key, ChecksumVisitor visitor) {
		JSONObject data = root.optJSONObject(key);
		if (data == null) {
			return;
		}
		JSONArray dups = data.optJSONArray("dup");
		if (dups == null) {
			return;
		}
		for (int i = 0, size = dups.length(); i < size; i++) {
			JSONObject dupItem = dups.optJSONObject(i);
			// Each dup entry is an object carrying both ids; a missing "cid" or "sid" field is
			// passed as 0.
			if (!visitor.onVisit(dupItem.optLong("cid"), dupItem.optLong("sid"))) {
				break;
			}
		}
	}

	public int getDupSize(String key) {
		JSONObject data = root.optJSONObject(key);
		if (data == null) {
			return 0;
		}
		JSONArray dups = data.optJSONArray("dup");
		return (dups != null) ? dups.length() : 0;
	}
	
	/**
	 * Callback for the traversals: returning false ends the walk, and returning true continues to
	 * the next entry. Either argument may be null, depending on which list is walked.
	 */
	public interface ChecksumVisitor {
		boolean onVisit(Long cid, Long sid);
	}

    @Override
    protected Object getProtocolRoot() {
        return root;
    }
}
