/*
 * Wraps a parsed checksum reply and exposes its result code, error text and the three comparison
 * arrays s_add, c_add and diff. The constructor throws on malformed JSON, so root is non-null in
 * every built instance. The has* methods treat a missing key, a non-array value and an empty array
 * alike as false.
 */
package com.lenovo.leos.cloud.sync.mms.protocol;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumResponse implements Protocol {
    JSONObject root = null;

    public ChecksumResponse(String bodyString) throws JSONException {
        root = new JSONObject(bodyString);
    }

    public int getResult() {
        // Gives -1 when "result" is absent; a present but non-numeric value becomes 0 through
        // optInt.
        return (root != null && root.has(Protocol.KEY_RESULT)) ? root
                .optInt(Protocol.KEY_RESULT) : -1;
    }

    public String getError() {
        return root == null ? null : root.optString(Protocol.KEY_ERROR);
    }

    // TODO to be implemented
    @Override
    public byte[] toBytes() {
        return null;
    }

    public boolean hasSAdd() {
        JSONArray sadd = root.optJSONArray(KEY_S_ADD);
        return (sadd != null && sadd.length() > 0);
    }

    public boolean hasCAdd() {
        JSONArray cadd = root.optJSONArray(KEY_C_ADD);
        return (cadd != null && cadd.length() > 0);
    }

    public boolean hasDiff() {
        JSONArray diff = root.optJSONArray(KEY_DIFF);
        return (diff != null && diff.length() > 0);
    }

    public JSONArray getServerAdd() {
        return root.optJSONArray(KEY_S_ADD);
    }

    public JSONArray getClientAdd() {
        return root.optJSONArray(KEY_C_ADD);
    }

    public JSONArray getDiff() {
        return root.optJSONArray(KEY_DIFF);
    }

    /**
     * Receives one call per usable entry, with progress in (0, 1] and the entry's address, date
     * and type.
     */
    public interface Visitor {
        public void onVisit(float progress, String smsadd, long time, int type);
    }

    /**
     * Skips null arrays, non-object entries and entries with an empty address. Progress is the
     * entry's position, not the count visited: with 4 entries, the one at i = 1 reports 2/4 = 0.5
     * even if i = 0 was skipped.
     */
    private void traverse(JSONArray array, Visitor visitor) {
        if (array == null) {
            return;
        }
        int len = array.length();
        for (int i = 0; i < len; i++) {
            JSONObject itm = array.optJSONObject(i);
            if (itm != null) {
                String address = itm.optString(KEY_ADDRESS);
                long time = itm.optLong(KEY_DATE);
                int type = itm.optInt(KEY_TYPE);
                if (TextUtils.isEmpty(address)) {
                    continue;
                }

                visitor.onVisit(1.0f * (i + 1) / len, address, time, type);
            }
        }
    }

}
